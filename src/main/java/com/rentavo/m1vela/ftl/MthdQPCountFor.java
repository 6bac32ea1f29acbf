/*
 * Returns the long value IPCFunctions.pcountFor computes from the second and third template
 * arguments, both parsed as integers.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCFunctions;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdQPCountFor implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	RuntimeContext ctx = null;
    MthdQPCountFor(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// -----------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {
		IPCFunctions.channelByName(ls.get(0).toString());
		// Three arguments are required; missing ones throw IndexOutOfBoundsException and text that
		// is not an integer throws NumberFormatException.
		int typeidx = Integer.parseInt(ls.get(1).toString());
		int itvl = Integer.parseInt(ls.get(2).toString());
		long r = IPCFunctions.pcountFor(typeidx , itvl);
				
		return new SimpleNumber(r);
	}

}
// -----------------------------------------------------------------------------
