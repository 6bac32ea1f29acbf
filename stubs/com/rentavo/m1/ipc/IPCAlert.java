// Stand-in for the M1 platform's com.rentavo.m1.ipc.IPCAlert (not available; the original hands alerts to the M1
// SMS channel): each alert is logged and written as one tab-separated text record (UTF-8; record type = level) to the
// file queue named by com.rentavo.m1.ipc.IPCAlert.queue in m1.properties (default ALERT). A repeat of the same alert
// within its suppress interval is dropped; the last time of each alert is kept as a file in $M1_HOME/ipc/.alert/.
package com.rentavo.m1.ipc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import com.rentavo.m1.util.ClassProperties;

public class IPCAlert {
	static final Logger log = Logger.getLogger(IPCAlert.class);
	static final List<String> LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR", "FATAL");

	public static int toLevel(String level) {
		int i = LEVELS.indexOf(level.trim().toUpperCase());
		return i < 0 ? 1 : i;
	}

	// 같은 appId 의 경보는 설정된 간격(초, 기본 60) 안에 다시 보내지 않는다
	public static void alertWithInterval(String appId, String msg) {
		long itv = new ClassProperties(IPCAlert.class.getName()).getProperty("interval", 60);
		if (!suppressed(appId, itv))
			send(appId, "", 3, "", new String[0], msg, "", "");
	}

	public static void alert(String appId, String codeService, int level, String msg, String lms, String extraMsg) {
		send(appId, codeService, level, "", new String[0], msg, lms, extraMsg);
	}

	public static void alert(String appId, String codeService, int level, String telnoSend, String[] telnoRcvs,
			String msg, String lms, String extraMsg, long ignoreInterval) {
		if (!suppressed(appId + "\t" + codeService + "\t" + msg + "\t" + String.join(",", telnoRcvs), ignoreInterval))
			send(appId, codeService, level, telnoSend, telnoRcvs, msg, lms, extraMsg);
	}

	static boolean suppressed(String key, long seconds) {
		if (seconds <= 0)
			return false;
		File f = new File(new File(IPCFunctions.root(), ".alert"), Integer.toHexString(key.hashCode()));
		if (f.exists() && System.currentTimeMillis() - f.lastModified() < seconds * 1000) {
			log.info("alert suppressed: " + key);
			return true;
		}
		try {
			f.getParentFile().mkdirs();
			IPCFileQueue.replace(f, key.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log.error("alert time not kept: " + e);
		}
		return false;
	}

	static void send(String appId, String codeService, int level, String telnoSend, String[] telnoRcvs, String msg,
			String lms, String extraMsg) {
		String rec = String.join("\t", LEVELS.get(Math.max(0, Math.min(level, 4))), appId, codeService, telnoSend,
				String.join(",", telnoRcvs), msg, lms, extraMsg);
		log.warn("ALERT " + rec);
		String qn = new ClassProperties(IPCAlert.class.getName()).getProperty("queue", "ALERT");
		byte[] b = rec.getBytes(StandardCharsets.UTF_8);
		if (new IPCFileQueue(qn).write(level, b, 0, b.length) < 0)
			log.error("alert not queued to " + qn);
	}
}
