/*
 * Template method that percent-decodes its first string argument with URLDecoder, using an
 * optional second string as the charset and UTF-8 otherwise, so "a+b%20c" becomes "a b c".
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

class MethodDecodeURI implements TemplateMethodModelEx {
	@Override 
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) { 
			throw new TemplateModelException("decodeURI method needs 1 paramerter( url [, charset]) ");
		}

		if (!(args.get(0) instanceof SimpleScalar)) {
			throw new TemplateModelException("First paramerter must String");
		}

		String charset = "UTF-8";
		if (args.size() > 1) {
			if (!(args.get(1) instanceof SimpleScalar)) {
				throw new TemplateModelException("Second paramerter must String");
			}
			charset = args.get(1).toString();
		}

		String url = args.get(0).toString();

		try { 
			url = URLDecoder.decode(url, charset);
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
		}
		return url;
	}
}
