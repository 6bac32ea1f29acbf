/*
 * Turns a template number into a one-character string by treating the number as a single byte
 * value.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdIntegerToString implements TemplateMethodModelEx {
	// --------------------------------------------------------
	RuntimeContext ctx = null;
	MthdIntegerToString(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// --------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {

		if (ls.size() <= 0) return null;

		// Only SimpleNumber is accepted; other number models throw ClassCastException.
		SimpleNumber code = (SimpleNumber) ls.get(0);
		
		// byteValue keeps the low 8 bits, so 321 becomes 65, and the byte is decoded with the
		// platform default charset, giving "A" when that charset is ASCII-compatible.
		return new String(new byte[] { code.getAsNumber().byteValue() });
	}
}
// -----------------------------------------------------------------------------
