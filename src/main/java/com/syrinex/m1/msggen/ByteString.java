/*
 * Wraps a Java string so that Formatter %s conversions measure width and precision in bytes of the
 * default charset rather than in characters. Without width or precision it prints the
 * right-trimmed text. With precision only, it cuts at a byte count without splitting a two-byte
 * character. With width, it space-pads to that many bytes.
 */
package com.syrinex.m1.msggen;

import java.util.Formattable;
import java.util.FormattableFlags;
import java.util.Formatter;

public class ByteString implements Formattable{
    String jstr = "";
    public ByteString(String v)
    {
	this.jstr = v;
    }
    /**
     * A byte with its high bit set is taken as the lead of a two-byte pair, and the next byte is
     * skipped. If a lead byte falls on the last allowed position, the pair is dropped: bytes {41,
     * B0, A1} with precision 2 return 1.
     */
    public int precisionBound(byte [] bs,int precision)
    {
	int pCount = bs.length;
	if ( precision <= bs.length -1)
	{
	    pCount = precision;
	}
	int i=0;
	for (i=0;i<pCount;i++)
	{

	    if ( (bs[i]&0x80 )!=0)
	    {
		if ( i == pCount -1)
		    return i ;
		else i++;
	    }
	}
	return i;
    }
    /**
     * A negative width or precision means the format spec gave none; when a width is given,
     * precision is ignored.
     */
    public void formatTo(Formatter fmt, int flg, int width, int precision) {
	if ( width < 0 && precision < 0)
	{
	    fmt.format("%s", MsgValue.rtrim(jstr));
	    return;
	}

	byte[] bs,nbs;
	bs = jstr.getBytes();

	if ( width < 0)
	{
	    if(precision <= bs.length)
	    {
		int b = precisionBound(bs, precision);
		fmt.format("%s", MsgValue.rtrim(new String(bs,0,b)));
		return;
	    }
	    fmt.format("%s", MsgValue.rtrim(jstr));
	    return;
	}
	// Already at least as long as the width, so nothing is cut and only trailing space is trimmed.
	if ( bs.length >= Math.abs(width))
	{
	    fmt.format("%s", MsgValue.rtrim(jstr));
	    return;
	}
	int bounds = Math.abs(width);
	nbs = new byte[bounds];
	for (int i=0;i<nbs.length;i++) nbs[i] = (byte) 0x20;
	// The padded result is not right-trimmed, so its spaces survive in the output.
	if ( (flg & FormattableFlags.LEFT_JUSTIFY)!=0)
	{
	    System.arraycopy(bs, 0,nbs,  0, bs.length);
	}
	else
	{
	    System.arraycopy(bs, 0,nbs,  bounds-bs.length, bs.length);
	}
	fmt.format("%s", new String (nbs));
    }
    public String toString()
    {
	return jstr;
    }
}
