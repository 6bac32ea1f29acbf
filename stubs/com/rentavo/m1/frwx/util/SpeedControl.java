// Stand-in for the M1 platform's com.rentavo.m1.frwx.util.SpeedControl (not available): a rate limit of at most
// tpi items per interval (ms), counted in fixed windows that start with the first request; tpi 0 = no limit.
package com.rentavo.m1.frwx.util;

public class SpeedControl {
	long interval, tpi, tpiSum = 0, suspended = 0, tWindow = 0;

	public SpeedControl(long intervalMillis, long tpi) {
		this.interval = intervalMillis;
		this.tpi = tpi;
	}

	// n 건이 현재 구간에 들어가면 세고 true, 넘치면 false (구간 안 첫 거절에 getSuspended()==1)
	public synchronized boolean underLimit(int n) {
		long now = System.currentTimeMillis();
		if (now - tWindow >= interval) {
			tWindow = now;
			tpiSum = 0;
			suspended = 0;
		}
		if (tpi > 0 && tpiSum + n > tpi) {
			suspended++;
			return false;
		}
		tpiSum += n;
		return true;
	}

	public long getSuspended() {
		return suspended;
	}

	public long getTpiSum() {
		return tpiSum;
	}

	public long getInterval() {
		return interval;
	}

	public long getTpi() {
		return tpi;
	}
}
