/*
 * Formats a millisecond timestamp, or the current time when no argument is given, as a 14-digit
 * yyyyMMddHHmmss string in the JVM default time zone.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MethodYmdhms implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	@Override
	public Object exec(List ls) throws TemplateModelException {
		long t = System.currentTimeMillis();
		if (ls.size() > 0) {
			// Text that is not a number throws NumberFormatException out of exec.
			t = Long.parseLong(ls.get(0).toString().trim());
		}
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat dfYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date(t);

		return dfYMDHMS.format(d);
	}
}
// -----------------------------------------------------------------------------
