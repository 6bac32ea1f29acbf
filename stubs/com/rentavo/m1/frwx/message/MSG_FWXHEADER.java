// Stand-in for the M1 platform's com.rentavo.m1.frwx.message.MSG_FWXHEADER (not available):
// the 100-byte header in front of every FWX queue record. Offsets (bytes):
// seqLocal 0(20) sndr 20(10) trnCd 30(10) fTrnCd 40(6) ymdHmsCrt 46(14) ctntType 60(2) errCd 62(2)
// contract 68(10) message spec 88(2) ctntLen 95(5, zero-padded). Unnamed bytes are kept as read.
package com.rentavo.m1.frwx.message;

import java.util.Arrays;

public class MSG_FWXHEADER extends MSG_FIXEDTEXT {

	byte[] raw = new byte[100];

	public MSG_FWXHEADER() {
		Arrays.fill(raw, (byte) 32);
		setCtntLen("0");
	}

	public int getSize() {
		return 100;
	}

	public void fromMessage(byte[] data, int idxStart) {
		System.arraycopy(data, idxStart, raw, 0, 100);
	}

	public boolean toMessage(byte[] data, int idxStart) {
		System.arraycopy(raw, 0, data, idxStart, 100);
		return true;
	}

	public String getSeqLocal() { return getField(raw, 0, 20); }
	public void setSeqLocal(String v) { setText(raw, 0, 20, v); }
	public String getSndr() { return getField(raw, 20, 10); }
	public void setSndr(String v) { setText(raw, 20, 10, v); }
	public String getTrnCd() { return getTrnCd(raw, 0); }
	public void setTrnCd(String v) { setText(raw, 30, 10, v); }
	public String getFTrnCd() { return getField(raw, 40, 6); }
	public void setFTrnCd(String v) { setText(raw, 40, 6, v); }
	public String getYmdHmsCrt() { return getField(raw, 46, 14); }
	public void setYmdHmsCrt(String v) { setText(raw, 46, 14, v); }
	public String getCtntLen() { return getCtntLen(raw, 0); }
	public void setCtntLen(String v) { setField(raw, 95, 5, (byte) 48, true, v.trim().getBytes()); }

	public static String getTrnCd(byte[] data, int idxStart) { return getField(data, idxStart + 30, 10); }
	public static String getCtntType(byte[] data, int idxStart) { return getField(data, idxStart + 60, 2); }
	public static String getCtntLen(byte[] data, int idxStart) { return getField(data, idxStart + 95, 5); }

	public static void setErrCd(String code, byte[] data, int idxStart) {
		setText(data, idxStart + 62, 2, code);
	}
}
