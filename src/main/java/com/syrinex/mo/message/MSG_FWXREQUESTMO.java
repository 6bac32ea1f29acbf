/*
 * Extends its parent message with four fixed-width text fields (template id, previous step id,
 * step id and a one-byte code) placed directly after the parent's bytes. getSize, fromMessage and
 * toMessage rely on the same offsets, so changing a width means updating all three.
 */
package com.syrinex.mo.message;

import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;

public class MSG_FWXREQUESTMO extends MSG_FWXREQUEST
{
	String templateId = "0"; 
	String stepIdPrev = "";
	String stepId = "";
	String ioDstCd = "";
	
	public String getIoDstCd() {
		return ioDstCd;
	}
	public void setIoDstCd(String ioDstCd) {
		this.ioDstCd = ioDstCd;
	}
	public String getStepId() {
		return stepId;
	}
	public void setStepId(String stepId) {
		this.stepId = stepId;
	}
	public String getStepIdPrev() {
		return stepIdPrev;
	}
	public void setStepIdPrev(String stepIdPrev) {
		this.stepIdPrev = stepIdPrev;
	}
	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	@Override
	public int getSize() {
		// 31 is three 10-byte fields plus one 1-byte field.
		return super.getSize() + 31;
	}
	@Override
	public void fromMessage(byte[] data, int idxStart) {
		super.fromMessage(data, idxStart);
		// Each value is decoded with the platform default charset and not trimmed, so it keeps
		// every byte of its fixed width.
		templateId = new String(data, idxStart+super.getSize()+0, 10);
		stepIdPrev = new String(data, idxStart+super.getSize()+10, 10);
		stepId = new String(data, idxStart+super.getSize()+20, 10);
		ioDstCd = new String(data, idxStart+super.getSize()+30, 1);
	}
	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		super.toMessage(data, idxStart);
		// Each value is written at the offset and width that fromMessage reads. getBytes uses the
		// default charset, so non-ASCII text can take more bytes than it has characters.
		setField(data, idxStart+super.getSize()+0, 10, (byte)48, true, templateId.getBytes());
		setField(data, idxStart+super.getSize()+10, 10, (byte)48, true, stepIdPrev.getBytes());
		setField(data, idxStart+super.getSize()+20, 10, (byte)48, true, stepId.getBytes());
		setField(data, idxStart+super.getSize()+30, 1, (byte)48, true, ioDstCd.getBytes());
		return true;
	}
}
