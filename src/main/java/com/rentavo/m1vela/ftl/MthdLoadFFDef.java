/*
 * Loads a definition file into ctx.defs, the definition set shared with MthdClearFFDef, resolves
 * it, and fails the template call on a non-zero load code.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdLoadFFDef implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	RuntimeContext ctx = null;
    MthdLoadFFDef(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// -----------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {
		if (ls.size() != 1) {
			throw new TemplateModelException(
					"loadffdef method needs just 1 paramerter");
		}
		// A relative path is resolved against the JVM working directory.
		File fdef = new File(ls.get(0).toString());
		
		int r = ctx.defs.load(fdef.getAbsolutePath());
		// resolve runs even when load reports an error, before the code is checked.
		ctx.defs.resolve();
		
		if (r != 0) {
			throw new TemplateModelException(
					"loadffdef error("+r+")=["+fdef.getAbsolutePath()+"]");
		}

		// Reaching this point means r is 0.
		return new SimpleNumber(r);
	}

}
// -----------------------------------------------------------------------------
