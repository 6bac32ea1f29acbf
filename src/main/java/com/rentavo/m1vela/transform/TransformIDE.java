/*
 * Shows a window of four editor panes in nested split panes: source above parse on the left,
 * template above result on the right. Field initializers build all the panes before the
 * constructor runs, so spMain is complete when it is added, and closing the window exits the
 * program.
 */
package com.rentavo.m1vela.transform;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

public class TransformIDE extends JFrame {

	JEditorPane edSource = new JEditorPane();
	JEditorPane edParse = new JEditorPane();
	JEditorPane edTemplate = new JEditorPane();
	JEditorPane edResult = new JEditorPane();
	
	JSplitPane spLeft = new JSplitPane(JSplitPane.VERTICAL_SPLIT, edSource, edParse);
	JSplitPane spRight = new JSplitPane(JSplitPane.VERTICAL_SPLIT, edTemplate, edResult);
	JSplitPane spMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, spLeft, spRight);
	
	TransformIDE() {
		add(spMain);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	public static void main(String[] args) {
		new TransformIDE().setVisible(true);
	}
}
