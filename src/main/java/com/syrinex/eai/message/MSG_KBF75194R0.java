/*
 * Maps a fixed-width text record of 2209 bytes to string fields and back. fromMessage cuts each
 * field out of a byte buffer at a fixed offset and length, and toMessage writes the same layout
 * back through the inherited setField. The two methods share one offset table, and each field
 * starts where the one before it ends, so changing a length means shifting every later offset in
 * both methods and in getSize together. The reserved field has a getter and a setter, but neither
 * method reads or writes it.
 */
package com.syrinex.eai.message;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

public class MSG_KBF75194R0 extends MSG_FIXEDTEXT {

    private String sendSevrRceptIdnfr;
    private String issueNo;
    private String sendRankNo;
    private String telNoRcv;
    private String cphnNo;
    private String chnlDstic;
    private String sendYmd;
    private String sendHMS;
    private String rsultRegiYmd;
    private String rsultRegiHMS;
    private String rsultDstcd;
    private String mberSerno;
    private String custIdnfr;
    private String custMgtNo;
    private String msgGbn;
    private String msgTitle;
    private String msgCtnt;
    private String fileCount;
    /**
     * Not part of the byte layout, because neither fromMessage nor toMessage touches it.
     */
    private String reserved;

    /**
     * Every field starts as an empty string so that toMessage can call getBytes on a freshly built
     * object without a null; an empty field is written out as pure padding.
     */
    public MSG_KBF75194R0() {
	sendSevrRceptIdnfr = "";
	issueNo = "";
	sendRankNo = "";
	telNoRcv = "";
	cphnNo = "";
	chnlDstic = "";
	sendYmd = "";
	sendHMS = "";
	rsultRegiYmd = "";
	rsultRegiHMS = "";
	rsultDstcd = "";
	mberSerno = "";
	custIdnfr = "";
	custMgtNo = "";
	msgGbn = "";
	msgTitle = "";
	msgCtnt = "";
	fileCount = "";
	reserved = "";
    }

    public String getSendSevrRceptIdnfr() {
	return sendSevrRceptIdnfr;
    }

    public void setSendSevrRceptIdnfr(String sendSevrRceptIdnfr) {
	this.sendSevrRceptIdnfr = sendSevrRceptIdnfr;
    }

    public String getIssueNo() {
	return issueNo;
    }

    public void setIssueNo(String issueNo) {
	this.issueNo = issueNo;
    }

    public String getSendRankNo() {
	return sendRankNo;
    }

    public void setSendRankNo(String sendRankNo) {
	this.sendRankNo = sendRankNo;
    }

    public String getTelNoRcv() {
	return telNoRcv;
    }

    public void setTelNoRcv(String telNoRcv) {
	this.telNoRcv = telNoRcv;
    }

    public String getCphnNo() {
	return cphnNo;
    }

    public void setCphnNo(String cphnNo) {
	this.cphnNo = cphnNo;
    }

    public String getChnlDstic() {
	return chnlDstic;
    }

    public void setChnlDstic(String chnlDstic) {
	this.chnlDstic = chnlDstic;
    }

    public String getSendYmd() {
	return sendYmd;
    }

    public void setSendYmd(String sendYmd) {
	this.sendYmd = sendYmd;
    }

    public String getSendHMS() {
	return sendHMS;
    }

    public void setSendHMS(String sendHMS) {
	this.sendHMS = sendHMS;
    }

    public String getRsultRegiYmd() {
	return rsultRegiYmd;
    }

    public void setRsultRegiYmd(String rsultRegiYmd) {
	this.rsultRegiYmd = rsultRegiYmd;
    }

    public String getRsultRegiHMS() {
	return rsultRegiHMS;
    }

    public void setRsultRegiHMS(String rsultRegiHMS) {
	this.rsultRegiHMS = rsultRegiHMS;
    }

    public String getRsultDstcd() {
	return rsultDstcd;
    }

    public void setRsultDstcd(String rsultDstcd) {
	this.rsultDstcd = rsultDstcd;
    }

    public String getMberSerno() {
	return mberSerno;
    }

    public void setMberSerno(String mberSerno) {
	this.mberSerno = mberSerno;
    }

    public String getCustIdnfr() {
	return custIdnfr;
    }

    public void setCustIdnfr(String custIdnfr) {
	this.custIdnfr = custIdnfr;
    }

    public String getCustMgtNo() {
	return custMgtNo;
    }

    public void setCustMgtNo(String custMgtNo) {
	this.custMgtNo = custMgtNo;
    }

    public String getMsgGbn() {
	return msgGbn;
    }

    public void setMsgGbn(String msgGbn) {
	this.msgGbn = msgGbn;
    }

    public String getMsgTitle() {
	return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
	this.msgTitle = msgTitle;
    }

    public String getMsgCtnt() {
	return msgCtnt;
    }

