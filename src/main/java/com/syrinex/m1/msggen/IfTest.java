/*
 * Checks one condition on a message: it reads a field's value, either from a byte record at the
 * field's offset or from a map by name, and compares it with a constant or with a second field
 * read the same way. EQUAL asks for equality, and any other operator value means inequality.
 */
package com.syrinex.m1.msggen;

import java.util.Map;

public class IfTest {
    /**
     * Only EQUAL is tested for explicitly, so any other int inverts the result.
     */
    public static final int EQUAL = 0,NOTEQUAL=1;
    MsgField field = null;
    Object value = null;
    int operator = EQUAL;
    public IfTest( MsgField field,int operator,Object value)
    {
	this.field = field;
	this.operator = operator;
	this.value = value;
    }
    // type1 입력데이터가 byte[]
    public boolean test(byte[]  data)
    {
	return test(data,0);
    }
    // type2 입력데이터가 Map
    public boolean test(Map  dic)
    {
	if ( value instanceof MsgField)
	{
	    MsgField fv = (MsgField) value;
	    String lv = field.getString(dic);
	    // A missing left-hand key yields false for both operators, so a NOTEQUAL test also fails
	    // on it.
	    if ( lv == null) return false;
	    if ( operator == EQUAL)
	    {
		return lv.equals(fv.getString(dic));
	    }
	    return !lv.equals(fv.getString(dic));
	}
	String lv = field.getString(dic);
	if ( lv == null) return false;
	if ( operator == EQUAL)
	{
	    return lv.equals(value);
	}
	return !lv.equals(value);

    }
    // type3 입력데이터가 byte[] startIdx 포함
    public boolean test(byte[]  data, int startIdx)
    {

	// Byte fields come back with their padding and with NUL bytes turned into spaces, so a
	// constant must match the full padded width to compare equal; the comparison is String.equals,
	// so a non-String constant never matches.
	if ( value instanceof MsgField)
	{
	    MsgField fv = (MsgField) value;
	    if ( operator == EQUAL)
	    {
		return field.getString(data,startIdx).equals(fv.getString(data,startIdx));
	    }
	    return !field.getString(data,startIdx).equals(fv.getString(data,startIdx));
	}
	if ( operator == EQUAL)
	{
	    return field.getString(data,startIdx).equals(value);
	}
	return !field.getString(data,startIdx).equals(value);
    }
}
