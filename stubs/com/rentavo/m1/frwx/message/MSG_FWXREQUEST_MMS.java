// Stand-in for the M1 platform's com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS (not available):
// MSG_FWXREQUEST followed by the MMS attachments: base path 2168(100), file1 2268(100), file2 2368(100), file3 2468(100).
package com.rentavo.m1.frwx.message;

import java.util.Arrays;

public class MSG_FWXREQUEST_MMS extends MSG_FWXREQUEST {

	byte[] mms = new byte[400];

	public MSG_FWXREQUEST_MMS() {
		Arrays.fill(mms, (byte) 32);
	}

	public int getSize() {
		return SIZE + 400;
	}

	public void fromMessage(byte[] data, int idxStart) {
		super.fromMessage(data, idxStart);
		System.arraycopy(data, idxStart + SIZE, mms, 0, 400);
	}

	public boolean toMessage(byte[] data, int idxStart) {
		super.toMessage(data, idxStart);
		System.arraycopy(mms, 0, data, idxStart + SIZE, 400);
		return true;
	}

	public String getMMSMsgCtnt() { return getMsgCtnt(); }
	public String getMMSBasePath() { return getField(mms, 0, 100); }
	public String getMMSFile1() { return getField(mms, 100, 100); }
	public String getMMSFile2() { return getField(mms, 200, 100); }
	public String getMMSFile3() { return getField(mms, 300, 100); }
}
