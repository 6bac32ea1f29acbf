/*
 * Decodes a text message where each line is one record instead of a fixed-size block. The byte
 * version splits the data into lines. The line version matches fields to lines in definition
 * order: a field with count 1 takes one line, and any other field takes every following line that
 * starts with its options text.
 */
package com.rentavo.m1vela.ffd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FFMessageLines extends FFMessage {

	@SuppressWarnings("rawtypes")
	@Override
	public int instantiate(byte[] dat, int start, int limit, Map<String, Object> map) {
		// Splits on each CR or LF separately, so a\r\nb gives a, an empty line, then b; bytes are
		// decoded and re-encoded with the platform charset.
		String lines[] = new String(dat, start, limit - start).split("[\r\n]");
		byte[][] datLines = new byte[lines.length][];
		for ( int i = 0; i < datLines.length; i ++)
			datLines[i] = lines[i].getBytes();
		return instantiate(datLines, 0, datLines.length, map);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public int instantiate(byte[][] datLines, int start, int limit, Map<String, Object> map) {
		int pos = start;
		Iterator<FFDBase> itr = fielddefs.values().iterator();
		// Stops when fields or lines run out, leaving any remaining fields unset.
		while ( itr.hasNext() && pos < datLines.length )
		{
			byte [] dat = datLines[pos];
			FFDBase sdf = itr.next();
			if ( sdf.countConst == 1) // single matching line
			{
				System.out.println("0 match " + sdf  + " " + new String(dat) );
				sdf.instantiate(dat, 0, dat.length, map);
				pos++;
				continue;
			}
			
			int count = sdf.countConst;
			{
				ArrayList arr = new ArrayList();
				map.put(sdf.name, arr);
				// consume following lines while they start with the field's options prefix
				for (  ; pos < datLines.length; pos++)
				{
					byte [] datSub = datLines[pos];
					if ( !new String(datSub).startsWith(sdf.options) ){
						break;
					}
					System.out.println("1 match " + sdf  + " " + new String(datSub) );
					Map m = new  LinkedHashMap();
					arr.add(m);
					sdf.instantiate(datSub, 0, datSub.length, m);
				}								
			}
		}

		return pos;
	}

}
