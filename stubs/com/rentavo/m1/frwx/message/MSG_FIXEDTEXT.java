// Stand-in for the M1 platform's com.rentavo.m1.frwx.message.MSG_FIXEDTEXT (not available):
// base of the fixed-length text messages ("전문"); the subclasses keep their fields at fixed byte offsets.
package com.rentavo.m1.frwx.message;

public abstract class MSG_FIXEDTEXT {

	public abstract int getSize();

	public abstract void fromMessage(byte[] data, int idxStart);

	public abstract boolean toMessage(byte[] data, int idxStart);

	// value 를 data[offset..offset+length) 에 기록. 남는 자리는 pad, alignRight 이면 왼쪽을 채운다
	protected static void setField(byte[] data, int offset, int length, byte pad, boolean alignRight, byte[] value) {
		int n = Math.min(length, value.length);
		int start = alignRight ? offset + length - n : offset;
		java.util.Arrays.fill(data, offset, offset + length, pad);
		System.arraycopy(value, 0, data, start, n);
	}

	protected static void setText(byte[] data, int offset, int length, String value) {
		setField(data, offset, length, (byte) 32, false, value.getBytes());
	}

	protected static String getField(byte[] data, int offset, int length) {
		return new String(data, offset, length).trim();
	}
}
