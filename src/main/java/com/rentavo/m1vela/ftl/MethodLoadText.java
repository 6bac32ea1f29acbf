/*
 * Serves a template method that substitutes ${name} placeholders, either in a string it is given
 * or in the contents of a text file it reads. exec picks the mode from the third argument. For
 * files, it resolves relative paths against the calling template's directory, applies an optional
 * size cap and decodes with an optional charset. It then passes the text to replaceVars, which
 * looks each name up in the hash, then in system properties, then in environment variables.
 */
package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MethodLoadText implements TemplateMethodModelEx {
	/**
	 * Matches one ${...} placeholder whose body holds no '}' or '$', so ${a${b}} only matches the
	 * inner ${b}.
	 */
	Pattern patVar=java.util.regex.Pattern.compile("\\$\\{[^\\}\\$]+\\}");
	RuntimeContext ctx=null;
	MethodLoadText(RuntimeContext c){
		ctx=c;
	}
	public String replaceVars(String value, TemplateHashModelEx hash)throws TemplateModelException {
		
		// With no hash nothing is substituted, so a file loaded without a hash argument comes back
		// exactly as read.
		if(hash==null || value.indexOf("$")<0) return value;
		value=value.trim();
		Matcher m=null;
		String varName;
		// Each pass rescans from the start, and replace swaps every copy of that placeholder at
		// once; e.g. "Hi ${ user }" with user=Kim gives "Hi Kim", and an unknown name becomes "".
		while((m=patVar.matcher(value)).find()) {
			String sKey=value.substring(m.start(), m.end());
			varName=sKey.substring(2,sKey.length()-1).trim();
			Object oValue=null;
			if(hash!=null) oValue=hash.get(varName);
			if(oValue==null) {
				oValue=System.getProperty(varName);
				if(oValue==null) {
					oValue=System.getenv(varName);
				}
			}
			String sValue=oValue==null?"":oValue.toString();
			value=value.replace(sKey, sValue);
			
		}
		
		
		return value;
	}
	public Object exec(List params) throws TemplateModelException {
		if(params.size()< 1)throw new TemplateModelException("loadtext method needs  1 paramerter( filepath [,hash] [,isString] ) ");
		// A third argument printing as "true" means the first argument is the text itself and the
		// second must be a hash.
		if(params.size()>=3 && params.get(2).toString().equals("true")) {
			//문자열 변수 치환
			return replaceVars(params.get(0).toString(),(TemplateHashModelEx) params.get(1));
		}else {
			String file=params.get(0).toString();
			//상대 경로이면 offset 처리
			if(!(new File(file).isAbsolute())) {
				// The relative path is joined to the parent directory of the current template's
				// file under template_root.
				String tnm=Environment.getCurrentEnvironment().getTemplate().getName();
				String troot=(String)ctx.get("template_root");
				File tfile=new File(new File(troot),tnm);
				file=tfile.getParent()+File.separator+file;
			}
			try {
				File f=new File(file);
				// The cap is in kilobytes: "512" rejects files over 524288 bytes, and "0", the
				// default, turns the check off.
				String tmax=System.getProperty("m1.vela.text.max","0");
				if(!tmax.equals("0") && 
				   f.length()>Long.parseLong(tmax)*1024){
					return "Error System Property m1.vela.text.max="+tmax+"K, file "+f.getAbsolutePath()+" is "+f.length();
				}else{	
					FileInputStream fis=new FileInputStream(f);
					byte []d=new byte[fis.available()];
					fis.read(d);
					fis.close();
					
					String fstr="";
					// The charset comes from a non-empty scalar second argument, else a non-empty
					// scalar third argument, else the platform default.
					if(params.size()>=2 && 
					   params.get(1) instanceof TemplateScalarModel
					   && !params.get(1).toString().equals("")){
						
						String specifiedEncoding=params.get(1).toString();
						fstr = new String(d,0, d.length, specifiedEncoding);
					}else if(params.size()>=3 && 
							 params.get(2) instanceof TemplateScalarModel
							 && !params.get(2).toString().equals("")){
						
						String specifiedEncoding=params.get(2).toString();
						fstr = new String(d,0, d.length, specifiedEncoding);
					}else{
						//apply DEFAULT CHARSET
						fstr = new String(d);
					}
					//변수 치환처리
					if(params.size()>=2 && params.get(1) instanceof TemplateHashModelEx){
						return replaceVars(fstr,(TemplateHashModelEx) params.get(1));
					}else{
						return replaceVars(fstr,null);
					}
				}
			}catch(Exception e) {
				// Any failure is logged, and the method then returns null.
				if(ctx.log!=null)ctx.log.error("loadtext "+file,e);
				else e.printStackTrace();
			}
		}
		
		return null;
	}

}
