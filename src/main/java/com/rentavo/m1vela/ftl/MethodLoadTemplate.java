package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

/**
 * Loads the template at the path in the second argument through ctx.getTemplate and returns the
 * number 0. Two arguments are required, and an IOException becomes a TemplateModelException
 * carrying its message.
 */
class   MethodLoadTemplate implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodLoadTemplate(RuntimeContext ctx){ this.ctx = ctx; }

	public Object exec(List args) throws TemplateModelException {

		if( args.size() < 2 ){
			throw new TemplateModelException("loadTemplate method needs  2 paramerters(templateKey, template-path ) ");
		}
		
		args.get(0).toString();
		String tPath = args.get(1).toString();
		
		try{
			ctx.getTemplate(tPath);
		}catch(IOException e){
			throw new TemplateModelException("loadTemplate method exeption ) " + e.getMessage() );
		}
		
		return new SimpleNumber(0);
	}

}
