package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleDate;
import freemarker.template.TemplateDateModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// now() : 현재 일시, now(pattern) : 현재 일시를 pattern 으로 (today 는 컨텍스트 생성 시각에 고정)
class MethodNow implements TemplateMethodModelEx {
	@Override
	public Object exec(List args) throws TemplateModelException {
		Date d = new Date();
		if (args.size() > 0)
			return new SimpleDateFormat(args.get(0).toString()).format(d);
		return new SimpleDate(d, TemplateDateModel.DATETIME);
	}
}
