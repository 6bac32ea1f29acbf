/*
 * Converts a template value to JSON text with RuntimeMethods.obj2json and returns its encoded
 * bytes wrapped in a ByteSequence that spans the whole array.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MthdJsonBytes implements TemplateMethodModelEx {
	// --------------------------------------------------------
	RuntimeContext ctx = null;

	MthdJsonBytes(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	// --------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {

		if (ls.size() <= 0)
			return null;

		// Without a second argument the platform default charset is used; a second argument names
		// the encoding instead.
		String encoding = Charset.defaultCharset().name();

		if (ls.size() > 1) {
			encoding = ls.get(1).toString(); // UTF-8 ..등등

		}

		Object v = ls.get(0);

		try {
			// Selector 3 is the same default MthdJsonString uses when no second argument is given.
			String json = RuntimeMethods.obj2json(v, 3);
			if (json == null) {
				return null;
			}
			byte[] jbytes = json.getBytes(encoding);
			ByteSequence jbs = new ByteSequence(jbytes, 0, jbytes.length);

			return jbs;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
	}
}
// -----------------------------------------------------------------------------
