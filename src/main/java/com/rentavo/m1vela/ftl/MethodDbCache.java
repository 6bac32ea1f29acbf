/*
 * Template method dbcache over the CachedProperties singleton: with no arguments it returns the
 * whole object, and with two or more it looks up the first argument's text, returning the second
 * argument if the key is absent.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.CachedProperties;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/* Vela - Custom Properties DB - M1 CachedProperties */

class MethodDbCache implements TemplateMethodModelEx {
	CachedProperties cprops = CachedProperties.getInstance();
	RuntimeContext ctx = null;

	MethodDbCache(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		Object o;
		if (args.size() == 0) { // M1-Bean Mode
			// The looked-up value is discarded before the whole cache object is returned.
			cprops.getProperty("refresh for me!");
			return cprops;
		} else if (args.size() < 2) {
			throw new TemplateModelException("dbcache method needs just 2 paramerters");
		} else {
			o = args.get(0);

			String s = cprops.getProperty(o.toString());
			if (s == null) {
				// A missing key returns the default exactly as passed, while a found value comes
				// back as a plain String.
				return args.get(1);
			} else {
				return s;
			}
		}
	}
}
