// Stand-in for the M1 platform's com.rentavo.m1.util.ObjectPath (not available): resolves a path like a.b[2].c over maps, lists, arrays and bean getters.
package com.rentavo.m1.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectPath {
	static final Pattern STEP = Pattern.compile("([^.\\[\\]]+)|\\[(\\d+)\\]");

	public static Object findObjectPath(Object root, String path, DefaultObjectPathGetter getter) throws Exception {
		Object o = root;
		Matcher m = STEP.matcher(path);
		while (o != null && m.find()) {
			o = m.group(1) != null ? getter.get(o, m.group(1)) : getter.get(o, Integer.parseInt(m.group(2)));
		}
		return o;
	}

	public static class DefaultObjectPathGetter {
		public Object get(Object o, int index) throws Exception {
			if (o instanceof List) return ((List<?>) o).get(index);
			if (o.getClass().isArray()) return Array.get(o, index);
			return null;
		}

		public Object get(Object o, String key) throws Exception {
			if (o instanceof Map) return ((Map<?, ?>) o).get(key);
			String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
			for (String g : new String[] { "get" + name, "is" + name }) {
				try {
					Method mt = o.getClass().getMethod(g);
					return mt.invoke(o);
				} catch (NoSuchMethodException e) {
					// next form
				}
			}
			return null;
		}
	}
}
