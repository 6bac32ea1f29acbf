/*
 * Holds one regex masking rule: matches tests the whole value, and mask replaces only the first
 * regex hit.
 */
package com.rentavo.m1vela.csv;

class MaskingRule
{
	String matchTest = ".*";
	String matchReplace = ".$";;
	String replaceWith = "*";
	
	MaskingRule(String test, String replace, String with)
	{
		this.matchTest = test;
		this.matchReplace = replace;
		this.replaceWith = with;
	}
	
	boolean matches(String value)
	{
		return value.matches(matchTest);
	}
	
	/**
	 * For example, the rule (".*", ".$", "*") turns "1234" into "123*". replaceWith is a regex
	 * replacement string, so "$" and "\" are special in it.
	 */
	String mask(String src)
	{
		return src.replaceFirst(matchReplace, replaceWith);
	}
	
	public String toString()
	{
		return "{matchTest:"+matchTest+",matchReplace:"+matchReplace+",replaceWith:"+replaceWith+"}";
	}
}
