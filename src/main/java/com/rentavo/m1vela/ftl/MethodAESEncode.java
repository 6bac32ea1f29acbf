package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// aesencode(평문, 키 [, {transformation, iv}]) : AES 암호문을 소문자 hex 로. 키(16/24/32바이트)와 iv 는 UTF-8 텍스트, 기본 AES/ECB/PKCS5Padding
class MethodAESEncode implements TemplateMethodModelEx {

	static byte[] crypt(String mname, int mode, byte[] data, List args) throws TemplateModelException {
		Object opts = args.size() > 2 ? args.get(2) : null;
		String iv = RuntimeContext.getIn(opts, "iv", (String) null);
		try {
			Cipher c = Cipher.getInstance(RuntimeContext.getIn(opts, "transformation", "AES/ECB/PKCS5Padding"));
			SecretKeySpec key = new SecretKeySpec(args.get(1).toString().getBytes(StandardCharsets.UTF_8), "AES");
			if (iv == null)
				c.init(mode, key);
			else
				c.init(mode, key, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new TemplateModelException(mname + ": " + e, e);
		}
	}

	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 2)
			throw new TemplateModelException("aesencode method needs 2+ parameters(text, key [, {transformation, iv}])");
		byte[] enc = crypt("aesencode", Cipher.ENCRYPT_MODE, args.get(0).toString().getBytes(StandardCharsets.UTF_8), args);
		return HexFormat.of().formatHex(enc);
	}
}