    public void setMsgCtnt(String msgCtnt) {
	this.msgCtnt = msgCtnt;
    }

    public String getFileCount() {
	return fileCount;
    }

    public void setFileCount(String fileCount) {
	this.fileCount = fileCount;
    }

    public String getReserved() {
	return reserved;
    }

    public void setReserved(String reserved) {
	this.reserved = reserved;
    }

    /**
     * Copies bytes into the fields without trimming, so each value keeps its padding, e.g. a
     * 3-byte fileCount comes back as "005" rather than "5"; the buffer must hold at least
     * bufferoffset + 2209 bytes, or the String constructor throws an index exception.
     */
    public void fromMessage(byte buffer[], int bufferoffset) {
	// Decodes bytes with the platform default charset, so a multibyte character split at a field
	// edge yields a broken character rather than an error.
	sendSevrRceptIdnfr = new String(buffer, bufferoffset + 0, 20);
	issueNo = new String(buffer, bufferoffset + 20, 14);
	sendRankNo = new String(buffer, bufferoffset + 34, 3);
	telNoRcv = new String(buffer, bufferoffset + 37, 16);
	cphnNo = new String(buffer, bufferoffset + 53, 16);
	chnlDstic = new String(buffer, bufferoffset + 69, 2);
	sendYmd = new String(buffer, bufferoffset + 71, 8);
	sendHMS = new String(buffer, bufferoffset + 79, 6);
	rsultRegiYmd = new String(buffer, bufferoffset + 85, 8);
	rsultRegiHMS = new String(buffer, bufferoffset + 93, 6);
	rsultDstcd = new String(buffer, bufferoffset + 99, 2);
	mberSerno = new String(buffer, bufferoffset + 101, 8);
	custIdnfr = new String(buffer, bufferoffset + 109, 10);
	custMgtNo = new String(buffer, bufferoffset + 119, 5);
	msgGbn = new String(buffer, bufferoffset + 124, 2);
	msgTitle = new String(buffer, bufferoffset + 126, 80);
	// The message body takes 2000 of the 2209 bytes, from offset 206 to 2205.
	msgCtnt = new String(buffer, bufferoffset + 206, 2000);
	// Last field: 2206 + 3 = 2209, which matches getSize.
	fileCount = new String(buffer, bufferoffset + 2206, 3);
    }

    /**
     * Writes every field at the same offsets fromMessage reads, so a record read and then written
     * keeps its layout; it returns true unconditionally.
     */
    public boolean toMessage(byte buffer[], int bufferoffset) {
	// Text fields are padded with byte 32, the ASCII space, and passed false as the flag.
	setField(buffer, bufferoffset + 0, 20, (byte) 32, false, sendSevrRceptIdnfr.getBytes());
	setField(buffer, bufferoffset + 20, 14, (byte) 32, false, issueNo.getBytes());
	setField(buffer, bufferoffset + 34, 3, (byte) 32, false, sendRankNo.getBytes());
	setField(buffer, bufferoffset + 37, 16, (byte) 32, false, telNoRcv.getBytes());
	setField(buffer, bufferoffset + 53, 16, (byte) 32, false, cphnNo.getBytes());
	setField(buffer, bufferoffset + 69, 2, (byte) 32, false, chnlDstic.getBytes());
	setField(buffer, bufferoffset + 71, 8, (byte) 32, false, sendYmd.getBytes());
	setField(buffer, bufferoffset + 79, 6, (byte) 32, false, sendHMS.getBytes());
	setField(buffer, bufferoffset + 85, 8, (byte) 32, false, rsultRegiYmd.getBytes());
	setField(buffer, bufferoffset + 93, 6, (byte) 32, false, rsultRegiHMS.getBytes());
	setField(buffer, bufferoffset + 99, 2, (byte) 32, false, rsultDstcd.getBytes());
	setField(buffer, bufferoffset + 101, 8, (byte) 32, false, mberSerno.getBytes());
	setField(buffer, bufferoffset + 109, 10, (byte) 32, false, custIdnfr.getBytes());
	setField(buffer, bufferoffset + 119, 5, (byte) 32, false, custMgtNo.getBytes());
	setField(buffer, bufferoffset + 124, 2, (byte) 32, false, msgGbn.getBytes());
	setField(buffer, bufferoffset + 126, 80, (byte) 32, false, msgTitle.getBytes());
	setField(buffer, bufferoffset + 206, 2000, (byte) 32, false, msgCtnt.getBytes());
	// Only fileCount is padded with byte 48, the ASCII digit zero, and passed true as the flag,
	// unlike every text field above.
	setField(buffer, bufferoffset + 2206, 3, (byte) 48, true, fileCount.getBytes());
	return true;
    }

    /**
     * Total record length, equal to the end of the last field: offset 2206 plus length 3.
     */
    public int getSize() {
	return 2209;
    }
}
