// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.target.FileQSource (not available): an XSource over the
// file queue IPCFileQueue named in init(); readMark opens the queue's read transaction, readCommit/readRollback end it.
package com.rentavo.m1.frwx.xconn.target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.ipc.IPCFileQueue;

public class FileQSource implements XSource {

	String name;

	IPCFileQueue fq;

	long trans = 0;

	List<byte[]> marked = new ArrayList<byte[]>();

	byte[] buf = new byte[65536];

	public FileQSource() {
	}

	public void init(String queueName) {
		name = queueName;
	}

	public int open(int timeoutMillis) {
		fq = new IPCFileQueue(name);
		return 0;
	}

	public int getTimeout() {
		return 1000;
	}

	public int touch() {
		fq.touch(0);
		return 0;
	}

	public int readMark(int maxCount, int timeoutMillis) {
		marked.clear();
		long until = System.currentTimeMillis() + timeoutMillis;
		while ((trans = fq.read(buf, 0, buf.length)) == 0 && System.currentTimeMillis() < until) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (trans <= 0)
			return (int) trans;
		marked.add(Arrays.copyOf(buf, fq.readBytes(trans)));
		while (marked.size() < maxCount && fq.readNext(trans, buf, 0, buf.length) > 0)
			marked.add(Arrays.copyOf(buf, fq.readBytes(trans)));
		return marked.size();
	}

	public int readMarked(int idx, byte[] out, int off, int len) {
		if (idx >= marked.size())
			return -1;
		byte[] rec = marked.get(idx);
		int n = Math.min(rec.length, len);
		System.arraycopy(rec, 0, out, off, n);
		return n;
	}

	public int readCommit(int count, boolean flag) {
		marked.clear();
		long t = trans;
		trans = 0;
		return t > 0 ? fq.readCommit(t) : 0;
	}

	public int readRollback() {
		marked.clear();
		long t = trans;
		trans = 0;
		return t > 0 ? fq.readRollback(t) : 0;
	}
}
