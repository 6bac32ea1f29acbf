/*
 * Reads one marked record from a named IPC queue into a ByteSequence buffer for a FreeMarker
 * template. It opens an IPCReader, marks and copies the record, commits it, then closes; early
 * exits return the non-positive status and let finally close.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCReader;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdQRead implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	RuntimeContext ctx = null;
    MthdQRead(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// -----------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {
		// Only the argument count and the second argument's type are checked here; a bad third or
		// fourth argument fails parsing and becomes a TemplateModelException.
		if (ls.size() < 2 ) {
			throw new TemplateModelException(
					"qread method needs  2~4 paramerters(qname,bytesequence[,start, length]) ");
		}
		if (!(ls.get(1) instanceof ByteSequence)) {
			throw new TemplateModelException(
					"qread method (2nd paramerter must be ByteSequence object)");
		}
		
		String qnm = ls.get(0).toString();
		ByteSequence bs = (ByteSequence)ls.get(1);
		int r = 0;

		IPCReader rdr = new IPCReader(qnm);
		try {
			r = rdr.open(rdr.getTimeout());
			if (r < 0) {
				return new SimpleNumber(r);
			}
			
			bs.getBaseBytes();
			int start = ls.size() > 2 ? Integer.parseInt(ls.get(2).toString()) : 0; 
			// With no length, the copy runs from start to the end; size 100 and start 10 gives 90.
			int len = ls.size() > 3 ? Integer.parseInt(ls.get(3).toString()) : bs.size() - start;
			int cnt = rdr.readMark(1, rdr.getTimeout());
			if (cnt <= 0)  return new SimpleNumber(cnt);
			
			cnt = rdr.readMarkedCount();
			if (cnt <= 0) return new SimpleNumber(cnt);
			
			// The offset is relative to the sequence's own start in its backing array.
			cnt = rdr.readMarked(0, bs.getBaseBytes(), bs.start()+start, len);
			if (cnt <= 0) return new SimpleNumber(cnt);

			rdr.readCommit(1);
			// Nulling the reader keeps finally from closing it twice.
			rdr.close(); rdr = null; r = cnt;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new TemplateModelException("qread method failed", ex);
		}finally {
			if (rdr != null) r = rdr.close();
		}


		return new SimpleNumber(r);
	}

}
// -----------------------------------------------------------------------------
