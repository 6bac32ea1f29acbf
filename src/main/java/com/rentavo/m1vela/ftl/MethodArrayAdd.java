/*
 * Template method that appends a value to a FreeMarker SimpleSequence in place and returns the new
 * length as a number.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodArrayAdd implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MethodArrayAdd(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		// Exactly two arguments are required. The sequence is changed in place, so every holder of
		// it sees the new element; adding to a sequence of 3 items returns 4.
		if (args.size() != 2) {
			throw new TemplateModelException("arraryAdd method needs just 2 paramerters");
		}

		Object o = args.get(0);
		if (o instanceof SimpleSequence) {
			SimpleSequence h = (SimpleSequence) o;
			h.add(args.get(1));
			return new SimpleNumber(h.size());
		} else {
			throw new TemplateModelException("arraryAdd method ( 1st parameter must be a SimpleSequence )" + o);
		}
	}
}
