// Stand-in for the M1 platform's com.rentavo.m1.util.Base64Tool (not available): hands on to commons-codec Base64 and the JDK's URL-safe encoder.
package com.rentavo.m1.util;

import java.util.Base64;

public class Base64Tool {
	public static byte[] decodeBase64(String s) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(s);
	}

	public static byte[] decodeBase64(byte[] b) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(b);
	}

	public static byte[] encodeBase64(byte[] data, boolean isChunked, boolean urlSafe) {
		return org.apache.commons.codec.binary.Base64.encodeBase64(data, isChunked, urlSafe);
	}

	public static String encodeBase64UrlString(byte[] data, boolean withoutPadding) {
		Base64.Encoder enc = Base64.getUrlEncoder();
		return (withoutPadding ? enc.withoutPadding() : enc).encodeToString(data);
	}
}
