// Stand-in for the M1 platform's com.rentavo.m1.ipc.LiveStat (not available): the statistics table (queue, key, index) -> value, kept in this process only (the native shared memory is absent).
package com.rentavo.m1.ipc;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class LiveStat {
	static final LiveStat global = new LiveStat();
	static final Map<String, String> cells = new ConcurrentHashMap<String, String>();

	public static LiveStat global() {
		return global;
	}

	public static String getString(int q, int key, int idx) {
		String v = cells.get(q + ":" + key + ":" + idx);
		return v == null ? "" : v;
	}

	/** text dump of every cell, "queue:key:index=value" a line */
	public String snapshot() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(cells).entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.toString();
	}
}
