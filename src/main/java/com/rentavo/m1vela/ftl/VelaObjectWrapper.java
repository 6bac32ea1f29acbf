package com.rentavo.m1vela.ftl;

import freemarker.template.Configuration;
import freemarker.template.DefaultMapAdapter;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Map;

// Vela 기본 래퍼: Map 은 수정 가능한 VelaHashEx(SimpleHash), List 는 SimpleSequence, 그 외 자바 객체는 BeansWrapper 모델
// TObject 와 m1(RuntimeContext) 은 자바 쪽이 계속 고치므로 복사하지 않고 그대로 보인다(읽을 때마다 값을 새로 감싼다)
public class VelaObjectWrapper extends DefaultObjectWrapper {

	public VelaObjectWrapper() {
		super(Configuration.VERSION_2_3_0);
	}

	@Override
	public TemplateModel wrap(Object obj) throws TemplateModelException {
		if (obj instanceof TObject || obj instanceof RuntimeContext) {
			return DefaultMapAdapter.adapt((Map) obj, this);
		}
		if (obj instanceof Map && !(obj instanceof TemplateModel)) {
			return new VelaHashEx((Map) obj, this);
		}
		return super.wrap(obj);
	}
}
