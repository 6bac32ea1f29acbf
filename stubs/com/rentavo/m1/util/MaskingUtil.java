// Stand-in for the M1 platform's com.rentavo.m1.util.MaskingUtil (not available): masks personal data with '*', keeping separators.
package com.rentavo.m1.util;

public class MaskingUtil {
	/** masks the digits numbered from..to-1 (0-based, counting digits only) */
	static String maskDigits(String s, int from, int to) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0, d = 0; i < sb.length(); i++) {
			if (Character.isDigit(sb.charAt(i))) {
				if (d >= from && d < to) sb.setCharAt(i, '*');
				d++;
			}
		}
		return sb.toString();
	}

	static int digits(String s) {
		return s == null ? 0 : s.replaceAll("\\D", "").length();
	}

	// 주민등록번호: 뒤 6자리
	public static String getIdMasking(String s) {
		return maskDigits(s, 7, 13);
	}

	// 카드번호: 7~12번째 자리
	public static String getCardNoMasking(String s) {
		return maskDigits(s, 6, 12);
	}

	// 계좌번호: 뒤 5자리
	public static String getAccountMasking(String s) {
		return maskDigits(s, digits(s) - 5, digits(s));
	}

	// 운전면허번호: 일련번호 6자리 (지역2 연도2 다음)
	public static String getDrivingMasking(String s) {
		return maskDigits(s, 4, 10);
	}

	// 여권번호: 뒤 4자리
	public static String getPassportMasking(String s) {
		if (s == null) return null;
		int k = Math.max(0, s.length() - 4);
		return s.substring(0, k) + "****".substring(0, s.length() - k);
	}

	// 전화번호: 가운데 자리 (국번 다음, 뒤 4자리 앞)
	public static String getPhoneMasking(String s) {
		if (s == null) return null;
		String[] g = s.split("-");
		if (g.length == 3) return g[0] + "-" + g[1].replaceAll(".", "*") + "-" + g[2];
		return maskDigits(s, 3, digits(s) - 4);
	}

	// 이메일: 아이디 앞 2자리 외
	public static String getEmailMasking(String s) {
		if (s == null) return null;
		int at = s.indexOf('@');
		if (at < 0) at = s.length();
		int k = Math.min(2, at);
		return s.substring(0, k) + s.substring(k, at).replaceAll(".", "*") + s.substring(at);
	}
}
