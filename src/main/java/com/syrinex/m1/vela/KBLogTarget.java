/*
 * Writes each message handed to this target as one record into a file queue named at init, using
 * the message's selectKeyIndex to pick the queue slot. When a separate mapped form of the message
 * exists, the record joins that mapped form with the source body, after stamping an error code
 * into the mapped bytes. Otherwise the source slice is written unchanged. Counters, ratios, open,
 * close and commit do nothing and return zero.
 */
package com.syrinex.m1.vela;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.ipc.IPCFileQueue;

/**
 * KB 로그 전용 XTarget.
 * 
 * 메시지를 IPCFileQueue 로 기록하며, 큐가 생성되기 전에는 writable 하지 않다.
 */
public class KBLogTarget implements XTarget {
	/**
	 * Set only by init; until then writeOne has no queue to write to.
	 */
	IPCFileQueue fq = null;
	String name = "";

	@Override
	public boolean writable(byte[] msg) {
		return (fq != null);
	}

	@Override
	public boolean aliveStatChanged() {
		return false;
	}

	@Override
	public long getCounter(int key) {

		return 0;
	}

	@Override
	public long setCounter(int key, long value) {

		return 0;
	}

	@Override
	public long getRatio(int key) {

		return 0;
	}

	@Override
	public long setRatio(int key, long ratio) {

		return 0;
	}

	@Override
	public int writeMark(XMessage msg, int timeout) {
		// Marks are written at once, so writeRollback, which returns -1, cannot undo them.
		return writeOne(msg, timeout);
	}

	@Override
	public int writeCommit() {
		return 0;
	}

	@Override
	public int writeRollback() {
		return -1;
	}


	@Override
	public int getTimeout() {

		return 0;
	}

	@Override
	public int writeOne(XMessage xm, int timeout) {

		if (xm.mapped != null && xm.src != xm.mapped) {

			MSG_FWXHEADER mhdr = new MSG_FWXHEADER();
			mhdr.getTrnCd(xm.mapped, 0).trim();


			// log record = mapped message followed by the source body (without its header)
			int srcCntSz = Integer.parseInt(mhdr.getCtntLen(xm.src, 0).trim());
			Integer.parseInt(mhdr.getCtntLen(xm.mapped, 0).trim());
			// Sized as the mapped length plus the body length read from the source header, e.g.
			// mapLength 300 and a content length of "120" give 420 bytes.
			byte[] datLog = new byte[xm.mapLength + srcCntSz];

			if (xm.errCode != 0) {
				String estr = "" + xm.errCode;
				// Left-pads the code with spaces to two characters, e.g. 7 becomes " 7". Only the
				// first two bytes are copied, so 123 would store "12".
				for (; estr.length() < 2;) {
					estr = " " + estr;
				}
				String msgSpec = new String((byte[]) xm.mapped, 88, 2);

				// Only for these three codes, read from bytes 88 and 89 of the mapped buffer, is
				// the first letter copied to byte 206 and the padded code to bytes 98 and 99. This
				// changes xm.mapped itself.
				if (msgSpec.equals("PM") || msgSpec.equals("KM") || msgSpec.equals("NM")) {

					byte[] bs = msgSpec.getBytes();
					System.arraycopy(bs, 0, xm.mapped, 206, 1);
					System.arraycopy(estr.getBytes(), 0, xm.mapped, 98, 2);

				}
			}

			System.arraycopy(xm.mapped, xm.mapStart, datLog, 0, xm.mapLength);
			// Skips mhdr.getSize() header bytes after srcStart and appends exactly srcCntSz body
			// bytes.
			System.arraycopy(xm.src, xm.srcStart + mhdr.getSize(), datLog, xm.mapLength, srcCntSz);

			return fq.write(xm.selectKeyIndex, datLog, 0, datLog.length);
		} else if (xm.errCode != 0 && xm.mapped == null) {
			return fq.write(xm.selectKeyIndex, xm.src, xm.srcStart, xm.srcLength);
		} else {
			return fq.write(xm.selectKeyIndex, xm.src, xm.srcStart, xm.srcLength);
		}

	}

	@Override
	public int open(int timeout) {
		return 0;
	}

	@Override
	public int close() {
		return 0;
	}

	@Override
	public void init(String msgTarget) {

		name = msgTarget;
		fq = new IPCFileQueue( msgTarget);

	}

	@Override
	public int stat() {
		return 0;
	}

	@Override
	public String getName() {

		return name;
	}

}
