/*
 * Template method that Base64-encodes a ByteSequence argument and returns the encoded bytes as a
 * new ByteSequence. Optional Boolean flags for chunked and URL-safe output are passed straight to
 * Base64Tool.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.Base64Tool;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.Arrays;
import java.util.List;

class MethodEncodeBase64 implements TemplateMethodModelEx {
	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) {
			throw new TemplateModelException("1st Must have ByteSequence");
		}

		byte[] bytesSource = null;
		boolean isChunked = false;
		boolean urlSafe = false;

		if (args.get(0) instanceof ByteSequence) {
			ByteSequence bs = (ByteSequence)args.get(0);

			// Only the window from start to start+size is encoded. When it covers the whole base
			// array, that array is passed directly; otherwise the slice is copied, so start 2 with
			// size 3 copies indices 2 to 4.
			if (bs.start() != 0 || bs.size() != bs.getBaseBytes().length) {
				bytesSource = Arrays.copyOfRange(bs.getBaseBytes(), bs.start(), bs.start()+bs.size());
			} else {
				bytesSource = bs.getBaseBytes();
			}

			if (args.size() >= 2) {
				if ( !(args.get(1) instanceof TemplateBooleanModel )) {
					throw new TemplateModelException("2nd parameter(isChunked) must be a Boolean type.");
				}
				TemplateBooleanModel tbm = (TemplateBooleanModel)args.get(1);
				isChunked = tbm.getAsBoolean();
			}

			if (args.size() >= 3) {
				if ( !(args.get(2) instanceof TemplateBooleanModel )) {
					throw new TemplateModelException("3rd parameter(urlSafe) must be a Boolean type.");
				}
				TemplateBooleanModel tbm = (TemplateBooleanModel)args.get(2);
				urlSafe = tbm.getAsBoolean();
			}

			byte[] base64Bytes = Base64Tool.encodeBase64(bytesSource, isChunked, urlSafe);
			return new ByteSequence(base64Bytes, 0, base64Bytes.length);
		}

		// Reached only when the first argument is not a ByteSequence.
		throw new TemplateModelException("1st parameter(data) must be a ByteSequence type.");
	}
}
