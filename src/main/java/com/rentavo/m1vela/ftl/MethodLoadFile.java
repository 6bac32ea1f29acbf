/*
 * Reads a file, using the path exactly as given, into a buffer sized from File.length(). It wraps
 * the buffer in a ByteSequence whose length is the count returned by a single read call. Any
 * exception is logged through ctx.log, or printed when there is no logger, and null is returned.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

class   MethodLoadFile implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodLoadFile(RuntimeContext ctx){ this.ctx = ctx; }

	public Object exec(List args) throws TemplateModelException {

		if( args.size() < 1 ){
			throw new TemplateModelException("loadfile method needs  1 paramerter( filepath ) ");
		}
		
		String file = args.get(0).toString();
		
		try{
			File f = new File(file);
			int sz = (int)f.length();
			FileInputStream fis = new FileInputStream(f);
			byte[] d = new byte[ sz ];
			int r = fis.read(d);
			fis.close();
			ByteSequence  bs = new ByteSequence(d, 0, r);
			return  bs;
		}catch(Exception e){
			if( ctx.log != null ){
				ctx.log.error("loadfile " + file, e);
			}else{
				e.printStackTrace();
			}
			return null;
		}
	}

}
