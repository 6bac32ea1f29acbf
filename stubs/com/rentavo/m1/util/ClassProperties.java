// Stand-in for the M1 platform's com.rentavo.m1.util.ClassProperties (not available): settings from $M1_HOME/config/m1.properties, read as <className>[<configTag>].<key>, then <className>.<key>;
// a file naming "com.rentavo.m1.util.ClassProperties.redefiner=<Redefiner class> <param>" is handed to that Redefiner when read.
package com.rentavo.m1.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.helpers.LogLog;

public class ClassProperties {
	public static Properties global = new Properties();

	static {
		File f = new File(m1Home(), "config/m1.properties");
		if (f.isFile()) {
			Properties p = loadInstance(f.getPath());
			if (p != null) global.putAll(p);
		}
		if (global.getProperty("M1_HOME") == null) global.setProperty("M1_HOME", m1Home());
	}

	/** 설정 파일 로딩 훅 */
	public interface Redefiner {
		int redefine(String path, Properties properties, String param);
	}

	String prefix;
	String prefixTag;

	public ClassProperties(String className) {
		this(className, "");
	}

	public ClassProperties(String className, String configTag) {
		prefix = className + ".";
		prefixTag = (configTag == null || configTag.isEmpty()) ? null : className + "[" + configTag + "].";
	}

	public ClassProperties(Object owner, String configTag) {
		this(owner.getClass().getName(), configTag);
	}

	public String getProperty(String key, String def) {
		String v = prefixTag == null ? null : global.getProperty(prefixTag + key);
		if (v == null) v = global.getProperty(prefix + key);
		return v == null ? def : v.trim();
	}

	public int getProperty(String key, int def) {
		try {
			return Integer.parseInt(getProperty(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getProperty(String key, boolean def) {
		return Boolean.parseBoolean(getProperty(key, "" + def));
	}

	/** loads a properties file (UTF-8); null when it can't be read */
	public static Properties loadInstance(String path) {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			p.load(r);
			String redefiner = p.getProperty(ClassProperties.class.getName() + ".redefiner");
			if (redefiner != null) redefine(path, p, redefiner.trim().split("\\s+", 2));
			return p;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** "<Redefiner class> <param>": the Redefiner computes values of the file just read */
	static void redefine(String path, Properties p, String[] classAndParam) {
		try {
			Redefiner r = (Redefiner) Class.forName(classAndParam[0]).getDeclaredConstructor().newInstance();
			LogLog.setQuietMode(true);	// log4j 설정 전에 읽혀도 경고 없이
			r.redefine(path, p, classAndParam.length > 1 ? classAndParam[1] : "");
			LogLog.setQuietMode(false);
		} catch (ReflectiveOperationException | ClassCastException e) {
			e.printStackTrace();
		}
	}

	/** M1_HOME from the environment or the system property, else "." */
	public static String m1Home() {
		String h = System.getenv("M1_HOME");
		if (h == null || h.isEmpty()) h = System.getProperty("M1_HOME", ".");
		return h;
	}
}
