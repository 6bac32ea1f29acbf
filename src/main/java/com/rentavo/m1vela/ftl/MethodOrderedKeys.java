package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 키 순서: orderedKeys(hash [, descending]) 정렬된 키 목록
class MethodOrderedKeys implements TemplateMethodModelEx {
	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1 || !(args.get(0) instanceof TemplateHashModelEx))
			throw new TemplateModelException("orderedKeys method needs 1+ parameters(hash [, descending])");
		List<String> keys = new ArrayList<String>();
		TemplateModelIterator itr = ((TemplateHashModelEx) args.get(0)).keys().iterator();
		while (itr.hasNext())
			keys.add(itr.next().toString());
		Collections.sort(keys);
		if (args.size() > 1 && MethodParseJsonValue.isTrue(args.get(1)))
			Collections.reverse(keys);
		return keys;
	}
}
