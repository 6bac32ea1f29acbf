/*
 * Template method that parses the file at the first argument's path into a DOM node model; a read
 * or parse failure prints the stack trace and returns an empty hash instead.
 */
package com.rentavo.m1vela.ftl;

import freemarker.ext.dom.NodeModel;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.util.List;

class MethodLoadXML implements TemplateMethodModelEx {
	
	RuntimeContext ctx=null;
	MethodLoadXML(RuntimeContext c){
		ctx=c;
	}
	
	public Object exec(List params) throws TemplateModelException {
		if(params.size()< 1)throw new TemplateModelException("loadXML method needs  1+ paramerters( path  ) ");
		
		try {
			Object o=NodeModel.parse(new File(params.get(0).toString()));
			
			return o;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new SimpleHash();
	}

}
