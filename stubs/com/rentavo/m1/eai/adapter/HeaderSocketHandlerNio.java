// Stand-in for the M1 platform's com.rentavo.m1.eai.adapter.HeaderSocketHandlerNio (not available): length-prefixed
// framing: bytes pile up until getHeaderSize() arrive, getFullSizeByHeader() gives the packet size, each whole packet
// goes to handleReceivedMsg(); a header that does not parse goes to handleGarbage(). isDupKey: process-wide key memory.
package com.rentavo.m1.eai.adapter;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HeaderSocketHandlerNio extends SocketHandlerNio {

	static final int MAX_KEYS = 100000;

	static final Map<String, Boolean> keys = new LinkedHashMap<String, Boolean>() {
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) {
			return size() > MAX_KEYS;
		}
	};

	byte[] acc = new byte[4096];

	int accLen = 0;

	public HeaderSocketHandlerNio() {
	}

	public abstract int getHeaderSize();

	public abstract int getFullSizeByHeader(byte[] data, int offset, int length);

	public abstract int handleReceivedMsg(SocketChannel ch, byte[] data, int count);

	// 헤더를 해석할 수 없는 데이터: 기록하고 버린 뒤 연결을 끊는다.
	public int handleGarbage(SocketChannel ch, byte[] data, int count) {
		ERROR("헤더 오류, " + count + " bytes 버림:" + new String(data, 0, count));
		return -1;
	}

	public int handleInput(SocketChannel ch, ByteBuffer buf) {
		timeLastIO = System.currentTimeMillis();
		if (acc.length < accLen + buf.remaining())
			acc = Arrays.copyOf(acc, Math.max(acc.length * 2, accLen + buf.remaining()));
		int n = buf.remaining();
		buf.get(acc, accLen, n);
		accLen += n;
		int hs = getHeaderSize();
		while (accLen >= hs) {
			int full;
			try {
				full = getFullSizeByHeader(acc, 0, accLen);
			} catch (NumberFormatException e) {
				full = -1;
			}
			if (full < hs) {
				int r = handleGarbage(ch, acc, accLen);
				accLen = 0;
				return r;
			}
			if (accLen < full)
				break;
			int r = handleReceivedMsg(ch, acc, full);
			if (r < 0)
				return r;
			accLen -= full;
			System.arraycopy(acc, full, acc, 0, accLen);
		}
		return accLen;
	}

	// 처음 보는 키면 기억하고 false, 이미 본 키면 true
	public static boolean isDupKey(String key) {
		synchronized (keys) {
			return keys.put(key, Boolean.TRUE) != null;
		}
	}
}
