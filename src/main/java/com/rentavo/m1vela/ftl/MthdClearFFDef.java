/*
 * Empties ctx.defs in the shared RuntimeContext, the same definition set MthdLoadFFDef loads into,
 * ignoring any arguments and returning 0.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdClearFFDef implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	RuntimeContext ctx = null;
    MthdClearFFDef(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// -----------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {
		// The change affects every holder of this ctx, not just the current call.
		ctx.defs.clear();
		
		return new SimpleNumber(0);
	}

}
// -----------------------------------------------------------------------------
