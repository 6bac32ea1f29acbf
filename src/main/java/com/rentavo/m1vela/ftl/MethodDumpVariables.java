package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

// dumpVars() : 현재 템플릿 변수들을 템플릿 출력에 덤프 (-Dm1.runtime.dump=true 일 때)
class MethodDumpVariables implements TemplateMethodModelEx {
	@Override
	public Object exec(List args) throws TemplateModelException {
		try {
			return new SimpleNumber(RuntimeContext.dumpVariables(null, null));
		} catch (IOException e) {
			throw new TemplateModelException(e);
		}
	}
}
