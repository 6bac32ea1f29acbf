/*
 * Template method that writes a slice of a ByteSequence into a named IPC queue through an
 * IPCWriter, returning the negative open or write code on failure and otherwise the code from
 * close.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCWriter;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MthdQWrite implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MthdQWrite( RuntimeContext ctx){
		this.ctx = ctx;
	}

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		if (args.size() < 2)
			throw new TemplateModelException("qwrite method needs  2~4 paramerters(qname,bytesequence[,start, length]) ");
		if( args.get( 1 ) instanceof ByteSequence == false)
			throw new TemplateModelException("qwrite method (2nd paramerter must be ByteSequence object)");
		String qnm = args.get(0).toString();
		ByteSequence bs = (ByteSequence)args.get(1);
		int r = 0;
		IPCWriter w = new IPCWriter(qnm);
		int closeRc;
		try {
			int openRc = w.open(w.getTimeout());
			if (openRc < 0) return new SimpleNumber(openRc);

			byte[] data = bs.getBaseBytes();
			int start =  (args.size() > 2)?Integer.parseInt(args.get( 2 ).toString()):0;
			// Offsets are relative to the sequence's own start: with start 2 and bs.size() 10, len
			// defaults to 8 and the write begins at bs.start()+2 in the backing array.
			int len = (args.size() > 3)?Integer.parseInt(args.get( 3 ).toString()):bs.size()-start;
			int writeRc = w.write(data,bs.start()+start, len, w.getTimeout());

			if (writeRc < 0 ) return new SimpleNumber(writeRc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TemplateModelException("qwrite method failed", e);
		} finally {
			// Close runs on every path, including the early failure returns, whose own code is
			// then returned instead of this one.
			closeRc = w.close();
		}
		System.out.println("Closed "+closeRc);
		return new SimpleNumber(closeRc);
	}

}
