// Stand-in for the M1 platform's com.rentavo.m1.frwx.message.MSG_FWXRESULT (not available):
// the delivery/ack result body after MSG_FWXHEADER. Offsets (bytes): seqLocal 0(20) smsRsultDstcd 20(2)
// smsRsultTelco 22(10) ymdHmsAck 32(14) ymdHmsRslt 46(14) ymdHmsDlvry 60(14) eCalIdnfiID 74(16)
// coSndrSub 90(20) cntrctSnd 110(10).
package com.rentavo.m1.frwx.message;

import java.util.Arrays;

public class MSG_FWXRESULT extends MSG_FIXEDTEXT {

	byte[] raw = new byte[120];

	public MSG_FWXRESULT() {
		Arrays.fill(raw, (byte) 32);
	}

	public int getSize() {
		return 120;
	}

	public void fromMessage(byte[] data, int idxStart) {
		System.arraycopy(data, idxStart, raw, 0, 120);
	}

	public boolean toMessage(byte[] data, int idxStart) {
		System.arraycopy(raw, 0, data, idxStart, 120);
		return true;
	}

	public void setSeqLocal(String v) { setText(raw, 0, 20, v); }
	public void setSmsRsultDstcd(String v) { setText(raw, 20, 2, v); }
	public void setSmsRsultTelco(String v) { setText(raw, 22, 10, v); }
	public void setYmdHmsAck(String v) { setText(raw, 32, 14, v); }
	public void setYmdHmsRslt(String v) { setText(raw, 46, 14, v); }
	public void setYmdHmsDlvry(String v) { setText(raw, 60, 14, v); }
	public void setECalIdnfiID(String v) { setText(raw, 74, 16, v); }
	public void setCoSndrSub(String v) { setText(raw, 90, 20, v); }
	public void setCntrctSnd(String v) { setText(raw, 110, 10, v); }
}
