package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// parseJsonValueX(json [, lib]) : toJsonString 의 역. lib 0 Jackson, 10 Jackson(제어문자 허용), 1 Gson, 2 DslJson, 3 json-simple
class MethodParseJsonValueX implements TemplateMethodModelEx {
	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1)
			throw new TemplateModelException("parseJsonValueX method needs 1+ parameters(json [, lib])");
		int lib = args.size() > 1 ? Integer.parseInt(args.get(1).toString()) : 0;
		return RuntimeMethods.json2obj(MethodParseJsonValue.text(args.get(0)), lib);
	}
}
