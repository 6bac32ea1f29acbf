/*
 * Returns the simple class name of the first argument, or "null" for a null argument.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodTypeOf implements TemplateMethodModelEx  {
	@SuppressWarnings("rawtypes")
	public Object exec(List args) throws TemplateModelException {
		if(args .size() < 1){
			throw new TemplateModelException("typeOf method needs  1 paramerters(object) " );
		}
		Object obj = args.get(0);
		if(obj == null){
			return new SimpleScalar("null");
		}else{
			// Arguments arrive as FreeMarker models, so this is the model's class name, not that
			// of any wrapped Java object.
			return new SimpleScalar(obj.getClass().getSimpleName());
		}
	}
}
