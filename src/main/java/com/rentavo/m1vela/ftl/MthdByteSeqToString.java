/*
 * Renders the window of a ByteSequence passed from a template as comma-separated decimal numbers.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdByteSeqToString implements TemplateMethodModelEx {
	// --------------------------------------------------------
	RuntimeContext ctx = null;

	MthdByteSeqToString(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	// --------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {

		if (ls.size() <= 0)
			return null;

		// Any other argument type throws ClassCastException.
		ByteSequence bs = (ByteSequence) ls.get(0);

		StringBuilder sb = new StringBuilder();
		// Reads bs.length entries starting at bs.start, each followed by a comma, so entries 65
		// and 66 give "65,66," and an empty window gives an empty string.
		for (int i = 0; i < bs.length; i++) {
			sb.append(bs.seq[bs.start + i]).append(",");
		}

		return sb.toString();
	}
}
// -----------------------------------------------------------------------------
