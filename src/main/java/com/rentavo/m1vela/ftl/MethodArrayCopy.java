/*
 * Template method arraycopy(source, srcPos, target, tgtPos, length) copies bytes into a
 * ByteSequence's base array with System.arraycopy and returns 0; the source may be a ByteSequence
 * or a string.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

/* Addon utility methods */
class MethodArrayCopy implements TemplateMethodModelEx {

	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 5) {
			throw new TemplateModelException("arraycopy method needs  5 paramerters(source,srcPos,target,tgtPos,length) ");
		}

		if ((args.get(2) instanceof ByteSequence) == false) {
			throw new TemplateModelException("arraycopy method (3rd paramerter must be ByteSequence object)");
		}

		// Positions and length are parsed from each argument's text, so numbers and numeric
		// strings both work; text that is not an integer throws NumberFormatException.
		int srcPos = Integer.parseInt(args.get(1).toString());
		ByteSequence tgt = (ByteSequence) args.get(2);
		int tgtPos = Integer.parseInt(args.get(3).toString());
		int length = Integer.parseInt(args.get(4).toString());

		if (args.get(0) instanceof ByteSequence) {
			ByteSequence src = (ByteSequence) args.get(0);

			// Both positions are relative to each sequence's start offset within its base array;
			// srcPos 2 on a sequence starting at 10 reads from base index 12.
			System.arraycopy(src.getBaseBytes(), srcPos + src.start(), tgt.getBaseBytes(), tgtPos + tgt.start(), length);
		} else if (args.get(0) instanceof TemplateScalarModel) {
			// A string source is encoded with the platform default charset and indexed from 0,
			// with no start offset.
			byte[] srcbs = ((TemplateScalarModel) args.get(0)).getAsString().getBytes();
			System.arraycopy(srcbs, srcPos, tgt.getBaseBytes(), tgtPos + tgt.start(), length);
		} else {
			throw new TemplateModelException("arraycopy method (1st paramerter must be ByteSequence|String object)");
		}

		return new SimpleNumber(0);
	}
}
