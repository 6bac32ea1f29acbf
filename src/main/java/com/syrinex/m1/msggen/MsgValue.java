package com.syrinex.m1.msggen;

import java.util.Map;

// 전문 필드 값 (type 2: 금액, 3: 숫자, 그 외: 문자열)
public class MsgValue {
    MsgField field = null;
    public int type = 0;
    Object value = null;
    public MsgValue(MsgField field, int type)
    {
	this.field = field;
	this.type = type;
    }
    public boolean fetchValue(byte[] data, int startIdx)
    {
	return setValue(field.getString(data, startIdx));
    }
    public boolean fetchValue(Map dic)
    {
	return setValue(field.getString(dic));
    }
    boolean setValue(String s)
    {
	if ( s == null) return false;
	try
	{
	    if ( type == 2) value = Double.valueOf(s.trim());
	    else if ( type == 3) value = Long.valueOf(s.trim());
	    else value = rtrim(s);
	}
	catch (NumberFormatException e)
	{
	    return false;
	}
	return true;
    }
    public Object getValue()
    {
	return value;
    }
    // 뒤쪽 공백과 NUL 제거
    public static String rtrim(String s)
    {
	int e = s.length();
	while ( e > 0 && (s.charAt(e-1) == ' ' || s.charAt(e-1) == '\0')) e--;
	return s.substring(0, e);
    }
}
