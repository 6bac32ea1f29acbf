/*
 * Shifts each byte of a string's default-charset encoding up by 1, and decodes by shifting a copy
 * down by 1; byte overflow wraps, so 0x7F becomes 0x80 and back.
 */
package com.rentavo.m1vela.test;

import java.util.Arrays;

public class BytesCrypto {
	public static BytesCrypto getInstance() {
		return new BytesCrypto();
	}

	public byte[] encrypt(String p) {
		byte[] bt = p.getBytes();
		for (int i = 0 ; i < bt.length ; i ++) {
			bt[i] = (byte) (bt[i] + 1);
		}
		return bt;
	}

	public String decrypt(byte[] enc) { // 원본 파라미터를 바꾸지 않도록 복사해서 처리

		byte[] dec = Arrays.copyOf(enc, enc.length);

		for (int i = 0 ; i < dec.length ; i ++) {
			dec[i] = (byte) (dec[i] - 1);
		}
		return new String(dec);
	}
}
