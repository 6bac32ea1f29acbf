/*
 * Wraps its single argument, which may be null, in an assigned OptionalModel so that templates can
 * chain lookups on it.
 */
package com.rentavo.m1vela.ftl.optional;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 
 * 널값(null)에 대한 처리-내부호출 opt
 */
public class MethodOptional implements TemplateMethodModelEx {

	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1)
			throw new TemplateModelException("_opt,opt,$ needs 1 paramerter(object)");
		return new OptionalModel(args.get(0));
	}

}
