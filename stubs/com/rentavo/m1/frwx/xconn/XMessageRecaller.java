// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.XMessageRecaller (not available): a mapper that can
// map again a record recalled from another queue, and name the targets that may take it.
package com.rentavo.m1.frwx.xconn;

public interface XMessageRecaller {

	boolean mapRecallMessage(String sourceQueue, XMessage xmsg);

	String[] mapTargets();

	boolean hasImplemented();
}
