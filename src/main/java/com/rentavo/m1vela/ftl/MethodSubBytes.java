/*
 * Exposes a template method that slices a ByteSequence: the first argument must be a ByteSequence,
 * the second and third are parsed as int start and length, and subBytes gives the result.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodSubBytes implements TemplateMethodModelEx{
	@SuppressWarnings({ "rawtypes" })
	public Object exec(List args) throws TemplateModelException {
		if(args .size() < 3){
			throw new TemplateModelException("subbytes method needs 1 paramerter(bytesequence)" );
		}
		if(!(args.get(0) instanceof ByteSequence )){
			throw new TemplateModelException("subbytes method 1st paramerter must be a bytesequence" );
		}
		ByteSequence bs = (ByteSequence) args.get(0);
		int start = Integer.parseInt(args.get(1).toString());
		int length = Integer.parseInt(args.get(2).toString());
		
		return bs.subBytes(start,length);
	}
}
