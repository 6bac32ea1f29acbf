/*
 * Template method addstring(byteSequence, value) appends the text of the second argument to a
 * ByteSequence and returns the int from ByteSequence.addString.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodAddString implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	public MethodAddString(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		try {
			if (args.size() < 2) {
				throw new TemplateModelException("addstring method needs  2paramerters(bytesSequence,string)");
			}

			if ((args.get(0) instanceof ByteSequence) == false) {
				throw new TemplateModelException("addstring method (1st paramerter must be ByteSequence object)");
			}

			ByteSequence bs = (ByteSequence) args.get(0);
			// Any argument type is accepted here, because only its toString is used.
			String str = args.get(1).toString();
			int addString = bs.addString(str);

			return addString;
		} catch (Exception e) {
			// Failures, including the checks above, are printed and returned as an empty string
			// instead of being raised.
			e.printStackTrace();
			return "";
		}
	}
}
