/*
 * Template method that asks the ActiveShareService singleton whether a key is a duplicate and
 * returns its answer directly.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.as.ActiveShareService;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodAsDup implements TemplateMethodModelEx {
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) {
			throw new TemplateModelException("isASDup needs 1 paramerter(key)");
		}

		String key = args.get(0).toString();

		ActiveShareService acs = ActiveShareService.getInstance();

		// A missing instance or a set SERVICE_OFF flag is a template error, and the message shows
		// the m1.activeshare system property, which defaults to off.
		if (acs == null || ActiveShareService.SERVICE_OFF == true) {
			throw new TemplateModelException("There is no ActiveShareSerivce["
					+ System.getProperty("m1.activeshare", "off") + "]. Check config file or Use isDupKey(key) method instead of using isDupAS(ActiveShareName, key)  method.");
		}

		return acs.isDupKey(key);
	}
}
