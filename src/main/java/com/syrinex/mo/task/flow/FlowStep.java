/*
 * Holds one step of a message flow: its ids, its phone-number parts, its channel and template
 * settings, and the input patterns. setInputContent turns a wildcard text into compiled regexes.
 * matches then checks a step number and an incoming message against those regexes. digest
 * condenses the printed fields into a short string.
 */
package com.syrinex.mo.task.flow;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class FlowStep extends MSG_FIXEDTEXT
{	
	long stepId = 0;
	String stepName = "";
	long prevStepId = 0;
	long groupId = 0;
	
	//수신번호 체크
	String telno = "";
	//패턴을 위한 전화번호 그룹화
	String telnoGroup = "";
	//스텝핑을 위한 검색용 전화번호 그룹화
	String telnoStep = "";
	
	String ioChannel = "";
	String ioDstCd = "O"; 
		
	long outputTemplateId = 0;
	String flowDstCd = ""; 
	
	private String inputContent = "";
	
	String tmplMsgDst;
	
	String connectString = "";
	
	/**
	 * Rebuilt by every call to setInputContent; an empty list makes matches always false.
	 */
	ArrayList<Pattern> patterns = new ArrayList<Pattern>();
	
	public long getGroupId()
	{
		return this.groupId;
	}
	
	public void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}
	
	public String getInputContent()
	{
		return this.inputContent;
	}

	/**
	 * The given step number is trimmed, but the stored one is compared as it is. The trimmed
	 * message must fully match at least one pattern.
	 */
	public boolean matches(String telnoStep, String inputMsg)
	{
		if(!telnoStep.trim().equals(this.telnoStep))
		{
			return false;
		}
		Iterator<Pattern> itr = this.patterns.iterator();
		
		while(itr.hasNext()){
			Pattern p = itr.next();
			if(p.matcher(inputMsg.trim()).matches()){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Converts wildcard text to regexes. A bare "*" becomes ".*". Escaped "\[" and "\]" become
	 * real character-class brackets, while bare "[" and "]" become literal. Line breaks and commas
	 * separate the patterns. For example, "\[0-9\]*" becomes the regex "[0-9]*", "[ok]" matches
	 * the literal text "[ok]", and "hi*" becomes "hi.*". On null, only the patterns are cleared,
	 * and inputContent keeps its previous text.
	 */
	public void setInputContent(String inputContent)
	{
		if(inputContent == null)
		{
			this.patterns.clear();
			return;
		}
		
		this.patterns.clear();
		
		this.inputContent = inputContent;

		// Rewrites "\]*" as "\]\*", so the star after an escaped bracket is not turned into ".*"
		// below.
		inputContent = inputContent.replaceAll("\\\\\\]\\*", "\\\\]\\\\*");
	
		//이스케이프된 문자를 잠시 보관하기 위한 임시 치환 키
		String lbracketKey = "8B55075F26C00AE8E04400306E274E36";
		// This placeholder differs from the left one, so left and right escaped brackets can be
		// restored separately.
		String rbracketKey = "8B55075F26C10AE8E04400306E274E36";
	
		//대괄호 교체작업..
		inputContent = inputContent.replaceAll("\\\\\\*", lbracketKey);
		// Runs after escaped stars are set aside, so only bare stars become wildcards.
		inputContent = inputContent.replaceAll("\\*", ".*");
		inputContent = inputContent.replaceAll(lbracketKey, "*");
		
		//이스케이프된 대괄호를 임시 키로 치환
		inputContent = inputContent.replaceAll("\\\\\\[", lbracketKey);
		inputContent = inputContent.replaceAll("\\\\\\]", rbracketKey);
		
		// Bare brackets are escaped only after the escaped ones have been replaced by
		// placeholders, so the two kinds are never confused.
		inputContent = inputContent.replaceAll("\\[", "\\\\[");
		inputContent = inputContent.replaceAll("\\]", "\\\\]");

		inputContent = inputContent.replaceAll(lbracketKey, "[");
		inputContent = inputContent.replaceAll(rbracketKey, "]");
		
		//분할자 처리 LF -> ,
		inputContent = inputContent.replaceAll("[\r\n]+", ",");
		
		// Commas also separate patterns, so a pattern cannot contain a literal comma. An invalid
		// piece makes Pattern.compile throw PatternSyntaxException, after the old patterns have
		// already been cleared.
		String[] pats = inputContent.split(",");
		for(int i = 0; i < pats.length; i++){
			if(pats[i].trim().equals("")) continue;
			patterns.add(Pattern.compile(pats[i].trim()));			
		}
	}
	
	public String getIoChannel()
	{
		return this.ioChannel;
	}
	
	public void setIoChannel(String ioChannel)
	{
		this.ioChannel = ioChannel;
	}
	
	
	public String getIoDstCd() {
		return ioDstCd;
	}

	public void setIoDstCd(String ioDstCd) {
		this.ioDstCd = ioDstCd;
	}

	public long getOutputTemplateId()
	{
		return this.outputTemplateId;
	}
	
	public void setOutputTemplateId(long outputTemplateId)
	{
		this.outputTemplateId = outputTemplateId;
	}
	
	public long getPrevStepId()
	{
		return this.prevStepId;
	}
	
	public void setPrevStepId(long prevStepId)
	{
		this.prevStepId = prevStepId;
	}
	
	public long getStepId()
	{
		return this.stepId;
	}
	
	public void setStepId(long stepId)
	{
		this.stepId = stepId;
	}
	
	public String getTelno()
	{		
		return this.telno;
	}
	
	public void setTelno(String telno)
	{
		this.telno = telno;
	}
	
	public String getTelnoGroup()
	{		
		return this.telnoGroup;
	}
	
	public void setTelnoGroup(String telnoGroup)
	{
		this.telnoGroup = telnoGroup;
	}
	
	public String getTelnoStep()
	{		
		return this.telnoStep;
	}
	
	public void setTelnoStep(String telnoStep)
	{
		this.telnoStep = telnoStep;
	}
	

	public String toString()
	{
		return "stepId "+this.stepId+",stepName "+this.stepName+
			",prevStepId "+this.prevStepId+",groupId "+this.groupId +
			",telno "+this.telno+","+
			"telnoGroup "+this.telnoGroup+","+
			"telnoStep "+this.telnoStep+","+
			"ioChannel "+this.ioChannel+","+
			"ioDstCd "+this.ioDstCd +","+
			"outputTemplateId "+this.outputTemplateId+","+
			"flowDstCd "+this.flowDstCd + "," +
			"inputContent "+this.inputContent+","+
			"connectString "+this.connectString;
	}
	
	/**
	 * The result is the decimal hashCode of toString. tmplMsgDst is not in toString, so steps that
	 * differ only in tmplMsgDst get the same digest.
	 */
	public String digest()
	{
		return ""+this.toString().hashCode();
	}

	public String getFlowDstCd() {
		return flowDstCd;
	}

	public void setFlowDstCd(String dstCd) {
		this.flowDstCd = dstCd;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	/**
	 * These three message overrides report a size of 0, do not convert, and leave data untouched.
	 */
	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		return false;
	}

	@Override
	public void fromMessage(byte[] data, int idxStart) {
	}

	public String getTmplMsgDst() {
		return tmplMsgDst;
	}

	public void setTmplMsgDst(String tmplMsgDst) {
		this.tmplMsgDst = tmplMsgDst;
	}

	public String getConnectString() {
		return connectString;
	}

	public void setConnectString(String connectString) {
		this.connectString = connectString;
	}	
}
