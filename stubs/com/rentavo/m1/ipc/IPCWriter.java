// Stand-in for the M1 platform's com.rentavo.m1.ipc.IPCWriter (not available; the original writes to a native
// shared-memory channel): the writer end of a named channel kept, like IPCFileQueue, in the folder
// $M1_HOME/ipc/<name>/. Marked records become visible together on writeCommitAll; a channel holds at most SIZE
// records; open/touch/write mark the writer alive for IPCFunctions.isAlive.
package com.rentavo.m1.ipc;

import java.util.ArrayList;
import java.util.List;

public class IPCWriter {
	static final int SIZE = 10000, TIMEOUT = 1000, ALIVE_SECONDS = 10;
	final IPCFileQueue q;

	public IPCWriter(String qname) {
		q = IPCFunctions.channel(qname);
	}

	public String getName() {
		return q.getName();
	}

	public int getTimeout() {
		return TIMEOUT;
	}

	public int open(int timeout) {
		return touch();
	}

	public int close() {
		q.writeBufRollback();
		return 0;
	}

	public int touch() {
		return q.touch(1);
	}

	// 5 = 커밋되지 않은 잔류 트랜잭션
	public int stat() {
		return q.isInWriting() ? 5 : 0;
	}

	public boolean counterPartIsAlive() {
		return counterPartIsAlive(ALIVE_SECONDS);
	}

	public boolean counterPartIsAlive(int seconds) {
		return q.alive(0, seconds);
	}

	int free() {
		return (int) (SIZE - q.getCount());
	}

	public int write(byte[] buf, int off, int len, int timeout) {
		touch();
		if (!IPCFileQueue.waitFor(() -> free() > 0, timeout))
			return IPCFileQueue.ERR_TIMEOUT;
		int r = q.write(0, buf, off, len, true);
		if (r >= 0)
			IPCFunctions.countPut(0, 1);
		return r;
	}

	public int writeWait4N(int n, int timeout) {
		touch();
		if (!IPCFileQueue.waitFor(() -> free() >= n, timeout))
			return IPCFileQueue.ERR_TIMEOUT;
		q.wbuf = new ArrayList<IPCFileQueue.Rec>();
		return free();
	}

	public int writeMarkAt(int type, byte[] buf, int off, int len, int idx) {
		if (q.wbuf == null)
			q.wbuf = new ArrayList<IPCFileQueue.Rec>();
		if (idx > q.wbuf.size())
			return IPCFileQueue.ERR_STATE;
		List<IPCFileQueue.Rec> one = new ArrayList<IPCFileQueue.Rec>();
		IPCFileQueue.add(one, type, buf, off, len, true);
		if (idx == q.wbuf.size())
			q.wbuf.add(one.get(0));
		else
			q.wbuf.set(idx, one.get(0));
		return len;
	}

	public int writeMark(int type, byte[] buf, int off, int len, int timeoutMillis) {
		return writeMarkAt(type, buf, off, len, q.wbuf == null ? 0 : q.wbuf.size());
	}

	public int writeCommitAll() {
		List<IPCFileQueue.Rec> recs = q.wbuf;
		int r = q.writeBufCommit();
		if (r > 0)
			for (IPCFileQueue.Rec rec : recs)
				IPCFunctions.countPut(rec.type, 1);
		return r;
	}

	public int writeRollbackAll() {
		return q.writeBufRollback();
	}
}
