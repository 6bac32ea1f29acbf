// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.target.IPCMultiSource (not available): the router's
// source over one or more IPC channels (IPCReader), taken in turn. A channel whose record was rolled back (retry
// later) is in back-off from that time until a record of it is committed; choosedSourceBackoffStart holds, per
// thread, the back-off start of the channel chosen by the last readMark (null when none).
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.ipc.IPCReader;

public class IPCMultiSource {
	public static ThreadLocal<Long> choosedSourceBackoffStart = new ThreadLocal<Long>();
	IPCReader[] readers;
	Long[] backoffStart;
	int chosen = 0;

	public IPCMultiSource(String[] names) {
		readers = new IPCReader[names.length];
		backoffStart = new Long[names.length];
		for (int i = 0; i < names.length; i++)
			readers[i] = new IPCReader(names[i].trim());
	}

	public String getName() {
		return readers[chosen].getName();
	}

	// 1: 한 건 표시, 0: 없음, <0: 오류
	public int readMark(int timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			for (int i = 1; i <= readers.length; i++) {
				int ch = (chosen + i) % readers.length;
				int r = readers[ch].readMark(1, 0);
				if (r != 0) {
					chosen = ch;
					choosedSourceBackoffStart.set(backoffStart[ch]);
					return r;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return 0;
			}
		} while (System.currentTimeMillis() < end);
		return 0;
	}

	public int readMarked(byte[] buf, int off, int len) {
		return readers[chosen].readMarked(0, buf, off, len);
	}

	public int readCommit() {
		backoffStart[chosen] = null;
		return readers[chosen].readCommit(1);
	}

	public int readRollback() {
		if (backoffStart[chosen] == null)
			backoffStart[chosen] = System.currentTimeMillis();
		return readers[chosen].readRollback();
	}
}
