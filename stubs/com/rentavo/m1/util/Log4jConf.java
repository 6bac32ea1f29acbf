// Stand-in for the M1 platform's com.rentavo.m1.util.Log4jConf (not available): configures log4j 1.2 from $M1_HOME/config/log4j.<name>.properties, else logs to the console unless log4j already has an appender.
package com.rentavo.m1.util;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jConf {
	public static void config(String name) {
		File f = new File(ClassProperties.m1Home(), "config/log4j" + (name.isEmpty() ? "" : "." + name) + ".properties");
		if (f.isFile()) {
			PropertyConfigurator.configure(f.getPath());
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}
}
