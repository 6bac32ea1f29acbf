package com.rentavo.m1vela.transform;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

// 화면이 필요하다: xvfb-run 아래에서 돈다.
public class Transformer1Test {

	static Object field(Object o, String name) throws Exception {
		Field f = Transformer1.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void parseTabShowsParsedFields() throws Exception {
		final String[] parsed = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				Transformer1 t1 = new Transformer1();
				t1.pack();
				t1.setVisible(true);
				((JTextArea) field(t1, "srcEdit")).setText("ORDR00004202A0101B0202C0303D0404END");
				((JTextArea) field(t1, "txtMsgDef")).setText("HEADER message(*) {\n\tTRNCD char(4),\n\tSEQNO num(6),\n}\n"
						+ "ORDER message(*) {\n\tHDR HEADER(1),\n\tCNT num(2),\n}\n");
				((JTabbedPane) field(t1, "tabParse")).setSelectedIndex(1);
				parsed[0] = ((JTextArea) field(t1, "txtParsed")).getText();
				t1.dispose();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(parsed[0], parsed[0].contains("\"TRNCD\":\"ORDR\""));
		assertTrue(parsed[0], parsed[0].contains("\"SEQNO\":42"));
		assertTrue(parsed[0], parsed[0].contains("\"CNT\":2"));
	}
}
