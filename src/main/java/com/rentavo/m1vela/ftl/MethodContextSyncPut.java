/*
 * Behaves like MethodContextPut but holds the store's monitor for each call, so calls through
 * these methods on one map run one at a time.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

class MethodContextSyncPut extends MethodContextPut {
	MethodContextSyncPut(Map store) {
		super(store);
	}

	@Override
	public Object exec(List args) throws TemplateModelException {
		Object o;
		synchronized (store) {
			o = super.exec(args);
		}
		return o;
	}
}
