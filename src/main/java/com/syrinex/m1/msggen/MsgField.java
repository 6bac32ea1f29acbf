/*
 * Names one value in a message, either by offset and length in a byte record or by key in a map.
 */
package com.syrinex.m1.msggen;

import java.util.Map;

public class MsgField {
    String name = "";
    int offset=0,length=0;
    public String getString(byte[] sequence)
    {
	// Turns NUL bytes into spaces so that unfilled bytes compare and print as blanks.
	return new String(sequence,offset,length).replace('\0', ' ') ;
    }
    public String getString(byte[] sequence,int startIdx)
    {
	return new String(sequence,startIdx+offset,length).replace('\0', ' ') ;
    }
    public String getString(Map dic)
    {
	// Strips a leading "$" from the stored name itself, then tries the bare key first and the
	// "$"-prefixed key second; it returns null only if both keys are absent.
	name = name.startsWith("$")?name.substring(1):name;
	Object o = dic.get(name);
	if ( o == null) o = dic.get("$"+name);
	if ( o != null) return o.toString();
	return null;
    }
};
