// Stand-in for the M1 platform's com.rentavo.m1.util.CommandLineParams (not available): options -name=value (a bare -name is "true") kept as map entries, other arguments as positional parameters.
package com.rentavo.m1.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CommandLineParams extends Hashtable<String, Object> {
	private static final long serialVersionUID = 1L;
	List<String> params = new ArrayList<String>();

	public CommandLineParams(String[] args) {
		for (String a : args) {
			if (a.startsWith("-") && a.length() > 1) {
				String opt = a.replaceFirst("^-+", "");
				int eq = opt.indexOf('=');
				if (eq < 0) {
					put(opt, "true");
				} else {
					put(opt.substring(0, eq), opt.substring(eq + 1));
				}
			} else {
				params.add(a);
			}
		}
	}

	public String getOption(String name, String def) {
		Object v = get(name);
		return v == null ? def : v.toString();
	}

	public int getParameterCount() {
		return params.size();
	}

	public String getParameter(int i, String def) {
		return i >= 0 && i < params.size() ? params.get(i) : def;
	}
}
