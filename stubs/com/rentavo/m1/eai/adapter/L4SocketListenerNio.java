// Stand-in for the M1 platform's com.rentavo.m1.eai.adapter.L4SocketListenerNio (not available): the handler for
// connections from addresses not accepted (L4 load-balancer probes); reads and drops whatever comes in.
package com.rentavo.m1.eai.adapter;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class L4SocketListenerNio extends SocketHandlerNio {

	public L4SocketListenerNio() {
	}

	public int handleInput(SocketChannel ch, ByteBuffer buf) {
		DEBUG("L4 수신 " + buf.remaining() + " bytes 버림");
		buf.position(buf.limit());
		return 0;
	}
}
