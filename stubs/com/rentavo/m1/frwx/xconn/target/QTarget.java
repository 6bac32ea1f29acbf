// Part of the stand-ins for the M1 platform's XConn targets (IPCTarget, FileQTarget; not available): the name and
// the per-key counters and ratios. Ratios come from the setting "<target class>[<name>].ratio" = "r0,r1,..."
// (r<k> for key index k; keys past the list take r0; default 1).
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.util.ClassProperties;

abstract class QTarget implements XTarget {
	static final int KEYS = 64;
	String name = "";
	long[] counters = new long[KEYS];
	long[] ratios = new long[KEYS];

	void setName(String nameTag) {
		name = nameTag;
		String[] rs = new ClassProperties(this, nameTag).getProperty("ratio", "1").split(",");
		for (int k = 0; k < KEYS; k++)
			ratios[k] = Long.parseLong(rs[k < rs.length ? k : 0].trim());
	}

	public String getName() {
		return name;
	}

	public long getCounter(int keyIndex) {
		return counters[keyIndex];
	}

	public long setCounter(int keyIndex, long value) {
		return counters[keyIndex] = value;
	}

	public long getRatio(int keyIndex) {
		return ratios[keyIndex];
	}

	public long setRatio(int keyIndex, long ratio) {
		return ratios[keyIndex] = ratio;
	}

	public int writeOne(XMessage msg, int timeoutMillis) {
		int r = writeMark(msg, timeoutMillis);
		if (r < 0) {
			writeRollback();
			return r;
		}
		return writeCommit();
	}
}
