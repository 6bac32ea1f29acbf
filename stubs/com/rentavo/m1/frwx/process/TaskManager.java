// Stand-in for the M1 platform's com.rentavo.m1.frwx.process.TaskManager (not available):
// starts the tasks of a process tag, one thread each. The list is the setting
// "com.rentavo.m1.frwx.process.TaskManager[<process tag>].tasks = <config tag>:<task class>,..." in m1.properties;
// each task is built by its (String configTag) constructor.
package com.rentavo.m1.frwx.process;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.util.ClassProperties;

public class TaskManager {

	public static boolean isStop = false;	// 시스템 정지중

	static Logger logger = Logger.getLogger(TaskManager.class);
	static Map<AbstractTask, Thread> tasks = new LinkedHashMap<AbstractTask, Thread>();

	public static void doTaskMgr(String configTag) {
		doTaskMgr(configTag, false);
	}

	// bWait: 모든 작업이 끝날때까지 대기
	public static void doTaskMgr(String configTag, boolean bWait) {
		String list = new ClassProperties(TaskManager.class.getName(), configTag).getProperty("tasks", "");
		for (String item : list.split(",")) {
			int pos = item.indexOf(':');
			if (pos < 0 || isStop)
				continue;
			String tag = item.substring(0, pos).trim();
			String cls = item.substring(pos + 1).trim();
			try {
				AbstractTask task = (AbstractTask) Class.forName(cls).getConstructor(String.class).newInstance(tag);
				Thread t = new Thread(task, tag);
				synchronized (tasks) {
					tasks.put(task, t);
				}
				t.start();
				logger.info("task started " + tag + " " + cls);
			} catch (Exception e) {
				logger.error("task not started " + tag + " " + cls, e);
			}
		}
		if (bWait)
			for (Thread t : snapshot().values())
				try {
					t.join();
				} catch (InterruptedException e) {
					return;
				}
	}

	static Map<AbstractTask, Thread> snapshot() {
		synchronized (tasks) {
			return new LinkedHashMap<AbstractTask, Thread>(tasks);
		}
	}

	// 이름(config tag)이 regex 에 맞는 작업을 정지하고 종료를 기다린다
	public static void stopTasks(String regex) {
		Map<AbstractTask, Thread> m = snapshot();
		for (AbstractTask task : m.keySet())
			if (task.getConfigTag().matches(regex))
				task.stop();
		for (Map.Entry<AbstractTask, Thread> e : m.entrySet())
			if (e.getKey().getConfigTag().matches(regex))
				try {
					e.getValue().join(10000);
				} catch (InterruptedException ex) {
					return;
				}
	}

	public static void reportTasks() {
		Map<AbstractTask, Thread> m = snapshot();
		logger.info("tasks: " + m.size());
		for (AbstractTask task : m.keySet())
			logger.info("  " + task);
	}
}
