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
		if (strbyte.length <= len) {
			return new SimpleScalar(str);
		}

		// count down the byte budget: one byte below U+0100, two otherwise
		char[] charArray = str.toCharArray();
		int checkLimit = len;
		for (int i = 0; i < charArray.length; i++) {
			if (charArray[i] < 256) {
				checkLimit -= 1;
			} else {
				checkLimit -= 2;
			}

			if (checkLimit <= 0) {
				break;
			}
		}

		byte[] newByte = new byte[len + (checkLimit)];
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
