// Stand-in for the M1 platform's com.rentavo.m1.util.Crypto (not available): AES (JDK) of a value with a key from m1.properties (com.rentavo.m1.util.Crypto.key), result in Base64.
package com.rentavo.m1.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	SecretKeySpec key = null;

	public Crypto() {
	}

	/** AES-256 key = SHA-256 of the configured key text */
	public void init() {
		String k = new ClassProperties(Crypto.class.getName()).getProperty("key", null);
		if (k == null) throw new IllegalStateException("Crypto: no key set (" + Crypto.class.getName() + ".key)");
		try {
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(k.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encryptData(String plain) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
