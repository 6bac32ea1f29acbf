package com.rentavo.m1vela.ftl;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Map;

// Vela 기본 래퍼: Map 은 수정 가능한 VelaHashEx(SimpleHash), List 는 SimpleSequence, 그 외 자바 객체는 BeansWrapper 모델
public class VelaObjectWrapper extends DefaultObjectWrapper {

	public VelaObjectWrapper() {
		super(Configuration.VERSION_2_3_0);
	}

	@Override
	public TemplateModel wrap(Object obj) throws TemplateModelException {
		if (obj instanceof Map && !(obj instanceof TemplateModel)) {
			return new VelaHashEx((Map) obj, this);
		}
		return super.wrap(obj);
	}
}
