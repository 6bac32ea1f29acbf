package com.rentavo.m1vela.ftl;

import com.odinue.cipher.DESede_CBC_PKCS5_MD5;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.LinkedHashMap;
import java.util.List;

/* Encyption methods */
/**
 * Returns a map with:<br>
 * 1) data - encoded src<br>
 * 2) hash - hash value of the cipher
 */
class MethodCipher implements TemplateMethodModelEx {
	RuntimeContext ctx = null;

	MethodCipher(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * There is no argument count check, so fewer than three arguments throws
	 * IndexOutOfBoundsException.
	 */
	public Object exec(List args) throws TemplateModelException {
		// args(key1, key2, src)

		DESede_CBC_PKCS5_MD5 cipher = new DESede_CBC_PKCS5_MD5(args.get(0).toString(), args.get(1).toString());
		String encoded = cipher.encryptCBC(args.get(2).toString());
		// The hash is read from the same cipher instance after encryption has run.
		String hash = cipher.getHashValue();

		// LinkedHashMap keeps "data" ahead of "hash" when the map is iterated.
		LinkedHashMap m = new LinkedHashMap();
		m.put("data", encoded);
		m.put("hash", hash);

		return m;
	}
}
