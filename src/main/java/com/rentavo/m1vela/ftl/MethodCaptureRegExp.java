/*
 * Template method capturereg(text, regex) returns the distinct matches of a regular expression,
 * each without its first character, in the order they first occur.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Data Capturing methods */
// capture parameter names
class MethodCaptureRegExp implements TemplateMethodModelEx {
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 2) {
			throw new TemplateModelException("capturereg needs 2 paramerter(String, pattern)");
		}

		String sql = args.get(0).toString();
		// Each "@@" is replaced by a fixed placeholder before matching, so matches are found in
		// the text with those pairs swapped out.
		sql = sql.replace("@@", "bd305ba0-9eda-4418-acdc-ae8b6cabffac");

		List<String> params = new ArrayList<String>();
		Matcher m = Pattern.compile(args.get(1).toString()).matcher(sql);

		String pnm = null;
		while (m.find()) {
			// substring(1) drops the first character of each match, so a match ":id" yields "id";
			// an empty match would throw StringIndexOutOfBoundsException.
			pnm = m.group().substring(1);
			String vnm = pnm;
			boolean isAddable = true;
			for (String paramItem : params) {
				// Duplicates are compared after trimming, but the untrimmed form seen first is the
				// one kept.
				if (paramItem.trim().equals(vnm.trim())) {
					isAddable = false;
					break;
				}
			}

			if (isAddable) {
				params.add(vnm);
			}
		}

		return params;
	}
}
