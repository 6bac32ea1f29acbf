/*
 * Parses a yyyyMMddHHmmss string in the JVM default time zone into epoch milliseconds, the reverse
 * of MethodYmdhms, and returns the current time when called without arguments.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes"})
class MethodYmdhms2Millis implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	@Override
	public Object exec(List ls) throws TemplateModelException {
		long t = System.currentTimeMillis();
		if (ls.size() > 0) {
			SimpleDateFormat dfYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
				// of failing, while unparseable text is rethrown as a TemplateModelException.
				t = dfYMDHMS.parse(ls.get(0).toString().trim()).getTime();
			} catch (ParseException e) {
				throw new TemplateModelException(e);
			}
		}
		return new SimpleNumber(t);
	}

}
// -----------------------------------------------------------------------------
