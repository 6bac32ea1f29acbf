/*
 * Builds a Swing tool for turning raw message text into a parsed structure. The left side holds
 * the raw-message editor above tabs for the message definition and the parse result; the right
 * side holds a template editor above result tabs for text, web and image. Changing the parse tab
 * runs parse(), which loads the definition text, takes its last message definition, applies it to
 * the raw text's bytes and prints the resulting map into the parse-result area. Selecting the web
 * tab renders the result text as HTML.
 */
package com.rentavo.m1vela.transform;

import com.rentavo.m1vela.ffd.FFDBase;
import com.rentavo.m1vela.ffd.FFDefinition;
import com.rentavo.m1vela.ffd.FFMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class Transformer1 extends JFrame
{
	public Transformer1() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu menu = new JMenu("트랜스포머1");
		menuBar.add(menu);
		
		JMenuItem menuItem = new JMenuItem("프로그램정보");
		menuItem.setActionCommand("");
		menu.add(menuItem);

		JMenu mnNewMenu = new JMenu("파일");
		menuBar.add(mnNewMenu);
		
		JMenuItem menuItem_1 = new JMenuItem("열기");
		mnNewMenu.add(menuItem_1);

		JMenuItem mntmNewMenuItem = new JMenuItem("저장");
		mnNewMenu.add(mntmNewMenuItem);

		JMenuItem mntmNewMenuItem_1 = new JMenuItem("새로");
		mnNewMenu.add(mntmNewMenuItem_1);
		
		getContentPane().setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		splitPane.setMinimumSize(new Dimension(500, 300));
		splitPane.setPreferredSize(new Dimension(500, 33));
		getContentPane().add(splitPane, BorderLayout.CENTER);
		
		JSplitPane splitPane_1 = new JSplitPane();
		splitPane_1.setDividerSize(5);
		splitPane_1.setPreferredSize(new Dimension(300, 33));
		splitPane_1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setLeftComponent(splitPane_1);
		
		JPanel panel_1 = new JPanel();
		splitPane_1.setRightComponent(panel_1);
		panel_1.setLayout(new BorderLayout(0, 0));
		
		tabParse = new JTabbedPane(JTabbedPane.TOP);
		// Any tab switch, in either direction, reruns parse(). Adding the first tab also selects
		// it and fires this listener, before txtMsgDef is assigned.
		tabParse.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				parse();
			}
		});
		panel_1.add(tabParse, BorderLayout.CENTER);
		
		JScrollPane scrollPane_1 = new JScrollPane();
		tabParse.addTab("메시지정의", null, scrollPane_1, null);
		
		txtMsgDef = new JTextArea();
		scrollPane_1.setViewportView(txtMsgDef);
		
		JScrollPane scrollPane_3 = new JScrollPane();
		tabParse.addTab("파싱결과", null, scrollPane_3, null);
		
		txtParsed = new JTextArea();
		scrollPane_3.setViewportView(txtParsed);
		
		JButton btnNewButton = new JButton("파싱");
		panel_1.add(btnNewButton, BorderLayout.NORTH);
		
		JPanel panel_2 = new JPanel();
		panel_2.setPreferredSize(new Dimension(10, 100));
		splitPane_1.setLeftComponent(panel_2);
		panel_2.setLayout(new BorderLayout(0, 0));
		
		JLabel lblNewLabel = new JLabel("전문원본");
		panel_2.add(lblNewLabel, BorderLayout.NORTH);
		
		JScrollPane scrollPane = new JScrollPane();
		panel_2.add(scrollPane, BorderLayout.CENTER);
		
		srcEdit = new JTextArea();
		srcEdit.setWrapStyleWord(true);
		scrollPane.setViewportView(srcEdit);
		
		JSplitPane splitPane_2 = new JSplitPane();
		splitPane_2.setDividerSize(5);
		splitPane_2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setRightComponent(splitPane_2);
		
		JTabbedPane tabbedPane_1 = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane_1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				resultTabChanged(event);
			}
		});
		splitPane_2.setRightComponent(tabbedPane_1);
		
		JScrollPane scrollPane_5 = new JScrollPane();
		tabbedPane_1.addTab("결과 텍스트", null, scrollPane_5, null);
		JTextArea textArea_3 = new JTextArea();
		scrollPane_5.setViewportView(textArea_3);
		// Kept in fields so that main can seed the text and resultTabChanged can copy it into
		// htmlView.
		txtView = textArea_3;
		JScrollPane scrollPane_4 = new JScrollPane();
		tabbedPane_1.addTab("웹", null, scrollPane_4, null);
		JEditorPane editorPane_2 = new JEditorPane();
		scrollPane_4.setViewportView(editorPane_2);
		htmlView = editorPane_2;
		
		JPanel panel = new JPanel();
		tabbedPane_1.addTab("이미지", null, panel, null);
		panel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane_6 = new JScrollPane();
		panel.add(scrollPane_6, BorderLayout.CENTER);
		
		imgPanel = new JPanel();
		scrollPane_6.setViewportView(imgPanel);
		
		JPanel panel_4 = new JPanel();
		panel.add(panel_4, BorderLayout.NORTH);
		panel_4.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JLabel label_5 = new JLabel();
		label_5.setText("페이지");
		panel_4.add(label_5);
		
		JSpinner spinner = new JSpinner();
		// Starts at 1 with a step of 1; both bounds are null, so any integer can be reached.
		spinner.setModel(new SpinnerNumberModel(new Integer(1), null, null, new Integer(1)));
		panel_4.add(spinner);
		
		JPanel panel_3 = new JPanel();
		panel_3.setPreferredSize(new Dimension(10, 150));
		splitPane_2.setLeftComponent(panel_3);
		panel_3.setLayout(new BorderLayout(0, 0));
		
		JLabel lblNewLabel_1 = new JLabel("템플릿");
		panel_3.add(lblNewLabel_1, BorderLayout.NORTH);
		
		JScrollPane scrollPane_2 = new JScrollPane();
		panel_3.add(scrollPane_2, BorderLayout.CENTER);
		
		tmplEdit = new JTextArea();
		scrollPane_2.setViewportView(tmplEdit);
		
		JButton btnNewButton_1 = new JButton("변환");
		panel_3.add(btnNewButton_1, BorderLayout.SOUTH);
	}

	/**
	 * Runs on every parse-tab change, so the result always reflects the current definition and raw
	 * text.
	 */
	protected void parse() {
		// Guards the call that happens while the constructor is still adding tabs and the text
		// areas do not yet exist.
		if(txtMsgDef == null) return;
		
		FFDefinition mr = new FFDefinition();
		// The definition is loaded from the text area and then resolved before its message
		// definitions are read.
		mr.loadText(null, txtMsgDef.getText());
		mr.resolve();
		
		Iterator<FFDBase> itr = mr.messagedefs.values().iterator();
		
		// the last message definition is the one used for parsing
		FFMessage def = null;
		while(itr.hasNext()) {
			// Each value is cast to FFMessage, so a value of another FFDBase type throws
			// ClassCastException.
			def = (FFMessage) itr.next();
		}
		
		// With no message definitions, txtParsed keeps its previous text.
		if(def == null) return;

		// getBytes uses the platform default charset, so definition offsets count bytes, not
		// characters; in UTF-8, for example, each Hangul syllable takes 3 bytes.
		byte[] dat = srcEdit.getText().getBytes();

		LinkedHashMap map = new LinkedHashMap();
		// Offset 0 and the full byte length make the definition cover the whole raw text, and its
		// fields are written into map in order.
		def.instantiate(dat, 0, dat.length, map);
		
		StringWriter writer = new StringWriter();
		FFDefinition.printMap(map, 0, writer);
		
		// printMap writes only the map entries from indent level 0, so the braces are added here.
		txtParsed.setText("{\n" + writer.toString() + "\n}");
	}

	/**
	 * The popup trigger is checked on both press and release because platforms differ in which of
	 * the two events carries it.
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
	
	/**
	 * Index 1 is the second tab added, the web tab. setContentType must come before setText so the
	 * text is read as HTML. The copy runs each time that tab is selected, so edits in the text tab
	 * appear there.
	 */
	private void resultTabChanged(ChangeEvent cevnt) {
		JTabbedPane tp = (JTabbedPane) cevnt.getSource();
		if(tp.getSelectedIndex() == 1) {
			htmlView.setContentType("text/html");
			htmlView.setText(txtView.getText());
		}
	}

	/**
	 * Seeds the result text with a sample HTML table telling the user to edit it and then open the
	 * web tab. htmlView is made read-only, and the window is sized to 1024 by 768 while its
	 * position is kept.
	 */
	public static void main(String[] args) {
		Transformer1 t1 = new Transformer1();
		t1.txtView.setText("<html>\n<head>\n</head>\n<body>\n"
					+"<table border=\"1\" ><tr><td>HTML을 편집하신 후 , '웹' 탭을 누르세요.</td></tr>"
					+"</table>\n</body>\n</html>\n");
		t1.htmlView.setEditable(false);
		Rectangle r = t1.getBounds();
		r.width = 1024;
		r.height = 768;
		t1.setBounds(r);
		t1.setVisible(true);
	}
	JEditorPane htmlView = null;
	JTextArea txtView = null;
	JPanel imgView = null;
	private JPanel imgPanel;
	private JTextArea tmplEdit;
	private JTextArea srcEdit;
	private JTabbedPane tabParse;
	private JTextArea txtMsgDef;
	LinkedHashMap mapParsed = new LinkedHashMap();
	private JTextArea txtParsed;

	/**
	 * A TreeModel whose root is the given map. getChild returns list elements only and null for
	 * any other parent. getChildCount is 0 for every node, isLeaf is always false, and listener
	 * registration and value changes are ignored.
	 */
	static class LinkedHashMapTreeModel implements TreeModel {
		LinkedHashMap m = null;
		
		LinkedHashMapTreeModel(LinkedHashMap m) {
			this.m = m;
		}
		
		public void addTreeModelListener(TreeModelListener l) {
			
		}

		public Object getChild(Object parent, int index) {
			if(parent instanceof ArrayList) {
				ArrayList arr = (ArrayList) parent;
				return arr.get(index);
			}else if(parent instanceof Map) {
				
			}
			return null;
		}

		public int getChildCount(Object parent) {
			return 0;
		}

		public int getIndexOfChild(Object parent, Object child) {
			return 0;
		}

		public Object getRoot() {
			return m;
		}

		public boolean isLeaf(Object node) {
			return false;
		}

		public void removeTreeModelListener(TreeModelListener l) {
			
		}

		public void valueForPathChanged(TreePath path, Object newValue) {
			
		}
		
	}
}
