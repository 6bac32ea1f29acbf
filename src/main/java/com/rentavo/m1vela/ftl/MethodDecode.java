/*
 * Template method decode(value, test1, result1, ..., [default]) returns the result paired with the
 * first test whose text equals the value's text, or the default.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodDecode implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MethodDecode(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		Object defaultValue = null;

		// Fewer than three arguments gives null.
		if (args.size() < 3) {
			return defaultValue;
		}

		// An even count makes the last argument the default, and an odd count has none. Example:
		// decode(x, "a", 1, "b", 2, 0) has six arguments, so 0 is the default and the loop tests
		// indexes 1 and 3.
		if (args.size() % 2 == 0) {
			defaultValue = args.get(args.size() - 1);
		}

		Object tmv = args.get(0), tmTest, tmValue;
		for (int i = 1; i <= args.size() - 2; i += 2) {
			tmTest = args.get(i);
			tmValue = args.get(i + 1);

			// Two nulls count as equal, and a null on only one side never matches.
			if (tmv == null && tmTest == null) {
				return tmValue;
			}

			if (tmTest != null && tmv != null) {
				if (tmv.toString().equals(tmTest.toString())) {
					return tmValue;
				}
			}
		}

		return defaultValue;
	}
}
