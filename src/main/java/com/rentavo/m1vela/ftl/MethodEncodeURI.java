/*
 * Template method that percent-encodes only the characters outside the URI reserved and unreserved
 * set, using an optional charset and UTF-8 by default, and leaves letters, digits and URI
 * punctuation as they are.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MethodEncodeURI implements TemplateMethodModelEx {
	@Override 
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 1) { 
			throw new TemplateModelException("encodeURI method needs 1 paramerter( url [, charset]) ");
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
			// runs of characters outside the reserved/unreserved URI set get percent-encoded
			Pattern pattern = Pattern.compile("([^A-Za-z0-9;,/?:@&=+$\\-_.!~*'()# ]+)");
	
			Matcher match = pattern.matcher(url);
			int count = 0;
			String matched = "";
			StringBuffer sb = new StringBuffer();
			while (match.find()) {
				matched = match.group();
				// Each run of disallowed characters goes through URLEncoder. Wrapping the result
				// in quoteReplacement stops appendReplacement from treating any $ or \ in it as a
				// group reference.
				match.appendReplacement(sb, Matcher.quoteReplacement(URLEncoder.encode(matched, charset)));
				count++;
			}
			match.appendTail(sb);
			url = sb.toString();
			// Spaces are in the allowed set, so they survive the loop and become %20 here. With
			// UTF-8, "a b/é" becomes "a%20b/%C3%A9".
			url = url.replaceAll(" ", "%20");
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
		}
		return url;
	}
}
