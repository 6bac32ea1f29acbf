// Stand-in for the M1 platform's com.rentavo.m1.eai.adapter.SyncSocketHandlerNio (not available): a framed handler
// that sends one message and waits for its ACK (AckStat) before the next; keepAlive() when idle longer than
// getKeepAliveInterval().
package com.rentavo.m1.eai.adapter;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public abstract class SyncSocketHandlerNio extends HeaderSocketHandlerNio {

	public static class AckStat {

		String key = null;

		long timeSent = 0;

		public synchronized boolean waiting() {
			return key != null;
		}

		public synchronized boolean writable() {
			return key == null;
		}

		public synchronized String getKey() {
			return key;
		}

		public synchronized long elapsed() {
			return System.currentTimeMillis() - timeSent;
		}

		public synchronized int finishTrans(String k) {
			if (key == null || !key.equals(k))
				return -1;
			key = null;
			return 0;
		}

		synchronized void begin(String k) {
			key = k;
			timeSent = System.currentTimeMillis();
		}
	}

	AckStat ackStat = new AckStat();

	public SyncSocketHandlerNio() {
	}

	protected AckStat getAckStat() {
		return ackStat;
	}

	protected long getIntervalLastIO() {
		return System.currentTimeMillis() - timeLastIO;
	}

	protected boolean sendSyncMessage(SocketChannel ch, byte[] payload, String syncKey) {
		ackStat.begin(syncKey);
		try {
			writeFully(ch, payload, 0, payload.length);
			return true;
		} catch (IOException e) {
			ERROR("전송 오류 key=" + syncKey, e);
			ackStat.finishTrans(syncKey);
			try {
				ch.close();
			} catch (IOException e1) {
			}
			return false;
		}
	}

	public abstract boolean sendNext(SocketChannel ch);

	public boolean keepAlive(SocketChannel ch) {
		return false;
	}

	public int getKeepAliveInterval() {
		return 0;
	}

	public boolean writable() {
		return true;
	}

	// ACK 대기중이면 보내지 않는다
	public boolean chanceWrite(SocketChannel ch) {
		if (!ackStat.writable())
			return false;
		if (getKeepAliveInterval() > 0 && getIntervalLastIO() > getKeepAliveInterval())
			return keepAlive(ch);
		return sendNext(ch);
	}
}
