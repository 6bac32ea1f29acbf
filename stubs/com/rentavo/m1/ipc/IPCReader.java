// Stand-in for the M1 platform's com.rentavo.m1.ipc.IPCReader (not available; the original reads a native
// shared-memory channel): the reader end of a channel in $M1_HOME/ipc/<name>/ (see IPCFileQueue). readMark opens a
// read transaction; readBuf keeps the record in a recovery file rbuf.<n> until readBufClear, so it is sent again
// after a restart. open/touch/reads mark the reader alive.
package com.rentavo.m1.ipc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class IPCReader {
	final IPCFileQueue q;
	final List<byte[]> marked = new ArrayList<byte[]>();

	public IPCReader(String qname) {
		q = IPCFunctions.channel(qname);
	}

	public String getName() {
		return q.getName();
	}

	public int getTimeout() {
		return IPCWriter.TIMEOUT;
	}

	public int open(int timeout) {
		return touch();
	}

	public int close() {
		readRollback();
		return 0;
	}

	public int touch() {
		return q.touch(0);
	}

	public int stat() {
		return touch();
	}

	File rbuf(int bufNum) {
		return new File(q.dir, "rbuf." + bufNum);
	}

	// 1 = 복구버퍼에 확인되지 않은 레코드가 있다
	public int statBuf(int bufNum) {
		return rbuf(bufNum).exists() ? 1 : 0;
	}

	public long getCount() {
		return q.getCount();
	}

	public int readMark(int n, int timeout) {
		readRollback();
		touch();
		if (!IPCFileQueue.waitFor(() -> q.getCount() > 0, timeout))
			return 0; // 기다려도 없으면 0 (빈 큐는 오류가 아니다)
		byte[] none = new byte[0];
		long r = q.read(none, 0, 0);
		while (r > 0) {
			marked.add(q.rLast.data);
			r = marked.size() < n ? q.readNext(q.trans, none, 0, 0) : 0;
		}
		return r < 0 ? (int) r : marked.size();
	}

	public int readMarkedCount() {
		return marked.size();
	}

	public int readMarked(int idx, byte[] buf, int off, int len) {
		if (idx < 0 || idx >= marked.size())
			return IPCFileQueue.ERR_STATE;
		int n = Math.min(len, marked.get(idx).length);
		System.arraycopy(marked.get(idx), 0, buf, off, n);
		return n;
	}

	public int readCommit(int n) {
		if (marked.isEmpty())
			return 0;
		q.rNext = q.rFirst + Math.min(n, marked.size());
		marked.clear();
		return q.readCommit(q.trans);
	}

	public int readRollback() {
		marked.clear();
		return q.trans > 0 ? q.readRollback(q.trans) : 0;
	}

	public int readBuf(byte[] buf, int off, int len, int timeout, int bufNum) {
		try {
			if (statBuf(bufNum) == 0) {
				int r = readMark(1, timeout);
				if (r <= 0)
					return r;
				IPCFileQueue.replace(rbuf(bufNum), marked.get(0));
				readCommit(1);
			}
			byte[] data = Files.readAllBytes(rbuf(bufNum).toPath());
			int n = Math.min(len, data.length);
			System.arraycopy(data, 0, buf, off, n);
			return n;
		} catch (IOException e) {
			readRollback();
			return IPCFileQueue.ERR_IO;
		}
	}

	public int readBufClear(int bufNum) {
		return rbuf(bufNum).delete() ? 0 : IPCFileQueue.ERR_STATE;
	}
}
