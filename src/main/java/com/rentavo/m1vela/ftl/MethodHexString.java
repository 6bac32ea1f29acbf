/*
 * Renders a span of bytes, from a ByteSequence or a wrapped byte[], as lowercase hexadecimal with
 * two digits per byte, optionally split into rows. The arguments are the bytes, then either an
 * options hash or a start and length pair. An options hash may also come fourth, after start and
 * length.
 */
package com.rentavo.m1vela.ftl;

import freemarker.ext.beans.ArrayModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class   MethodHexString implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodHexString(RuntimeContext ctx){  this.ctx = ctx;  }
	
	public Object exec(List args) throws TemplateModelException {
		if( args.size() < 1 || (args.get(0) instanceof ByteSequence == false && args.get(0) instanceof ArrayModel == false  ) ){
			throw new TemplateModelException("hexString method needs  1+ paramerters( bytes, [start,length], [options]  ) ");
		}
		
		ByteSequence  seq = null;
		if(args.get(0) instanceof ByteSequence) {
			seq = (ByteSequence) args.get(0);
		} else if(args.get(0) instanceof ArrayModel) {
			ArrayModel  arm = (ArrayModel) args.get(0);
			Object wrappedObject = arm.getWrappedObject();
			if(wrappedObject instanceof byte[]) {
				byte[] bytesObject = (byte[]) wrappedObject;
				seq = new ByteSequence(bytesObject, 0, bytesObject.length);
			}
		}
		
		if( seq == null ){
			throw new TemplateModelException("First parameter type must be ByteSequence or byte[]. ");
		}
		int s = 0;
		int z = seq.size();
		TemplateHashModel  options = null;
		// An options hash in second place means the whole sequence is rendered. Otherwise
		// arguments 2 and 3 are parsed as start and length, both relative to seq.start().
		if( args.size() >= 2 && args.get(1) instanceof TemplateHashModelEx ){
			options = (TemplateHashModel) args.get(1);
		} else if( args.size() >= 3 ){
			s = Integer.parseInt(args.get(1).toString());
			z = Integer.parseInt(args.get(2).toString()); 
			// For a 10-byte sequence, start 8 with length 2 passes, but length 3 fails because 11
			// > 10. A start equal to the size is rejected even with length 0.
			if( s < 0 || z < 0 || s >= seq.size() || (s+z) > seq.size() ){
				throw new TemplateModelException(String.format("check start(%d) or length(%d) value.", s, z));
			}
		}
		if( args.size() >= 4 && args.get(3) instanceof TemplateHashModelEx ){
			options = (TemplateHashModel) args.get(3);
		}

		try{
			byte[] ba = seq.getBaseBytes();
			// A zero length returns "" before any options are read.
			if(ba == null || ba.length == 0 || z == 0) {
				return new SimpleScalar("");
			}
			StringBuffer sb = new StringBuffer(z*2);
			int bytesPerRow = 0;
			if( options != null && options.get("bytesPerRow") != null ){
				bytesPerRow = Integer.parseInt( options.get("bytesPerRow").toString() );
				if( bytesPerRow < 0 ) bytesPerRow = 0;
			}

			for(int x=0;x<z;x++){
				// Prefixing "0" and keeping the last two characters pads single digits: byte 10
				// gives "a", then "0a"; byte 255 gives "0ff", then "ff".
				String hexNumber =  "0"+Integer.toHexString(0xff & ba[ seq.start() + x + s ]);
				// With bytesPerRow 4, a newline goes before bytes 4 and 8, so 10 bytes give rows
				// of 8, 8 and 4 hex characters.
				if( bytesPerRow > 0 &&  x > 0 && (x % bytesPerRow) == 0  ){
					sb.append("\n");
				}
				sb.append(hexNumber.substring(hexNumber.length()-2));
			} 
			return new SimpleScalar(sb.toString() );
		}catch(Exception e){
			throw new TemplateModelException(e);
		}
	}

}
