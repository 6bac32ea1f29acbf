/*
 * Template method over a Map supplied by the caller: with one argument it returns the value stored
 * under that argument's text, and with two it stores a value and returns the map's new size.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

/* "Option" - Context put Methods */
class MethodContextPut implements TemplateMethodModelEx {
	/**
	 * The map is shared with whoever built this method, so writes made here are visible to them.
	 */
	Map store = null;

	MethodContextPut(Map store) {
		this.store = store;
	}

	public Object exec(List args) throws TemplateModelException {
		Object o;
		if (args.size() == 1) {
			return store.get(args.get(0).toString());
		} else if (args.size() == 2) {
			o = args.get(1);
			if (o instanceof TemplateBooleanModel) {
				TemplateBooleanModel tbm = (TemplateBooleanModel) o;
				// FreeMarker booleans are stored as java.lang.Boolean, and other values as the
				// template models passed in. Example: put("a", 1) on an empty map returns 1, and a
				// later put("a", 2) still returns 1.
				store.put(args.get(0).toString(), new Boolean(tbm.getAsBoolean()));
			} else {
				store.put(args.get(0).toString(), o);
			}
			return new SimpleNumber(store.size());
		} else {
			throw new TemplateModelException("put method needs just 1 or 2 paramerters");
		}

	}
}
