// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.target.IPCTarget (not available): an XTarget over the
// IPC channel named in init() (IPCWriter wrr). writeMark reserves room on the first mark of a transaction
// (timeout = channel full) and writes the mapped bytes with selectKeyIndex as the record type; writeCommit shows them.
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.ipc.IPCWriter;

public class IPCTarget extends QTarget {
	protected IPCWriter wrr = null;
	int marked = 0;
	boolean alive = false;

	public IPCTarget() {
	}

	public void init(String nameTag) {
		setName(nameTag);
		wrr = new IPCWriter(nameTag);
	}

	public int open(int timeoutMillis) {
		return wrr.open(timeoutMillis);
	}

	public int close() {
		marked = 0;
		return wrr.close();
	}

	public int stat() {
		return wrr.stat();
	}

	public int getTimeout() {
		return wrr.getTimeout();
	}

	public boolean writable(byte[] msg) {
		return wrr != null;
	}

	// 읽는 쪽 생존 상태가 바뀌었는가
	public boolean aliveStatChanged() {
		boolean now = wrr.counterPartIsAlive();
		boolean changed = now != alive;
		alive = now;
		return changed;
	}

	public int writeMark(XMessage msg, int timeoutMillis) {
		if (marked == 0) {
			int r = wrr.writeWait4N(1, timeoutMillis);
			if (r < 0)
				return r;
		}
		int r = wrr.writeMark(msg.selectKeyIndex, msg.mapped, msg.mapStart, msg.mapLength, timeoutMillis);
		if (r >= 0)
			marked++;
		return r;
	}

	public int writeCommit() {
		marked = 0;
		return wrr.writeCommitAll();
	}

	public int writeRollback() {
		marked = 0;
		return wrr.writeRollbackAll();
	}
}
