// Stand-in for the M1 platform's com.rentavo.m1.eai.adapter.SocketHandlerNio (not available): one handler per TCP
// connection, fed by a selector loop (bind, handleInput, chanceWrite, close); writes to the bound java.nio channel.
package com.rentavo.m1.eai.adapter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;

public abstract class SocketHandlerNio {

	protected Log log = LogFactory.getLog(getClass());

	protected SocketChannel sockBound;

	private XSource source;

	String tagBound = "";

	protected long timeLastIO = System.currentTimeMillis();

	public int bind(String configTag, SocketChannel ch, XSource source, XTarget target) {
		this.tagBound = configTag;
		this.sockBound = ch;
		this.source = source;
		timeLastIO = System.currentTimeMillis();
		return 0;
	}

	// buf 는 flip 된 상태로 들어온다. <0 이면 소켓을 닫는다.
	public abstract int handleInput(SocketChannel ch, ByteBuffer buf);

	public boolean writable() {
		return false;
	}

	public boolean chanceWrite(SocketChannel ch) {
		return false;
	}

	// <0 이면 세션을 끊는다
	public int checkSession(SocketChannel ch) {
		return 0;
	}

	public void close() {
	}

	protected XSource getSource() {
		return source;
	}

	// 전송 실패시 채널을 닫고 예외를 던진다(스크립트가 중단되어 큐 읽기가 롤백된다).
	protected int sendMessage(byte[] data, int off, int len, boolean useQueue) {
		try {
			writeFully(sockBound, data, off, len);
			return len;
		} catch (IOException e) {
			ERROR("전송 오류", e);
			try {
				sockBound.close();
			} catch (IOException e1) {
			}
			throw new UncheckedIOException(e);
		}
	}

	void writeFully(SocketChannel ch, byte[] data, int off, int len) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(data, off, len);
		synchronized (ch) {
			while (bb.hasRemaining())
				if (ch.write(bb) == 0)
					Thread.yield();
		}
		timeLastIO = System.currentTimeMillis();
	}

	protected void TRACE(String msg) {
		log.trace("[" + tagBound + "] " + msg);
	}

	protected void DEBUG(String msg) {
		log.debug("[" + tagBound + "] " + msg);
	}

	protected void INFO(String msg) {
		log.info("[" + tagBound + "] " + msg);
	}

	protected void ERROR(String msg) {
		log.error("[" + tagBound + "] " + msg);
	}

	protected void ERROR(String msg, Throwable e) {
		log.error("[" + tagBound + "] " + msg, e);
	}

	protected void FATAL(String msg) {
		log.fatal("[" + tagBound + "] " + msg);
	}
}
