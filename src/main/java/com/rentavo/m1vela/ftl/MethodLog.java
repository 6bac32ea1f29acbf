/*
 * Template method that logs a message through the context logger at a level set at construction or
 * overridden per call, optionally prefixed with the FTL instruction stack. Values that are not
 * strings are rendered to text first. Every call that does not throw returns the number 0.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.StringWriter;
import java.util.List;

import org.apache.log4j.Level;

class MethodLog implements TemplateMethodModelEx {
	Level level=Level.INFO;
	RuntimeContext ctx=null;
	
	MethodLog(RuntimeContext c,String l){
		// Level.toLevel falls back to DEBUG for names it does not recognize.
		level=Level.toLevel(l);
		ctx=c;
	}
	public Object exec(List params) throws TemplateModelException {
		Object o=null;
		Level olevel=level;
		if(params.size()< 1)throw new TemplateModelException("log method needs  1+ paramerter(s)(Object msg [,level:debug,info,warn,error,fatal]) ");
		o=params.get(0);
		if(params.size()>1) {
			Object levelArg=params.get(1);
			if(levelArg instanceof TemplateScalarModel) {
				TemplateScalarModel tsm=(TemplateScalarModel)levelArg;
				olevel=Level.toLevel(((TemplateScalarModel)levelArg).getAsString());
			}else {
				olevel=Level.toLevel(levelArg.toString());
			}
		}
		//logger 레벨보다 높지 않으면
		if(!olevel.isGreaterOrEqual(level)) return new SimpleNumber(0);
		
		//FTL 스택 출력 처리
		boolean logFTLStack=RuntimeContext.getIn(ctx.getMapSession(), "logFTLStack", false);
		if(logFTLStack || !(o instanceof TemplateScalarModel)) {
			StringWriter sw=new StringWriter();
			if(logFTLStack) {
				try{
					sw.append(MethodInstructionStack.getTemplateInstructionStackFormat(ctx));
				}catch(Exception e) {
					throw new TemplateModelException(e.getMessage());
				}
			}
			if(o instanceof TemplateScalarModel){
				sw.append(o.toString());
			}else if(o instanceof ByteSequence){
				//ByteSequence TObject 일때 문자열 처리
				try {
					sw.append(((ByteSequence)o).getAsString());
				} catch (TemplateModelException e1) {
					e1.printStackTrace();
				}
			}else{
				// Any other value is rendered by the context's object printer.
				ctx.printFtlObject(sw, o);
			}
			
			ctx.log.log(olevel,sw.toString());
		}
		else {
			ctx.log.log(olevel,o.toString());
			return new SimpleNumber(0);
		}
		
		System.out.flush();
		return new SimpleNumber(0);
	}

}
