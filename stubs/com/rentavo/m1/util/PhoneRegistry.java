// Stand-in for the M1 platform's com.rentavo.m1.util.PhoneRegistry (not available): the registered sender numbers
// (발신번호 사전등록). Settings in m1.properties: "com.rentavo.m1.util.PhoneRegistry.policy" (0 = off) and ".file",
// a file under $M1_HOME with one number a line, or "number=replacement" to send a registered number as another.
// Numbers are compared by their digits; revalidate() reloads the file when it changed.
package com.rentavo.m1.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PhoneRegistry {
	static ClassProperties props = new ClassProperties(PhoneRegistry.class.getName());
	static Map<String, String> phones = new HashMap<String, String>();
	static long loaded = 0;

	public static synchronized void revalidate() {
		File f = new File(ClassProperties.m1Home(), props.getProperty("file", "config/phones.txt"));
		if (f.lastModified() == loaded)
			return;
		Map<String, String> m = new HashMap<String, String>();
		try {
			if (f.isFile())
				for (String line : Files.readAllLines(f.toPath())) {
					String[] kv = line.split("=", 2);
					if (!digits(kv[0]).equals(""))
						m.put(digits(kv[0]), kv.length > 1 ? kv[1].trim() : "MATCH");
				}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		phones = m;
		loaded = f.lastModified();
	}

	public static int getPolicy() {
		return props.getProperty("policy", 0);
	}

	// MATCH, NOMATCH 또는 바꿔 보낼 번호
	public static synchronized String queryPhone(String telno) {
		String v = phones.get(digits(telno));
		return v == null ? "NOMATCH" : v;
	}

	static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}
}
