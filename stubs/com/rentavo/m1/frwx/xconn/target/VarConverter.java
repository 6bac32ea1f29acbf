// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.target.VarConverter (not available): fills ${name} in a message text from a var string "$k1=v1|$k2=v2"; null if a ${ stays.
package com.rentavo.m1.frwx.xconn.target;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VarConverter {
	static final Pattern VAR = Pattern.compile("\\$(.*?)=(.*)");
	static final Pattern TAG = Pattern.compile("\\$\\{(.*?)\\}");

	static Map<String, String> parse(String vars) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String t : vars.split("\\|")) {
			Matcher m = VAR.matcher(t);
			if (m.find()) map.put(m.group(1), m.group(2));
		}
		return map;
	}

	public static StringBuffer var2message(String tpl, String vars) {
		return fill(tpl, vars, false);
	}

	/** also ${name:s(a,b):m(**..):f(%5d):t()} - substring, mask, format, trim */
	public static StringBuffer var2messageex(String tpl, String vars) {
		return fill(tpl, vars, true);
	}

	static StringBuffer fill(String tpl, String vars, boolean ex) {
		Map<String, String> map = parse(vars);
		StringBuffer sb = new StringBuffer();
		Matcher m = TAG.matcher(tpl);
		while (m.find()) {
			String[] fns = ex ? m.group(1).split(":") : new String[] { m.group(1) };
			String v = map.get(fns[0]);
			for (int i = 1; v != null && i < fns.length; i++) v = apply(v, fns[i]);
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.indexOf("${") >= 0 ? null : sb;
	}

	static String apply(String v, String fn) {
		if (fn.length() < 3 || !fn.endsWith(")")) return v;
		String arg = fn.substring(2, fn.length() - 1).trim();
		String[] a = arg.split("\\s*,\\s*");
		switch (fn.substring(0, 2)) {
		case "s(":
			int from = Math.min(Integer.parseInt(a[0]), v.length());
			return v.substring(from, a.length > 1 ? Math.max(from, Math.min(Integer.parseInt(a[1]), v.length())) : v.length());
		case "m(":
			// 값보다 짧지 않은 가장 짧은 마스크, 없으면 가장 긴 마스크
			Arrays.sort(a, (x, y) -> x.length() - y.length());
			String mask = a[a.length - 1];
			for (String x : a) if (x.length() >= v.length()) { mask = x; break; }
			StringBuilder r = new StringBuilder(v);
			for (int i = 0; i < Math.min(mask.length(), r.length()); i++) if (mask.charAt(i) == '*') r.setCharAt(i, '*');
			return r.toString();
		case "f(":
			try {
				char t = arg.charAt(arg.length() - 1);
				return String.format(arg, t == 'd' ? (Object) Long.parseLong(v.trim()) : t == 'f' ? (Object) Double.parseDouble(v.trim()) : v);
			} catch (RuntimeException e) {
				return "N/A";
			}
		case "t(":
			return v.trim();
		default:
			return v;
		}
	}
}
