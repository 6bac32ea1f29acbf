/*
 * Exposes a template method that ignores its arguments and returns the current time in epoch
 * milliseconds as a SimpleNumber.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodSystime implements TemplateMethodModelEx{
	@SuppressWarnings("rawtypes")
	public Object exec(List args) throws TemplateModelException {
		return new SimpleNumber(System.currentTimeMillis());
	}
}
