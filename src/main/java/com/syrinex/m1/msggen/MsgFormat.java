/*
 * Holds one output template with its list of tests and its list of values. The test methods ask
 * whether a message is suitable, and every test must pass. The format methods fill formatString
 * with the values taken from the message. A caller is expected to call test before format, using
 * the same data and startIdx.
 */
package com.syrinex.m1.msggen;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class MsgFormat {
    public String formatString = "";
    public String desc = "";
    public String Svc_s = "";
    String Svc_m = "";
    String Svc_l = "";
    public String callback = "";
    public String uid = "";
    int errorOnMatch = 0;
    ArrayList<IfTest> mfTests = new ArrayList<IfTest>();
    ArrayList<MsgValue> values = new ArrayList<MsgValue>();

    public Element eDefine = null;

	/**
	 * @return the errorOnMatch
	 */
	public int getErrorOnMatch() {
		return errorOnMatch;
	}
	/**
	 * @param errorOnMatch the errorOnMatch to set
	 */
	public void setErrorOnMatch(int errorOnMatch) {
		this.errorOnMatch = errorOnMatch;
	}


    public MsgFormat(Element e)
    {
    	eDefine = e;
    }
    public boolean test(byte[] data)
    {
	return test(data,0);
    }
    /**
     * Stops at the first failing test; with no tests, every message passes.
     */
    public boolean test(byte[] data, int startIdx)
    {
	Iterator<IfTest> itr = mfTests.iterator();
	while(itr.hasNext())
	{
	    if (!itr.next().test(data,startIdx)) return false;
	}
	return true;
    }
    public boolean test(Map data)
    {
	Iterator<IfTest> itr = mfTests.iterator();
	while(itr.hasNext())
	{
	    if (!itr.next().test(data)) return false;
	}
	return true;
    }
    /**
     * Fetches every value before formatting anything; a single failed fetch makes the whole result
     * an empty string.
     */
    public String format(byte[] data,int startIdx)
    {
	StringBuilder sb = new StringBuilder();
	Formatter fmtr = new Formatter(sb);
	Iterator<MsgValue> itr = values.iterator();
	while(itr.hasNext())
	{
	    if (!itr.next().fetchValue(data,startIdx)) return "";
	}
	Object[] vs = new Object[values.size()];
	for(int i=0;i<vs.length;i++)
        {
	    MsgValue val = values.get(i);
	    switch (val.type)
	    {
	    case 2: // amount
		// Types 2 and 3 need getValue to return something DecimalFormat accepts, such as a Number,
		// or format throws IllegalArgumentException; type 2 gives 1234567 as "1,234,567.00".
		DecimalFormat df = new DecimalFormat("#,##0.00");
		vs[i] = df.format(val.getValue());
		break;
	    case 3: // number
		// Type 3 drops the fraction and groups by thousands: 1234567 becomes "1,234,567".
		df = new DecimalFormat("#,###");
		vs[i] = df.format(val.getValue());
		break;
	    case 5:
		vs[i] = val.getValue();
		break;
	    default :
		vs[i] = val.getValue();
		break;
	    }
        }

	// Arguments are positional in list order, so formatString must use no more of them than values
	// holds, or Formatter throws MissingFormatArgumentException; extra values are ignored.
	fmtr.format(formatString,vs);
	return sb.toString();
    }
    /**
     * Same steps as the byte variant, but each value is fetched from a map instead of a byte
     * record.
     */
    public String format(Map data)
    {
	StringBuilder sb = new StringBuilder();
	Formatter fmtr = new Formatter(sb);
	Iterator<MsgValue> itr = values.iterator();
	while(itr.hasNext())
	{
	    if (!itr.next().fetchValue(data)) return "";
	}
	Object[] vs = new Object[values.size()];
	for(int i=0;i<vs.length;i++)
        {
	    MsgValue val = values.get(i);
	    switch (val.type)
	    {
	    case 2: // amount
		DecimalFormat df = new DecimalFormat("#,##0.00");
		vs[i] = df.format(val.getValue());
		break;
	    case 3: // number
		df = new DecimalFormat("#,###");
		vs[i] = df.format(val.getValue());
		break;
	    case 5:
		vs[i] = val.getValue();
		break;
	    default :
		vs[i] = val.getValue();
		break;
	    }
        }

	fmtr.format(formatString,vs);
	return sb.toString();
    }
}
