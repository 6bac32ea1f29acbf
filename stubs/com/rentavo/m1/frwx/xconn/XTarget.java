// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.XTarget (not available): a queue the router writes
// mapped records to, with per-key counters and ratios (ratio < 0: refuses the key, 0: backup only, > 0: share).
package com.rentavo.m1.frwx.xconn;

public interface XTarget {

	void init(String nameTag);

	String getName();

	int open(int timeoutMillis);

	int close();

	int stat();

	int getTimeout();

	// msg == null: 타겟이 살아있는가
	boolean writable(byte[] msg);

	boolean aliveStatChanged();

	long getCounter(int keyIndex);

	long setCounter(int keyIndex, long value);

	long getRatio(int keyIndex);

	long setRatio(int keyIndex, long ratio);

	int writeMark(XMessage msg, int timeoutMillis);

	int writeOne(XMessage msg, int timeoutMillis);

	int writeCommit();

	int writeRollback();
}
