// Stand-in for the M1 platform's com.rentavo.m1.util.CVSTool (not available): reads "name=value" pairs,
// separated by '|' or ',' (a double-quoted value keeps its separators, "" is one quote), into a dictionary.
package com.rentavo.m1.util;

import java.util.Hashtable;

public class CVSTool {
	public static int parseNVPairs(String text, Hashtable<String, String> dic) {
		if (text == null)
			return 0;
		int count = 0;
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '|';
			if (c == '"') {
				if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"')
					item.append(text.charAt(++i));
				else
					quoted = !quoted;
			} else if (!quoted && (c == '|' || c == ',')) {
				int pos = item.indexOf("=");
				if (pos > 0) {
					dic.put(item.substring(0, pos).trim(), item.substring(pos + 1).trim());
					count++;
				}
				item.setLength(0);
			} else
				item.append(c);
		}
		return count;
	}
}
