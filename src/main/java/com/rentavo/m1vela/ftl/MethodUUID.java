/*
 * Exposes a template method that ignores its arguments and returns a new random version 4 UUID in
 * 36-character text form on each call.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.UUID;

/**
 * returns a random UUID string
 */
class MethodUUID implements TemplateMethodModelEx  {
    RuntimeContext ctx=null;
    
    MethodUUID(RuntimeContext ctx){
      this.ctx = ctx;
    }
    
	@SuppressWarnings("rawtypes")
	public Object exec(List args) throws TemplateModelException {
		return new SimpleScalar(UUID.randomUUID().toString());
	}
}
