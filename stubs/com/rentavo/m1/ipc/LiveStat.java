// Stand-in for the M1 platform's com.rentavo.m1.ipc.LiveStat (not available; the original is a JNI shared-memory
// statistics table): cells (queue, key, index) in a process-wide map. The queue cells come from the IPC channels
// (IPCFunctions): 10004 = number of channels, 10005 = name of channel q, 11023 = the queue monitor text
// (one line a channel). update() keeps per-process counters; snapshot() prints all of it.
package com.rentavo.m1.ipc;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class LiveStat {
	static final LiveStat global = new LiveStat();
	static final Map<String, Object> cells = new ConcurrentSkipListMap<String, Object>();
	static final Map<String, long[]> counters = new ConcurrentSkipListMap<String, long[]>();

	public static LiveStat global() {
		return global;
	}

	static String key(int q, int key, int idx) {
		return q + "/" + key + "/" + idx;
	}

	public static int getInt(int q, int key, int idx) {
		if (key == 10004)
			return IPCFunctions.channels().size();
		Object v = cells.get(key(q, key, idx));
		return v instanceof Integer ? (Integer) v : 0;
	}

	public static String getString(int q, int key, int idx) {
		if (key == 10005)
			return IPCFunctions.channelName(q);
		if (key == 11023)
			return queues();
		Object v = cells.get(key(q, key, idx));
		return v == null ? "" : v.toString();
	}

	public static void setInt(int q, int key, int idx, int v) {
		cells.put(key(q, key, idx), v);
	}

	public static void setString(int q, int key, int idx, String v) {
		cells.put(key(q, key, idx), v);
	}

	// 프로세스 생존 카운터: 값을 더하고 마지막 시각을 남긴다
	public synchronized void update(String name, int a, int b, int c) {
		long[] v = counters.computeIfAbsent(name, k -> new long[4]);
		v[0] += a;
		v[1] += b;
		v[2] += c;
		v[3] = System.currentTimeMillis();
	}

	static String queues() {
		StringBuilder sb = new StringBuilder();
		List<String> chs = IPCFunctions.channels();
		for (int ch = 0; ch < chs.size(); ch++)
			sb.append(chs.get(ch)).append(" remains=").append(IPCFunctions.getCount(ch)).append(" put=")
					.append(IPCFunctions.pcount(ch)).append(" get=").append(IPCFunctions.gcount(ch))
					.append(" reader=").append(IPCFunctions.isAlive(ch, 0, IPCWriter.ALIVE_SECONDS))
					.append(" writer=").append(IPCFunctions.isAlive(ch, 1, IPCWriter.ALIVE_SECONDS)).append('\n');
		return sb.toString();
	}

	public String snapshot() throws IOException {
		StringBuilder sb = new StringBuilder(queues());
		for (Map.Entry<String, long[]> e : counters.entrySet())
			sb.append(e.getKey()).append(' ').append(e.getValue()[0]).append(',').append(e.getValue()[1]).append(',')
					.append(e.getValue()[2]).append(" at ").append(new java.util.Date(e.getValue()[3])).append('\n');
		for (Map.Entry<String, Object> e : cells.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.toString();
	}
}
