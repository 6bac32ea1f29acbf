package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

// parseBy(text, 구분자 [, [이름들]]) : 구분자로 나눈 값 목록, 이름들이 있으면 이름->값 해쉬
class MethodParseBy implements TemplateMethodModelEx {
	boolean regex = false;

	@Override
	public Object exec(List args) throws TemplateModelException {
		String mname = regex ? "parseByEx" : "parseBy";
		if (args.size() < 2)
			throw new TemplateModelException(mname + " method needs 2+ parameters(text, " + (regex ? "regex" : "delimiter") + " [, names])");
		String delim = args.get(1).toString();
		String[] toks = args.get(0).toString().split(regex ? delim : Pattern.quote(delim), -1);
		if (args.size() < 3 || !(args.get(2) instanceof TemplateSequenceModel))
			return Arrays.asList(toks);
		TemplateSequenceModel names = (TemplateSequenceModel) args.get(2);
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < names.size(); i++)
			map.put(names.get(i).toString(), i < toks.length ? toks[i] : "");
		return map;
	}
}
