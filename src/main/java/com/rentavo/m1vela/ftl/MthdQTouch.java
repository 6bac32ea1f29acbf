/*
 * Template method that opens a named IPC queue as a reader or a writer, touches it and closes it
 * again, returning 0 on success or the negative code from open.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.ipc.IPCWriter;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MthdQTouch implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MthdQTouch( RuntimeContext ctx){
		this.ctx = ctx;
	}

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		if (args.size() == 0)
			throw new TemplateModelException("qTouch method needs  1+ paramerter(qname,mode[r|w]) ");
		String qnm = args.get(0).toString();
		// Mode defaults to "r" when only the queue name is given; any value other than exactly "r"
		// takes the writer branch, so "w" and "x" behave alike.
		String mode = args.size() > 1 ? args.get(1).toString() : "r";
		if (mode.equals("r")) {
			IPCReader rdr = new IPCReader(qnm);
			int r = rdr.open(rdr.getTimeout());
			if (r < 0) return new SimpleNumber(r);
			rdr.touch();
			rdr.close();
			return new SimpleNumber(0);
		} else {
			IPCWriter wr = new IPCWriter(qnm);
			int r = wr.open(wr.getTimeout());
			if (r < 0) return new SimpleNumber(r);
			wr.touch();
			wr.close();
			return new SimpleNumber(0);
		}
	}

}
