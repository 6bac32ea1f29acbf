/*
 * Template method that returns the first argument's text masked as a passport number by
 * MaskingUtil; with no argument it raises a template error.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.MaskingUtil;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodMaskPassport implements TemplateMethodModelEx {

	public Object exec(List params) throws TemplateModelException {
		if(params.size()< 1)throw new TemplateModelException("maskPassport method needs at least 1 paramerters(variable string) ");
		
		String value=params.get(0).toString();
		return MaskingUtil.getPassportMasking(value);
	}

}
