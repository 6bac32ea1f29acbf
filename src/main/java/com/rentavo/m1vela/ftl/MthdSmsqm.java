/*
 * Template method returning live statistics: a LiveStat snapshot when the first argument is
 * "livestat", otherwise the fixed LiveStat.getString call; an IOException is printed and yields an
 * empty string.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.LiveStat;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

class MthdSmsqm implements TemplateMethodModelEx {
	RuntimeContext ctx = null;
	MthdSmsqm( RuntimeContext ctx) {
		this.ctx = ctx;
	}
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws
	                                               TemplateModelException {
		try {
			if (args.size() > 0 && args.get(0).toString().equals("livestat"))
				return LiveStat.global().snapshot();
			return LiveStat.getString(0, 11023, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
