/*
 * Template method addbytes(byteSequence, number) appends one byte to a ByteSequence and returns
 * the int that ByteSequence.addByte gives back.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodAddByte implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	public MethodAddByte(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		try {
			if (args.size() < 2) {
				throw new TemplateModelException("addbytes method needs  2 paramerters(bytesSequence,int)");
			}

			if ((args.get(0) instanceof ByteSequence) == false) {
				throw new TemplateModelException("addbytes method (1st paramerter must be ByteSequence object)");
			}

			ByteSequence bs = (ByteSequence) args.get(0);
			// The second argument must be a SimpleNumber, and the cast to byte keeps only its low
			// 8 bits: 300 becomes 44 and 255 becomes -1.
			SimpleNumber delim = (SimpleNumber) args.get(1);
			int addByte = bs.addByte((byte) (delim.getAsNumber().intValue()));

			return addByte;
		} catch (Exception e) {
			// Every failure, including the argument checks thrown above, is caught here, printed,
			// and returned to the template as an empty string instead of an error.
			e.printStackTrace();
			return "";
		}
	}
}
