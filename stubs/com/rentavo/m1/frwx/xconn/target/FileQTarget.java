// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.target.FileQTarget (not available): an XTarget over the
// file queue IPCFileQueue named in init(); marked records (type = selectKeyIndex) are stored together on writeCommit.
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.ipc.IPCFileQueue;

public class FileQTarget extends QTarget {
	IPCFileQueue fq = null;

	public FileQTarget() {
	}

	public void init(String nameTag) {
		setName(nameTag);
		fq = new IPCFileQueue(nameTag);
	}

	public int open(int timeoutMillis) {
		return fq.touch(1);
	}

	public int close() {
		return fq.writeBufRollback();
	}

	// 5 = 커밋되지 않은 쓰기
	public int stat() {
		return fq.isInWriting() ? 5 : 0;
	}

	public int getTimeout() {
		return 1000;
	}

	public boolean writable(byte[] msg) {
		return fq != null;
	}

	// 파일큐는 읽는 쪽이 없어도 쌓인다
	public boolean aliveStatChanged() {
		return false;
	}

	public int writeMark(XMessage msg, int timeoutMillis) {
		int r = fq.isInWriting() ? fq.writeBufNext(msg.selectKeyIndex, msg.mapped, msg.mapStart, msg.mapLength, true)
				: fq.writeBuf(msg.selectKeyIndex, msg.mapped, msg.mapStart, msg.mapLength, true);
		return r < 0 ? r : msg.mapLength;
	}

	public int writeCommit() {
		return fq.writeBufCommit();
	}

	public int writeRollback() {
		return fq.writeBufRollback();
	}
}
