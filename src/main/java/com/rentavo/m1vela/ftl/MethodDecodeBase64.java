/*
 * Template method that Base64-decodes a ByteSequence or a string and returns the decoded bytes as
 * a new ByteSequence covering its whole array.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.Base64Tool;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.Arrays;
import java.util.List;

class MethodDecodeBase64 implements TemplateMethodModelEx {
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) {
			throw new TemplateModelException("1st Must have ByteSequence or String");
		}
		byte[] bytesTarget;
		byte[] bytesSource = null;
		if (args.get(0) instanceof ByteSequence) {
			ByteSequence bs = (ByteSequence) args.get(0);
			// A sequence that covers only part of its base array is copied out first, so only its
			// own bytes are decoded; start 4 and size 8 copies base indexes 4 to 11.
			if (bs.start() != 0 || bs.size() != bs.getBaseBytes().length) {
				bytesSource = Arrays.copyOfRange(bs.getBaseBytes(), bs.start(), bs.start() + bs.size());
			} else {
				bytesSource = bs.getBaseBytes();
			}
		} else if (args.get(0) instanceof SimpleScalar) {
			// Strings are encoded with the platform default charset before decoding, and only
			// SimpleScalar is accepted, not other scalar models.
			bytesSource = args.get(0).toString().getBytes();
		} else {
			throw new TemplateModelException("1st Must have ByteSequence or String");
		}

		bytesTarget = Base64Tool.decodeBase64(bytesSource);

		return new ByteSequence(bytesTarget, 0, bytesTarget.length);
	}
}
