package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.List;

// oneOf(value, c1, c2, ...) : value 가 후보중 하나와 같으면 true (SQL IN). 목록 인자는 펼쳐서 비교, null 은 null 과 같다.
class MethodOneOf implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MethodOneOf(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	static boolean same(Object v, Object c) {
		return v == null ? c == null : c != null && v.toString().equals(c.toString());
	}

	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 2)
			throw new TemplateModelException("oneOf method needs 2+ parameters(value, candidate, ...)");
		Object v = args.get(0);
		for (int i = 1; i < args.size(); i++) {
			Object c = args.get(i);
			if (c instanceof TemplateSequenceModel && !(c instanceof TemplateScalarModel)) {
				TemplateSequenceModel seq = (TemplateSequenceModel) c;
				for (int j = 0; j < seq.size(); j++)
					if (same(v, seq.get(j))) return Boolean.TRUE;
			} else if (same(v, c)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
