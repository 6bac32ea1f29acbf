/*
 * Returns the JSON text that RuntimeMethods.obj2json builds for the first argument, or null when
 * called without arguments.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdJsonString implements TemplateMethodModelEx {
	// --------------------------------------------------------
	RuntimeContext ctx = null;

	MthdJsonString(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	// --------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {

		if (ls.size() <= 0) 	return null;

		Object v = ls.get(0);
		// The optional second argument is passed through as obj2json's second parameter and
		// defaults to 3; text that is not an integer throws NumberFormatException.
		int lib = ls.size() > 1 ? Integer.parseInt(ls.get(1).toString()) : 3;

		return RuntimeMethods.obj2json(v,lib);
	}
}
// -----------------------------------------------------------------------------
