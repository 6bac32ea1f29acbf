/*
 * Reads a whole file into a ByteSequence. A relative path is resolved against the directory of the
 * template being processed, under the context's template_root. An optional size cap in kilobytes
 * comes from the system property m1.vela.text.max, and a file over the cap yields an error message
 * string instead of bytes. Other failures are logged and yield null rather than an exception.
 */
package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

class   MethodLoadBytes implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodLoadBytes(RuntimeContext ctx){  this.ctx = ctx;  }
	
	public Object exec(List args) throws TemplateModelException {
		if( args.size() < 1 ){
			throw new TemplateModelException("loadBytes method needs  1 paramerter( filepath [,hash] [,isString] ) ");
		}
		
		String file = args.get(0).toString();
		{
			File f = new File(file);
			if( !f.isAbsolute() ){
				String tnm =  Environment.getCurrentEnvironment().getTemplate().getName();
				String troot = (String)ctx.get("template_root");
				File tfile = new File(new File(troot) , tnm);
				// Example: root /t, current template sub/a.ftl and path x.bin give /t/sub/x.bin.
				file = tfile.getParent() + File.separator + file;
			}
		}
		
		try{
			File f = new File(file);
			String tmax = System.getProperty("m1.vela.text.max", "0");
			// "0", the default, disables the check; "4" allows files up to 4096 bytes.
			if( tmax.equals("0") == false && f.length() > Long.parseLong(tmax) * 1024 ) {
				return "Error System Property m1.vela.text.max=" + tmax + "K, file " + f.getAbsolutePath() + " is " + f.length();
			}
			FileInputStream fis = new FileInputStream(f);
			byte[] d = new byte[fis.available()];
			fis.read(d);
			fis.close();
			ByteSequence  bs = new ByteSequence(d, 0, d.length);
			return bs;
		}catch(Exception e){
			// Falls back to printing the stack trace when the context has no logger.
			if( ctx.log != null ){
				ctx.log.error("loadBytes " + file, e);
			}else{
				e.printStackTrace();
			}
			return null;
		}
	}

}
