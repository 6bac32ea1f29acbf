/*
 * Splits a phone number string into master, group and step parts by fixed widths. A number
 * starting with "#" takes 5 characters for the master; any other number takes 8. The next 4
 * characters form the group, and the rest form the step. Short input gives shorter or empty parts
 * instead of failing.
 */
package com.syrinex.mo.task.flow;

public class TelephoneNo {
	String noMaster = "";
	String noGroup = "";
	String noStep = "";
	
	public final static int szGroupSubNo = 4;
	
	public TelephoneNo(){}

	public String getNoGroup() {
		return noGroup;
	}

	public void setNoGroup(String noGroup) {
		this.noGroup = noGroup;
	}

	public String getNoMaster() {
		return noMaster;
	}

	public void setNoMaster(String noMaster) {
		this.noMaster = noMaster;
	}

	public String getNoStep() {
		return noStep;
	}

	public void setNoStep(String noStep) {
		this.noStep = noStep;
	}	
	
	public boolean isValid()
	{
		return !this.noMaster.equals("");
	}
	
	/**
	 * Clips to the string's length: substringSafe("abc", 1, 5) gives "bc", and a start at or
	 * beyond the end gives "".
	 */
	public static String substringSafe(String s, int start, int end)
	{
		if(s.length() >= end)
			return s.substring(start, end);
		else if(s.length() > start)
			return s.substring(start);
		else
			return "";
	}
	
	public static String substringSafe(String s, int start)
	{
		if(s.length() > start)
			return s.substring(start);
		else
			return "";
	}
	
	/**
	 * For example, "#1234567890" gives "#1234", "5678" and "90", while "0101234567891" gives
	 * "01012345", "6789" and "1". isValid is false only when the trimmed input is empty.
	 */
	public static TelephoneNo parse(String telnoFull)
	{
		TelephoneNo tn = new TelephoneNo();
		
		telnoFull = telnoFull.trim();
			
		if(telnoFull.startsWith("#"))
		{
			//'#'으로 시작하는 번호: 마스터 5자리
			tn.noMaster = substringSafe(telnoFull, 0, 5);
			tn.noGroup = substringSafe(telnoFull, 5, 5+szGroupSubNo);
			tn.noStep = substringSafe(telnoFull, 5+szGroupSubNo);
		}
		else
		{
			//일반 번호: 마스터 8자리
			tn.noMaster = substringSafe(telnoFull, 0, 8);
			tn.noGroup = substringSafe(telnoFull, 8, 8 + szGroupSubNo);
			tn.noStep = substringSafe(telnoFull, 8+szGroupSubNo);
		}
		
		return tn;
	}
}
