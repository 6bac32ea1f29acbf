package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// 프로세스 시퀀스: M1 의 com.rentavo.m1.util.ProcessSequence.nextSequence() 를 리플렉션으로 부른다 (클래스가 있을 때만 등록됨)
class MethodNextProcessSequence implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MethodNextProcessSequence(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public Object exec(List args) throws TemplateModelException {
		try {
			return Class.forName("com.rentavo.m1.util.ProcessSequence").getMethod("nextSequence").invoke(null);
		} catch (Exception e) {
			throw new TemplateModelException("nextProcessSequence: " + e, e);
		}
	}
}
