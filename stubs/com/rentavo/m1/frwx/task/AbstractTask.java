// Stand-in for the M1 platform's com.rentavo.m1.frwx.task.AbstractTask (not available):
// a task of an M1 process. Its settings are "<task class>[<config tag>].<key>" in m1.properties (ClassProperties);
// run() calls init(), then doTask() until stopped: >0 counted (until countDoMax), 0 -> idle() and wait waitOnNoData,
// -300 -> finished, other <0 -> logged and retried after a pause (the task ends instead with the setting stopOnError=true,
// as for one-shot tasks like VelaBatchFileTask); then close().
package com.rentavo.m1.frwx.task;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.util.ClassProperties;

public abstract class AbstractTask implements Runnable {

	protected String moduleName = "";		// TLog에 기록될 모듈명
	protected String dataSourceName = "";
	protected int countFetch = 1;
	protected long countDoMax = 0;			// 0: 무제한
	protected long waitOnNoData = 1000;		// 데이터 없을때 대기(ms)
	protected long interval = 0;			// doTask 호출 간격(ms)
	protected String logCaption = "";
	protected boolean stopOnError = false;	// 오류(<0) 이면 재시도하지 않고 끝낸다 (1회성 작업)

	private String configTag;
	private ClassProperties props;
	private Logger logger = Logger.getLogger(getClass());
	private long tMark = System.currentTimeMillis();
	private final Object stopLock = new Object();
	private volatile boolean stopRequested = false;
	private volatile String state = "created";
	private long countDone = 0;

	public AbstractTask(String configTag) {
		setConfig(configTag);
	}

	public abstract void init();

	public abstract int doTask();

	public abstract int idle(long t);

	public abstract void close();

	public void setConfig(String configTag) {
		this.configTag = configTag;
		props = new ClassProperties(this, configTag);
		moduleName = configTag;
		logCaption = configTag;
		dataSourceName = getProperty("dataSourceName", "");
		countFetch = getProperty("countFetch", 1);
		countDoMax = getProperty("countDoMax", 0L);
		waitOnNoData = getProperty("waitOnNoData", 1000L);
		interval = getProperty("interval", 0L);
		stopOnError = getProperty("stopOnError", false);
	}

	public String getConfigTag() {
		return configTag;
	}

	public void setModuleName(String name) {
		moduleName = name;
	}

	public String getProperty(String key, String def) {
		return props.getProperty(key, def);
	}

	public int getProperty(String key, int def) {
		return props.getProperty(key, def);
	}

	public long getProperty(String key, long def) {
		try {
			return Long.parseLong(props.getProperty(key, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getProperty(String key, boolean def) {
		return props.getProperty(key, def);
	}

	public Connection getConnection() throws SQLException {
		return SMSConnectionFactory.getConnectionEx(dataSourceName);
	}

	// HA(Active/Standby) 모드: 0 이면 사용안함
	public int activeStandby() {
		return getProperty("activeStandby", 0);
	}

	public String activateQuery() {
		return getProperty("activateQuery", "");
	}

	// 직전 markTime() 이후 경과 ms
	public long markTime() {
		long now = System.currentTimeMillis();
		long t = now - tMark;
		tMark = now;
		return t;
	}

	// 전화번호 등 개인정보 가운데 자리 마스킹
	public String mask(String s) {
		if (s == null || s.length() < 7)
			return s;
		char[] cs = s.toCharArray();
		for (int i = 3; i < cs.length - 4; i++)
			cs[i] = '*';
		return new String(cs);
	}

	public void TRACE(String msg) { logger.trace("[" + logCaption + "] " + msg); }
	public void DEBUG(String msg) { logger.debug("[" + logCaption + "] " + msg); }
	public void INFO(String msg) { logger.info("[" + logCaption + "] " + msg); }
	public void WARN(String msg) { logger.warn("[" + logCaption + "] " + msg); }
	public void ERROR(String msg) { logger.error("[" + logCaption + "] " + msg); }
	public void FATAL(String msg) { logger.fatal("[" + logCaption + "] " + msg); }
	public void ERROR(String msg, Throwable e) { logger.error("[" + logCaption + "] " + msg, e); }

	public void run() {
		state = "init";
		INFO("task start " + getClass().getName());
		long tWork = System.currentTimeMillis();
		try {
			init();
			state = "running";
			while (!stopRequested) {
				int r = doTask();
				if (r == -300) {
					INFO("task finished.");
					break;
				}
				if (r > 0) {
					tWork = System.currentTimeMillis();
					countDone += r;
					if (countDoMax > 0 && countDone >= countDoMax) {
						INFO("countDoMax " + countDoMax + " reached.");
						break;
					}
				} else if (r == 0) {
					idle(System.currentTimeMillis() - tWork);
					pause(waitOnNoData);
				} else {
					WARN("doTask()=" + r);
					if (stopOnError)
						break;
					pause(Math.max(waitOnNoData, 1000));
				}
				pause(interval);
			}
		} catch (Throwable e) {
			ERROR("task aborted.", e);
		} finally {
			close();
			state = stopRequested ? "stopped" : "ended";
			INFO("task " + state + ". processed=" + countDone);
		}
	}

	private void pause(long ms) throws InterruptedException {
		synchronized (stopLock) {
			if (ms > 0 && !stopRequested)
				stopLock.wait(ms);
		}
	}

	// TaskManager 가 정지 요청
	public void stop() {
		synchronized (stopLock) {
			stopRequested = true;
			stopLock.notifyAll();
		}
	}

	public String toString() {
		return configTag + "(" + getClass().getName() + ") " + state + " processed=" + countDone;
	}
}
