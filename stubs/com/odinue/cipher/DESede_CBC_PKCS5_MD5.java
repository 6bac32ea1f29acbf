// Stand-in for Odinue's com.odinue.cipher.DESede_CBC_PKCS5_MD5 (not available): JCE DESede/CBC/PKCS5Padding with
// the key = MD5(key1) as a two-key triple DES key (k1 k2 k1), IV = first 8 bytes of key2 (zero padded);
// encryptCBC gives Base64 of the cipher text, getHashValue the hex MD5 of that Base64 text.
package com.odinue.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESede_CBC_PKCS5_MD5 {
	String key1, key2, hash;

	public DESede_CBC_PKCS5_MD5(String key1, String key2) {
		this.key1 = key1;
		this.key2 = key2;
	}

	public String encryptCBC(String plain) {
		try {
			byte[] k = MessageDigest.getInstance("MD5").digest(key1.getBytes(StandardCharsets.UTF_8));
			byte[] k24 = Arrays.copyOf(k, 24);
			System.arraycopy(k, 0, k24, 16, 8);
			Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"),
					new IvParameterSpec(Arrays.copyOf(key2.getBytes(StandardCharsets.UTF_8), 8)));
			String data = Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
			StringBuilder h = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)))
				h.append(String.format("%02x", b));
			hash = h.toString();
			return data;
		} catch (Exception e) {
			throw new IllegalStateException("DESede encryption failed", e);
		}
	}

	public String getHashValue() {
		return hash;
	}
}
