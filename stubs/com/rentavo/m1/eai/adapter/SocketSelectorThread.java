// Stand-in for the M1 platform's com.rentavo.m1.eai.adapter.SocketSelectorThread (not available): the client side of
// a link: connects to host:port, binds a handler from newSocketHandler() to the channel and the source queue, runs a
// selector loop (handleInput, checkSession, chanceWrite) and reconnects after a drop, until shutdown().
package com.rentavo.m1.eai.adapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Dictionary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.rentavo.m1.frwx.xconn.XSource;

public abstract class SocketSelectorThread extends Thread {

	static final long WAIT_RECONNECT = 1000;

	static final long WAIT_NOWRITE = 50;

	Log log = LogFactory.getLog(getClass());

	String configTag;

	String host;

	int port;

	XSource source;

	volatile boolean bStop = false;

	volatile Selector selector;

	public SocketSelectorThread() {
	}

	public void config(String configTag, Dictionary<String, Object> ctx) {
		this.configTag = configTag;
		host = (String) ctx.get("host");
		port = (Integer) ctx.get("port");
		source = (XSource) ctx.get("source");
		setName(configTag);
	}

	protected abstract SocketHandlerNio newSocketHandler(String configTag);

	public void shutdown() {
		bStop = true;
		Selector s = selector;
		if (s != null)
			s.wakeup();
	}

	public void run() {
		ByteBuffer buf = ByteBuffer.allocate(2048);
		while (!bStop) {
			SocketChannel ch = null;
			SocketHandlerNio h = null;
			try {
				ch = SocketChannel.open(new InetSocketAddress(host, port));
				ch.socket().setTcpNoDelay(true);
				ch.configureBlocking(false);
				log.info("[" + configTag + "] 접속 " + host + ":" + port);
				h = newSocketHandler(configTag);
				if (h.bind(configTag, ch, source, null) >= 0)
					loop(ch, h, buf);
				else
					log.error("[" + configTag + "] 핸들러 초기화 실패");
			} catch (IOException | RuntimeException e) {
				log.error("[" + configTag + "] 연결 오류 " + host + ":" + port + " " + e);
			} finally {
				if (h != null)
					h.close();
				try {
					if (ch != null)
						ch.close();
					if (selector != null)
						selector.close();
				} catch (IOException e) {
				}
				selector = null;
			}
			if (!bStop)
				try {
					Thread.sleep(WAIT_RECONNECT);
				} catch (InterruptedException e) {
					break;
				}
		}
	}

	void loop(SocketChannel ch, SocketHandlerNio h, ByteBuffer buf) throws IOException {
		selector = Selector.open();
		SelectionKey key = ch.register(selector, SelectionKey.OP_READ);
		long tNextWrite = 0;
		while (!bStop && ch.isOpen()) {
			boolean w = h.writable() && System.currentTimeMillis() >= tNextWrite;
			key.interestOps(SelectionKey.OP_READ | (w ? SelectionKey.OP_WRITE : 0));
			selector.select(WAIT_NOWRITE);
			boolean ready = selector.selectedKeys().remove(key);
			if (ready && key.isReadable()) {
				int n;
				buf.clear();
				while ((n = ch.read(buf)) > 0) {
					buf.flip();
					if (h.handleInput(ch, buf) < 0)
						return;
					buf.clear();
				}
				if (n < 0) {
					log.info("[" + configTag + "] 상대방 연결 끊김");
					return;
				}
			}
			if (h.checkSession(ch) < 0)
				return;
			if (ready && ch.isOpen() && key.isWritable() && !h.chanceWrite(ch))
				tNextWrite = System.currentTimeMillis() + WAIT_NOWRITE;
		}
	}
}
