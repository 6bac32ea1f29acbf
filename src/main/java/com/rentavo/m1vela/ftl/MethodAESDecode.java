package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;

// aesdecode(hex 암호문, 키 [, {transformation, iv}]) : aesencode 의 역
class MethodAESDecode implements TemplateMethodModelEx {

	// 두 자리 hex 가 한 바이트 (대소문자 무관, 홀수 길이/비hex 문자는 오류)
	static byte[] hexToByteArray(String hex) throws TemplateModelException {
		try {
			return HexFormat.of().parseHex(hex);
		} catch (IllegalArgumentException e) {
			throw new TemplateModelException("hex string: " + e.getMessage());
		}
	}

	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 2)
			throw new TemplateModelException("aesdecode method needs 2+ parameters(hex, key [, {transformation, iv}])");
		byte[] dec = MethodAESEncode.crypt("aesdecode", Cipher.DECRYPT_MODE, hexToByteArray(args.get(0).toString()), args);
		return new String(dec, StandardCharsets.UTF_8);
	}
}
