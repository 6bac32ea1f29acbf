// Stand-in for the M1 platform's com.rentavo.m1.frwx.message.MSG_FWXREQUEST (not available):
// the SMS/LMS/MMS send-request body after MSG_FWXHEADER. Offsets (bytes, from the body start):
// seqLocal 0(20) telnoRcv 20(16) telnoSnd 36(16) telnoRply 52(16) ymdHmsReq 68(14) ymdHmsRcv 82(14)
// bizCode 96(10) msgDst 106(1) codeMsgType 107(1) guidTrace 108(40) seqBatch 148(20) msgCtnt 168(2000).
package com.rentavo.m1.frwx.message;

import java.util.Arrays;

public class MSG_FWXREQUEST extends MSG_FIXEDTEXT {

	static final int SIZE = 2168;

	byte[] raw = new byte[SIZE];

	public MSG_FWXREQUEST() {
		Arrays.fill(raw, (byte) 32);
	}

	public int getSize() {
		return SIZE;
	}

	public void fromMessage(byte[] data, int idxStart) {
		System.arraycopy(data, idxStart, raw, 0, SIZE);
	}

	public boolean toMessage(byte[] data, int idxStart) {
		System.arraycopy(raw, 0, data, idxStart, SIZE);
		return true;
	}

	public String getSeqLocal() { return getField(raw, 0, 20); }
	public void setSeqLocal(String v) { setText(raw, 0, 20, v); }
	public String getTelnoRcv() { return getField(raw, 20, 16); }
	public void setTelnoRcv(String v) { setText(raw, 20, 16, v); }
	public String getTelnoSnd() { return getTelnoSnd(raw, 0); }
	public void setTelnoSnd(String v) { setTelnoSnd(raw, 0, v); }
	public String getTelnoRply() { return getField(raw, 52, 16); }
	public void setTelnoRply(String v) { setTelnoRply(raw, 0, v); }
	public String getYmdHmsReq() { return getField(raw, 68, 14); }
	public String getYmdHmsRcv() { return getField(raw, 82, 14); }
	public String getCodeMsgType() { return getField(raw, 107, 1); }
	public void setGuidTrace(String v) { setText(raw, 108, 40, v); }
	public void setSeqBatch(String v) { setText(raw, 148, 20, v); }
	public String getMsgCtnt() { return getField(raw, 168, 2000); }
	public void setMsgCtnt(String v) { setText(raw, 168, 2000, v); }

	public static String getTelnoSnd(byte[] data, int bodyOffset) { return getField(data, bodyOffset + 36, 16); }

	public static void setTelnoSnd(byte[] data, int bodyOffset, String v) {
		setText(data, bodyOffset + 36, 16, v);
	}

	public static void setTelnoRply(byte[] data, int bodyOffset, String v) {
		setText(data, bodyOffset + 52, 16, v);
	}
}
