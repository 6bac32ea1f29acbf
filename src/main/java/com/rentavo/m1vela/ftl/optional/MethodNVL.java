/*
 * Returns the first argument unless it is null or an OptionalModel holding null; in those cases it
 * returns the second argument, or null when there is no second argument.
 */
package com.rentavo.m1vela.ftl.optional;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 널값에 대한 처리-내부호출 nvl(tparam,defaultvalue)
 */
public class MethodNVL implements TemplateMethodModelEx {

	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1)
			throw new TemplateModelException("nvl needs 1+ paramerter(object, default)");

		if (args.get(0) instanceof OptionalModel) {
			OptionalModel om = (OptionalModel) args.get(0);
			// With no default, the held value is returned as it is, even when it is null.
			return args.size() > 1 ? om.nvl(args.get(1)) : om.getObject();

		} else if (args.get(0) == null) {
			return args.size() > 1 ? args.get(1) : null;

		} else {
			return args.get(0);
		}
	}
}
