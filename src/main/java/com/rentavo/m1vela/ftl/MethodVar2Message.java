/*
 * Fills placeholders in a message template. When the second argument is a template hash, each key
 * wrapped in the start and end tags is replaced by the key's value; the tags default to "${" and
 * "}". Otherwise both strings go to VarConverter.var2message. A null result becomes an empty
 * string, so any leftover tag makes the call render as "".
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.frwx.xconn.target.VarConverter;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.List;

class MethodVar2Message implements TemplateMethodModelEx  {
    RuntimeContext ctx=null;
    
    MethodVar2Message(RuntimeContext ctx){
      this.ctx = ctx;
    }
    
	@SuppressWarnings("rawtypes")
	public Object exec(List args) throws TemplateModelException {
		if(args .size() < 2){
			throw new TemplateModelException("var2message method needs  2+ paramerters(template string,Hash|var string [,tagStart string, tagEnd string]) " );
		}
		// A null template or null variables also give an empty string instead of an error.
		if(args.get(0) == null){
			return "";
		}
		if(args.get(1) == null){
			return "";
		}
		String tagStart = "${";
		String tagEnd = "}";  
		if(args.size()>2){
			tagStart =  args.get(2).toString() ;
		}
		if(args.size()>3){
			tagEnd =  args.get(3).toString() ;
		}
		
		if(args.get(1) instanceof TemplateHashModelEx){
			StringBuffer sb = var2message(args.get(0).toString() ,(TemplateHashModelEx)args.get(1) , tagStart, tagEnd );
			return  ( sb==null ? "" : sb.toString() );
		}else{
			StringBuffer sb = VarConverter.var2message(args.get(0).toString() , args.get(1).toString() );
			return  ( sb == null ? "" : sb.toString() );
		}
	}
	
	public StringBuffer var2message(String template,TemplateHashModelEx hash) throws TemplateModelException {
		return var2message(template,hash,"${","}");
	}
	
	/**
	 * Returns the filled buffer, or null if any start tag remains after replacement. Leftover tags
	 * are logged through ctx.log when it is set, otherwise printed.
	 */
	public StringBuffer var2message(String template,TemplateHashModelEx hash, String tagStart, String tagEnd) throws TemplateModelException {
		StringBuffer retBuf = new StringBuffer(template); 
		if(retBuf == null) return null;
		
		TemplateCollectionModel cols = hash.keys();
		TemplateModelIterator itr =  cols.iterator();
		while(itr.hasNext() ){
			// The key loop stops early once no start tag remains, since no further key could
			// match.
			if(retBuf.indexOf(tagStart)==-1){
				break;
			}			
			String Key = itr.next().toString();
			String newKey = tagStart+Key+tagEnd;		//e.g. ${varname}
			String Value = hash.get(Key).toString();
			int sbIdx = 0,sbCnt = 0,pos=0; 
			// Searching resumes after the inserted value, so a value containing its own
			// placeholder is not expanded again. Each key is replaced at most 8192 times. Example:
			// "${a}-${a}" with a=1 becomes "1-${a}", then "1-1".
			for(int i=0;( sbIdx = retBuf.indexOf(newKey,pos) ) != -1 && i < 8192 ;i++) { 
				retBuf.replace(sbIdx, sbIdx+newKey.length(), Value); 
				pos = (sbIdx+Value.length()); 
				sbCnt++; 
			}   
		}

		if(retBuf.indexOf(tagStart)!=-1){
			try{
				int pos = 0 ,endPos = 0 , sbIdx = 0;
				String display = null;
				while ( (sbIdx = retBuf.indexOf(tagStart,pos))!=-1) {
					endPos = retBuf.indexOf(tagEnd, sbIdx);
					display = "";
					if(endPos==-1){
						// An unclosed tag is shown as at most five characters from its start; for
						// example, "${name" with no end tag is shown as "${nam".
						if(retBuf.length() < sbIdx + 5){  
							endPos = retBuf.length();
						}else{
							endPos = sbIdx+5;
						}
						display = retBuf.substring(sbIdx,endPos);  
						pos = endPos;
					}else{
						display = retBuf.substring(sbIdx,endPos+1); 
						pos = endPos;
					}
					if(ctx.log != null){
						ctx.log.info("미치환 변수: "+display);
					}else{
						System.out.println("미치환 변수: "+display);						
					}
				}
			}catch(Exception e){
				if(ctx.log != null){
					ctx.log.error("미치환 변수 추출 중 에러 ");
				}else{
					System.out.println("미치환 변수추줄 중 에러 ");
				}
				e.printStackTrace();
			}
		}
		
		if(retBuf.indexOf(tagStart)!=-1){ return null; }
		return retBuf;
	}
	
}
