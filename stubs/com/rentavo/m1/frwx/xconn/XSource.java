// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.XSource (not available): a queue records are read from in a
// read transaction (readMark → readMarked → readCommit/readRollback).
package com.rentavo.m1.frwx.xconn;

public interface XSource {

	void init(String queueName);

	int open(int timeoutMillis);

	int getTimeout();

	int touch();

	// 0: 없음, >0: 표시된 건수, <0: 오류
	int readMark(int maxCount, int timeoutMillis);

	int readMarked(int idx, byte[] buf, int off, int len);

	int readCommit(int count, boolean flag);

	int readRollback();
}
