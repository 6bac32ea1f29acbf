// Stand-in for the M1 platform's com.rentavo.m1.util.LoggerOutputStream (not available):
// an OutputStream that hands each written line to the log4j logger of the given name (System.out/err redirect).
package com.rentavo.m1.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class LoggerOutputStream extends OutputStream {

	Logger logger;
	ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggerOutputStream(String loggerName) {
		logger = Logger.getLogger(loggerName);
	}

	@Override
	public synchronized void write(int b) {
		if (b != '\n') {
			line.write(b);
			return;
		}
		String s = line.toString();
		line.reset();
		logger.info(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
	}
}
