/*
 * Looks up an IPC channel by name and returns the isAlive status code for it, with the second
 * argument parsed as an integer and passed as isAlive's third parameter.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCFunctions;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdQIsWriterAliveFor implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	RuntimeContext ctx = null;
    MthdQIsWriterAliveFor(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// -----------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {
		int ch = IPCFunctions.channelByName(ls.get(0).toString());
		// Matches MthdQIsReaderAliveFor except that it passes 1 instead of 0 as the second isAlive
		// parameter.
		int r = IPCFunctions.isAlive(ch, 1, Integer.parseInt(ls.get(1).toString()));
				
		return new SimpleNumber(r);
	}

}
// -----------------------------------------------------------------------------
