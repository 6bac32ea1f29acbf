/*
 * Resolves an IPC channel from the name in the first argument and returns IPCFunctions.gcount for
 * it as a template number.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCFunctions;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdQReadCount implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	RuntimeContext ctx = null;
    MthdQReadCount(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// -----------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {
		// A missing first argument throws IndexOutOfBoundsException.
		int ch = IPCFunctions.channelByName(ls.get(0).toString());
		long cnt = IPCFunctions.gcount(ch);
		
		return new SimpleNumber(cnt);
	}
}
// -----------------------------------------------------------------------------
