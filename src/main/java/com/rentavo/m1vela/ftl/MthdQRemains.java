/*
 * Template method that resolves the queue name in its first argument to an IPC channel number and
 * returns IPCFunctions.getCount for that channel as a template number.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCFunctions;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MthdQRemains implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MthdQRemains( RuntimeContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		int ch = IPCFunctions.channelByName(args.get(0).toString());
		long cnt = IPCFunctions.getCount(ch);
		return new SimpleNumber(cnt);
	}
}
