// Stand-in for the M1 platform's com.rentavo.m1.util.Prompt (not available): prints a guide and reads one line from the console (an empty line at end of input).
package com.rentavo.m1.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Prompt {
	static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	public static String input(String guide) {
		System.out.print(guide);
		System.out.flush();
		try {
			return java.util.Objects.toString(in.readLine(), "");
		} catch (IOException e) {
			return "";
		}
	}
}
