/*
 * Template method configTemplateDir(directory[, bracketSyntax]) passes a template directory and a
 * syntax flag to RuntimeContext.configTemplateDir and returns 0.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

class MethodConfigTemplateDir implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MethodConfigTemplateDir(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) {
			throw new TemplateModelException("configTemplateDir method needs  1+ paramerter(template-directory,[bracket syntax=false] ) ");
		}

		String tPath = args.get(0).toString();
		Object o;
		// The flag stays false unless a second argument is a FreeMarker boolean; other types, such
		// as the string "true", are ignored.
		boolean square = false;
		if (args.size() > 1) {
			o = args.get(1);
			if (o instanceof TemplateBooleanModel) {
				TemplateBooleanModel tbm = (TemplateBooleanModel) o;
				square = new Boolean(tbm.getAsBoolean());
			}
		}
		try {
			ctx.configTemplateDir(tPath, square);
		} catch (IOException e) {
			// An IOException is rethrown as a template error that carries only its message, not
			// the cause.
			throw new TemplateModelException("configTemplateDir method exeption ) " + e.getMessage());
		}

		return new SimpleNumber(0);
	}
}
