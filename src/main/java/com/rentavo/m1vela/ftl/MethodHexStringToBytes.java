/*
 * Converts a hex string argument into a ByteSequence that covers every byte decoded by
 * MethodAESDecode.hexToByteArray.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

class   MethodHexStringToBytes implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodHexStringToBytes(RuntimeContext ctx){  this.ctx = ctx;  }
	
	public Object exec(List args) throws TemplateModelException {
		// Exactly one scalar argument is expected. Extra arguments are ignored.
		if( args.size() < 1 || (args.get(0) instanceof TemplateScalarModel) == false) {
			throw new TemplateModelException("hexStringToBytes method needs  1 paramerters( string  ) ");
		}
		
		String hex = null;
		if(args.get(0) instanceof TemplateScalarModel) {
			hex = args.get(0).toString();
		}
		
		if( hex == null ){
			throw new TemplateModelException("First parameter type must be String. ");
		}

		// How odd-length or non-hex input is handled depends entirely on hexToByteArray.
		byte[] bytes = MethodAESDecode.hexToByteArray(hex);
		ByteSequence bs = new ByteSequence(bytes, 0, bytes.length);
		
		return bs;
	}

}
