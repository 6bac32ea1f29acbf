// Stand-in for the M1 platform's com.rentavo.m1.ipc.NonstopQNB (not available): a NonstopQ that moves file queue
// fqName into IPC channel mqName without waiting for room in the channel.
package com.rentavo.m1.ipc;

public class NonstopQNB extends NonstopQ {
	public NonstopQNB(String fqName, String mqName) {
		super(fqName, mqName);
	}

	@Override
	int waitMillis(IPCWriter w) {
		return 0;
	}
}
