/*
 * Extends IfTest with two more ways to compare. In PT_PATTERN the constant is a regular expression
 * that must match the whole field value. In PT_FIND the constant must occur somewhere in the field
 * value. Any other type falls back to the plain equality test of IfTest. The regular expression is
 * compiled once, in the constructor, and is reused by every call to test. EQUAL keeps the result,
 * and any other operator inverts it.
 */
package com.syrinex.m1.msggen;

import java.util.Map;
import java.util.regex.Pattern;

public class IfTestPattern extends IfTest {
    public static final int PT_EQUAL = 0 ,PT_PATTERN = 1 , PT_FIND = 2;
    int PatternType = PT_EQUAL;
    Pattern pattern = null;

    public IfTestPattern(MsgField field, int operator, Object value,int patType) {
	super(field, operator, value);
	PatternType = patType;
	// Only PT_PATTERN compiles; on a compile error the stack trace is printed and pattern stays
	// null.
	if ( PatternType == PT_PATTERN)
	{
	    try
	    {
		// MULTILINE only changes ^ and $, so matches() still has to cover the whole value,
		// including line breaks.
		pattern = Pattern.compile(value.toString(),Pattern.MULTILINE);
		System.out.println("PATTERN IF COMPILE "+ value);
	    }
	    catch(Exception ex)
	    {
		ex.printStackTrace();
	    }
	}
	else if ( PatternType == PT_FIND)
	{
	    System.out.println("FIND IF .. "+ value);
	}
	else
	{
	    System.out.println("NORMAL IF .. "+ value);
	}
    }
    // type2 입력데이터가 Map
    @Override
    public boolean test(Map  dic)
    {
	if ( PatternType == PT_PATTERN) // 첫번째 파라미터는 패턴 ,두번째 파라미터는 매칭될 입력
	{
	    String rv = field.getString(dic);
	    // A missing key gives false under both operators, as in IfTest.
	    if ( rv == null) return false;
	    if ( operator == EQUAL)
	    {
		return pattern.matcher(rv).matches();
	    }
	    return !pattern.matcher(rv).matches();
	}
	else if ( PatternType == PT_FIND) // 첫번째 문자열에 두번째 포함문자열이 포함되어 있는지 테스트
	{
	    String rv = field.getString(dic);
	    if ( rv == null) return false;
	    if ( operator == EQUAL)
	    {
		// A plain substring search with no regex meaning, e.g. value "AB" is found in "XABY".
		return rv.indexOf(value.toString())>=0;
	    }
	    return rv.indexOf(value.toString())<0;
	}
	return super.test(dic);
    }
    // type3 입력데이터가 byte[] startIdx 포함
    @Override
    public boolean test(byte[]  data, int startIdx)
    {
	// Byte fields keep their fixed-width padding, so a pattern has to allow for trailing spaces,
	// e.g. "12\\s*" for a 5-byte field holding "12   ".
	if ( PatternType == PT_PATTERN) // 첫번째 파라미터는 패턴 ,두번째 파라미터는 매칭될 입력
	{
	    String rv = field.getString(data,startIdx);
	    if ( operator == EQUAL)
	    {
		System.out.println(rv+" =="+pattern.matcher(rv).matches());
		return pattern.matcher(rv).matches();
	    }
	    System.out.println(rv+" !="+pattern.matcher(rv).matches());
	    return !pattern.matcher(rv).matches();
	}
	else if ( PatternType == PT_FIND) // 첫번째 문자열에 두번째 포함문자열이 포함되어 있는지 테스트
	{
	    String rv = field.getString(data,startIdx);
	    if ( operator == EQUAL)
	    {
		return rv.indexOf(value.toString())>=0;
	    }
	    return rv.indexOf(value.toString())<0;
	}
	// Same equality rules as IfTest: the full padded value is compared with String.equals.
	return super.test(data, startIdx);
    }


}
