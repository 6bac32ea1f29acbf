/*
 * Cuts a string to at most a given number of bytes in UTF-8 or EUC-KR without splitting a
 * multibyte character, returning the longest whole-character prefix. Any other charset is
 * rejected.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.List;

class   MethodLeftString implements TemplateMethodModelEx
{
	public Object exec(List args) throws TemplateModelException {
		if( args.size() < 3 ){
			throw new TemplateModelException("leftString method needs 3 paramerter(string text, number bytesLength, string encoding)");
		}
		if( (args.get(0) instanceof TemplateScalarModel) == false ){
			throw new TemplateModelException("leftString method 1st paramerter must be a string");
		}
		if( (args.get(1) instanceof TemplateNumberModel) == false ){
			throw new TemplateModelException("leftString method 2nd paramerter must be a number");
		}
		if( (args.get(2) instanceof TemplateScalarModel) == false ){
			throw new TemplateModelException("leftString method 3th paramerter must be a string");
		}
		String text = args.get(0).toString();
		Charset targetEncoding = Charset.defaultCharset();
		int truncPos = ((TemplateNumberModel)args.get(1)).getAsNumber().intValue();
		if( truncPos < 0 ){
			throw new TemplateModelException("invalid length.");
		}
		try{
			targetEncoding = Charset.forName(args.get(2).toString());
		} catch (IllegalCharsetNameException e) {
			throw new TemplateModelException(e.getMessage());
		}
		byte[] src = text.getBytes(targetEncoding);
		// A limit beyond the encoded size, e.g. 10 for a 6-byte text, yields the whole text.
		if(truncPos > src.length){
			truncPos = src.length;
		}
		// Charset.forName resolves aliases such as utf8 to the canonical name "UTF-8", so this
		// comparison catches them.
		if(targetEncoding.name().equals("UTF-8")) {
			if(truncPos == 0 || truncPos == src.length)   {
				return new SimpleScalar(new String(src, 0, truncPos, targetEncoding) );
				
			} else if((src[truncPos-1] & 0x80) == 0) {
				return new SimpleScalar(new String(src, 0, truncPos, targetEncoding) );
				
			} else {
				// Walks back at most four bytes to find the lead byte of the character holding the
				// last kept byte.
				int startBytePos = truncPos - 1;
				int expectStartIndex = Math.max(truncPos - 4, 0);
				for(int i=startBytePos; i>=expectStartIndex; i--){
					int ch = src[i]&0xff;
					int topBit1Count = 0;
					// Counts the leading 1 bits: continuation bytes (10xxxxxx) give 1, and a lead
					// byte gives its character's length, e.g. 1110xxxx gives 3.
					for(int j=0; ((ch & (0x80 >> j)) > 0); j++){
						topBit1Count++;
					}
					if(topBit1Count <= 0){
						throw new TemplateModelException("Badly encoded bytes.");
					}else if(topBit1Count == 1){
						continue;
					}else if(topBit1Count <= 4){
						// If all of the lead byte's length lies before the cut, the character is
						// whole and kept; otherwise the cut moves before it. Example: a 3-byte
						// character starting at index 3 with truncPos 4 gives 4-3=1≠3, so bytes
						// 0..2 are returned.
						if( (truncPos-i) == topBit1Count ){
							return new SimpleScalar( new String(src, 0, truncPos, targetEncoding) );
						} else{
							return new SimpleScalar( new String(src, 0, i, targetEncoding)  );
						}
					}else{
						throw new TemplateModelException("Badly encoded bytes.");
					}
				}
				// Reaching here means only continuation bytes were seen. Four of them is an error,
				// while fewer (text that starts mid-character) returns "".
				int lostSize = truncPos - expectStartIndex;
				if( lostSize == 4 ){
					throw new TemplateModelException("Badly encoded bytes.");
				} else {
					return new SimpleScalar( "" );
				}
			}

		} else if(targetEncoding.name().equals("EUC-KR"))  {
			if(truncPos == 0 || truncPos == src.length)   {
				return new SimpleScalar(new String(src, 0, truncPos, targetEncoding) );
				
			} else if((src[truncPos-1] & 0x80) == 0) {
				return new SimpleScalar(new String(src, 0, truncPos, targetEncoding) );
			} else {
				// Both bytes of an EUC-KR double-byte character have the top bit set. An
				// odd-length run of high bytes ending at the cut means a pair is split, so one
				// byte is dropped. Example: 'a' followed by two double-byte characters (5 bytes)
				// with truncPos 4 gives a run of 3 high bytes, so 3 bytes are kept.
				boolean trunc = false;
				for( int i=truncPos-1; i >= 0; i--){
					int ch = src[i]&0xff;
					if( (ch&0x80) != 0x80 ) break;
					trunc = !trunc;
				}
				truncPos = trunc ? truncPos-1 : truncPos;
				return new SimpleScalar(new String(src, 0, Math.max(truncPos, 0), targetEncoding) );
			}
		} else {
			throw new TemplateModelException("Unsupported charset.");
		}
	}
}
