/*
 * Locates FreeMarker templates for a named process under M1_HOME/config/vela and loads them
 * through one shared static Configuration. config() must run first, because it builds cfgGlobal
 * and sets m1vela, and both template getters read them. Until then m1vela is the current
 * directory. Each instance holds only the process name, which picks both the subdirectory and the
 * file suffix.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;

public class VelaTemplates {

	String processName = "UNTITLED";
	static File m1vela = new File(".");
	static Configuration	cfgGlobal = null;

	/**
	 * A trailing "#" plus digits is stripped, so "order#12" becomes "order"; any other name is
	 * kept whole.
	 */
	public VelaTemplates(String processName) {
		processName = processName.replaceAll("#\\d+$", "");
		this.processName = processName;
    }

	synchronized static boolean initTemplateConfig() {
		// Static and synchronized, so concurrent callers build cfgGlobal only once; later calls
		// return true at once.
		if (cfgGlobal != null)
			return true;	// already initialized
		/**
		 * M1_HOME 위치를 알아내고, 여기에 config/vela 디렉토리를 연결해
		 * 그 곳을 tpath 로 설정한다.
		 */
		String m1home = System.getenv("M1_HOME");
		// The environment variable wins. The system property is read only when the variable is
		// unset or empty, and an empty result gives a path relative to the working directory.
		if (m1home == null || m1home.equals("")) {
			m1home = System.getProperty("M1_HOME", "").toString();
		}
		File fm1home = new File(m1home);
        File m1cfg = new File(fm1home, "config");
        m1vela = new File(m1cfg, "vela");
		try {
			cfgGlobal = new Configuration();
			cfgGlobal.setDirectoryForTemplateLoading(m1vela);
			// When m1.ftl.debugger is anything but "off", the default update delay stays, so
			// edited templates can reload. Otherwise a Long.MAX_VALUE delay stops rechecks, unless
			// m1.vela.template.cache is exactly "false".
			if (!System.getProperty("m1.ftl.debugger", "off").equals("off")) {
				System.out.println("##디버깅## 이 모드에서는 템플릿 캐싱이 중지됩니다. 가능하면 재로딩하여 변경분으로 동작합니다.");
			} else {
				if (System.getProperty("m1.vela.template.cache") == null
						|| !System.getProperty("m1.vela.template.cache").equals("false")) {
					cfgGlobal.setTemplateUpdateDelayMilliseconds(Long.MAX_VALUE);
				}
			}
			cfgGlobal.setObjectWrapper(new VelaObjectWrapper());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static synchronized VelaTemplates getGlobal(String processName, int updateDelay) {
		VelaTemplates vts = new VelaTemplates(processName);
		return vts;
	}

	public boolean config() {
		return initTemplateConfig();
	}

    public Template getEventTemplate(String eventName) {
		// For example, processName "order" and eventName "start" give "order/start.order.ftl",
		// relative to m1vela.
		String ftl = processName + File.separator + eventName + "." + processName + ".ftl";
		File fftl = new File(m1vela, ftl);
		// Checking the file first makes a missing template return null instead of a getTemplate
		// exception.
		if (fftl.exists()) {
			try {
				return cfgGlobal.getTemplate(ftl);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

    public Template getTemplate(String tpath) {
		String ftl = processName + File.separator + tpath ;
		File fftl = new File(m1vela, ftl);
		if (fftl.exists()) {
			try {
				return cfgGlobal.getTemplate(ftl);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public String getAbsolutePath(String eventName) {
		String ftl = null;
		// A name already ending in ".ftl" is taken as a file name. Any other name gets the
		// "<event>.<process>.ftl" form, and the path is returned whether or not the file exists.
		if (eventName.endsWith(".ftl")) {
			ftl = processName + File.separator + eventName;
		} else {
			ftl = processName + File.separator + eventName + "." + processName + ".ftl";
		}
		File fftl = new File(m1vela, ftl);
		return fftl.getAbsolutePath();
	}

}
