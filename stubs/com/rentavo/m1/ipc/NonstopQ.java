// Stand-in for the M1 platform's com.rentavo.m1.ipc.NonstopQ (not available): open() starts a background thread
// that moves each record of file queue fqName (IPCFileQueue) into the IPC channel of the same name (IPCWriter),
// committing the file-queue read only after the channel write; it sleeps sleepOnNoData ms when there is nothing
// to move or no room.
package com.rentavo.m1.ipc;

public class NonstopQ {
	final String fqName, mqName;
	int sleepOnNoData = 100;

	public NonstopQ(String fqName) {
		this(fqName, fqName);
	}

	NonstopQ(String fqName, String mqName) {
		this.fqName = fqName;
		this.mqName = mqName;
	}

	public void setSleepOnNoData(int millis) {
		sleepOnNoData = millis;
	}

	// 채널 쓰기 대기시간 (NonstopQNB 는 기다리지 않는다)
	int waitMillis(IPCWriter w) {
		return w.getTimeout();
	}

	public int open() {
		IPCFileQueue fq = new IPCFileQueue(fqName);
		if (!fq.dir.isDirectory())
			return IPCFileQueue.ERR_IO;
		IPCWriter w = new IPCWriter(mqName);
		int r = w.open(w.getTimeout());
		if (r < 0)
			return r;
		Thread t = new Thread(() -> pump(fq, w), "NonstopQ " + fqName + ":" + mqName);
		t.setDaemon(true);
		t.start();
		return 0;
	}

	void pump(IPCFileQueue fq, IPCWriter w) {
		byte[] none = new byte[0];
		while (true) {
			long tr = fq.read(none, 0, 0);
			boolean moved = false;
			if (tr > 0) {
				if (w.writeWait4N(1, waitMillis(w)) > 0 && w.writeMark(fq.rLast.type, fq.rLast.data, 0,
						fq.rLast.data.length, 0) >= 0 && w.writeCommitAll() > 0) {
					moved = fq.readCommit(tr) > 0;
				} else {
					w.writeRollbackAll();
					fq.readRollback(tr);
				}
			}
			try {
				if (!moved)
					Thread.sleep(sleepOnNoData);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
