// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.select.TypeCache (not available):
// the message-type table of the router (type key -> index), reloaded from the LiveStat cells (11003, 11001) on refresh().
package com.rentavo.m1.frwx.xconn.select;

import java.util.HashMap;
import java.util.Map;

import com.rentavo.m1.ipc.LiveStat;

public class TypeCache {

	Map<String, Integer> types = new HashMap<String, Integer>();

	public synchronized void refresh() {
		Map<String, Integer> m = new HashMap<String, Integer>();
		int tmax = LiveStat.getInt(0, 11003, 0);
		for (int idx = 0; idx < tmax; idx++) {
			String key = LiveStat.getString(-1, 11001, idx);
			if (key != null && key.length() > 0)
				m.put(key, idx);
		}
		types = m;
	}
}
