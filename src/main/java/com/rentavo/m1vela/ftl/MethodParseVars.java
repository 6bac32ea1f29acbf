package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 변수 파싱: "$k1=v1|$k2=v2" 를 순서있는 해쉬로 (이스케이프 없는 parseVarsEx)
class MethodParseVars implements TemplateMethodModelEx {
	static final Pattern patKV = Pattern.compile("\\$(.*?)=(.*)");

	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1)
			throw new TemplateModelException("parseVars method needs 1 parameter(variable string)");
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String varExp : args.get(0).toString().split("\\|")) {
			Matcher m = patKV.matcher(varExp);
			if (m.find()) map.put(m.group(1), m.group(2));
		}
		return map;
	}
}
