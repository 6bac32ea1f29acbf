/*
 * Template method byteLenString(string, length) shortens a string so its platform-default encoding
 * fits in the given number of bytes without splitting a character.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodByteLenString implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MethodByteLenString(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 2) {
			throw new TemplateModelException("byteLenString method needs 2 paramerters( string, length)");
		}

		String str = args.get(0).toString();
		int len = Integer.parseInt(args.get(1).toString());
		byte[] strbyte = null;

		strbyte = str.getBytes();
		// Strings that already fit are returned unchanged.
		if (strbyte.length <= len) {
			return new SimpleScalar(str);
		}

		// count down the byte budget using the encoded size of each whole character
		int checkLimit = len;
		int pos = 0;
		while (pos < str.length()) {
			int next = str.offsetByCodePoints(pos, 1);
			int charBytes = str.substring(pos, next).getBytes().length;
			// The loop stops at the first character that would exceed the remaining budget.
			// Example: with 3-byte characters and len 7, two characters fit and checkLimit ends at
			// 1.
			if (charBytes > checkLimit) {
				break;
			}
			checkLimit -= charBytes;
			pos = next;
		}

		// len minus the unused budget is the byte count of the characters kept, and that many
		// bytes are copied from the start of the full encoding; in the example above, 7 - 1 = 6.
		byte[] newByte = new byte[len - checkLimit];
		for (int i = 0; i < newByte.length; i++) {
			newByte[i] = strbyte[i];
		}
		try {
			String stri = new String(newByte);
			return new SimpleScalar(stri);
		} catch (Exception e) {
			throw new TemplateModelException(e);
		}
	}
}
