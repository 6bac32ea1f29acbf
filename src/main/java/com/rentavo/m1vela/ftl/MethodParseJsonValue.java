package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

import org.json.simple.parser.ParseException;

// JSON 파싱: parseJsonValue(json 문자열 또는 bytes [, ordered])
class MethodParseJsonValue implements TemplateMethodModelEx {

	static String text(Object o) throws TemplateModelException {
		return (o instanceof TemplateScalarModel) ? ((TemplateScalarModel) o).getAsString() : String.valueOf(o);
	}

	static boolean isTrue(Object o) throws TemplateModelException {
		return (o instanceof TemplateBooleanModel) ? ((TemplateBooleanModel) o).getAsBoolean() : String.valueOf(o).equals("true");
	}

	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1)
			throw new TemplateModelException("parseJsonValue method needs 1+ parameters(json [, ordered])");
		boolean ordered = args.size() > 1 && isTrue(args.get(1));
		try {
			return RuntimeContext.parseJsonValue(text(args.get(0)), ordered);
		} catch (ParseException e) {
			throw new TemplateModelException("parseJsonValue: " + e);
		}
	}
}
