/*
 * Template method that deletes the file or directory at the path given as its first argument. It
 * returns 0 on success, or -1 whenever File.delete reports failure, for example for a missing path
 * or a non-empty directory.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.util.List;

class MethodDeleteFile implements TemplateMethodModelEx {
	RuntimeContext ctx = null;
	MethodDeleteFile(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) {
			throw new TemplateModelException("deleteFile method needs  1 paramerter( file-path ) ");
		}

		File file = new File(args.get(0).toString());
		boolean deleted = file.delete();

		return new SimpleNumber(deleted?0:-1);
	} 
};
