/*
 * Template method that encrypts the text form of its first argument with Crypto and returns
 * encryptData's result unchanged.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.Crypto;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodEncrypt implements TemplateMethodModelEx {
	private RuntimeContext context;

	/**
	 * Created and initialised on the first exec call, then shared by every instance of this class.
	 */
	private static Crypto crypto = null;

	public MethodEncrypt(RuntimeContext context) {
		this.context = context;
	}

	@Override 
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) {
			throw new TemplateModelException("encrypt method needs at least 1 paramerters(variable string) ");
		}
		String value = args.get(0).toString();
		if (crypto == null) {
			crypto = new Crypto();
			crypto.init();
		}

		return crypto.encryptData(value);
	}
}
