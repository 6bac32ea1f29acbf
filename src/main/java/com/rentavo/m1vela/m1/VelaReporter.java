/*
 * Starts the reporter process. It reads maxSessions and sourceQ from the "process" template, opens
 * one file queue per session and starts one selector thread per session, and each thread creates
 * its socket handlers by reflection. TaskManager then takes over while main sleeps forever. A
 * VelaReporter instance is registered as the shutdown hook, and it stops tasks by name pattern and
 * then every selector thread kept in the static list.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.eai.adapter.SocketHandlerNio;
import com.rentavo.m1.eai.adapter.SocketSelectorThread;
import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.target.FileQSource;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class VelaReporter extends Thread {
	static ClassProperties props = null;
	static Selector selector = null;
	/**
	 * Filled by main and walked by the shutdown hook to shut down each selector.
	 */
	static ArrayList<SocketSelectorThread> selectThreads = new ArrayList<SocketSelectorThread>();
	static Template tmplProcess = null;
	static RuntimeContext ctxRuntime = new RuntimeContext();
	static Map mapRootModel = RootModel.create();
	static Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	static Logger log = null;

	/**
	 * Creates handlers from the class named by system property m1.NioReporterClass, with
	 * VelaReportAdapter as the default; if the handler cannot be created, the JVM exits.
	 */
	static class EAIReporterSelector extends SocketSelectorThread {
		@Override
		protected  SocketHandlerNio newSocketHandler(String configTag) {
			String hClsNm = System.getProperty("m1.NioReporterClass", VelaReportAdapter.class.getName());
			SocketHandlerNio sockhdlr = null;
			if(hClsNm != null) {
				try {
					Class cls = Class.forName(hClsNm);
					sockhdlr = ((SocketHandlerNio) cls.newInstance());
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (sockhdlr == null) System.exit(-1);
			}
			return sockhdlr;
		}
		
	}

	/**
	 * Installed by main as the default handler, after log is set, so uncaught exceptions from any
	 * thread are logged as fatal.
	 */
	static class TaskExceptionHandler implements UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			if (log != null)
				log.fatal("UncaughtExceptionHandler:" + t.getName() + " "
						+ e.getMessage(), e);
		}
	}
	
	// runs as the shutdown hook: stops all tasks and selector threads
	@Override
	public void run() {
		// Tasks are stopped group by group in this order, and ".*" catches whatever the earlier
		// patterns left.
		TaskManager.isStop = true;
		TaskManager.stopTasks("SCH_.*");
		TaskManager.stopTasks("LSR_.*");
		TaskManager.stopTasks("XCN_.*");
		TaskManager.stopTasks(".*");
		TaskManager.reportTasks();
		
		// Selector threads are shut down only after every task stop call has returned.
		Iterator<SocketSelectorThread> itor = selectThreads.iterator();
		while (itor.hasNext()) {
			itor.next().shutdown();
		}
		System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
		super.run();
	}
	
	public static void main(String[] args) {
		// Arguments are config tag, host and port; missing ones fall back to "noname", "noname"
		// and 8800.
		String configTag = args.length > 0 ? args[0] : "noname";
		String host = args.length > 1 ? args[1] : "noname";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8800;
		int maxSessions = 1;
		String sourceQ = "noname";
		String[] sourceQs = { sourceQ };
		
		VelaTemplates vtmpls = new VelaTemplates(configTag);
		if (!vtmpls.config()) {
			System.out.println(" 템플릿 초기화에 실패했습니다. ");
			System.exit(1);
		}
		try {
			tmplProcess = vtmpls.getEventTemplate("process");
			if (tmplProcess == null) {
				System.out
						.println(" 프로세스  설정을 찾을 수 없습니다.(process. " + configTag + ".ftl ");
				System.exit(1);
			}
			// The process template runs with only "m1" in its model, and its output is discarded;
			// its settings are then read from the process map.
			mapRootModel.clear();
			ctxRuntime.getMapSession().clear();
			ctxRuntime.getMapStack().clear();
			mapRootModel.put("m1", ctxRuntime);
			tmplProcess.process(mapRootModel, nullOut);
			ctxRuntime.getMapProcess();
			maxSessions = RuntimeContext.getIn(ctxRuntime
					.getMapProcess(), "maxSessions", 1);

			sourceQ = RuntimeContext.getIn(ctxRuntime.getMapProcess(),
					"sourceQ", sourceQ);
			// a comma separated list assigns the queues to the sessions in turn
			if (sourceQ.indexOf(",") > 0) {
				// Example: "q1, q2" becomes {"q1","q2"}, and with maxSessions 3 the sessions use
				// q1, q2 and q1 through s % sourceQLen.
				sourceQs = sourceQ.split(",");
				for (int i = 0; i < sourceQs.length; i++)
					sourceQs[i] = sourceQs[i].trim();
				sourceQ = sourceQs[0];
			} else {
				sourceQs[0] = sourceQ;
			}
		} catch (TemplateException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		// Logging is configured only after the templates are read, so earlier failures are printed
		// to standard output.
		Log4jConf.config(configTag);
		log = Logger.getLogger(configTag);
		log.info("LOGGER INITIALIZED as " + log.getClass().getName() + "["
				+ configTag + "]");
		Enumeration eapps = log.getAllAppenders();
		while (eapps.hasMoreElements()) {
			Object app = eapps.nextElement();
			log.info("LOGGER APPENDER as " + app.getClass().getName() + "["
					+ configTag + "]");
		}

		new ClassProperties(VelaReporter.class
				.getName(), configTag);
		Runtime.getRuntime().addShutdownHook(new VelaReporter());

		System.out.println("STARTING... " + configTag + " " + port + " q="
				+ sourceQ + " >>>>>");
		int sourceQLen = sourceQs.length;
		// Each session gets its own context with host, port and its opened source, under the tag
		// configTag#s. A queue that fails to open ends the loop, but sessions already configured
		// still start.
		for (int s = 0; s < maxSessions; s++) {
			Dictionary<String, Object> ctx = new Hashtable<String, Object>();
			ctx.put("host", host);
			ctx.put("port", port);

			XSource sourceSession = new FileQSource();
			String qnm = sourceQs[s % sourceQLen];
			sourceSession.init(qnm);
			if (sourceSession.open(sourceSession.getTimeout()) < 0) {
				System.out.println("OPEN SOURCE QUEUE... " + qnm + " error! ");
				break;
			}
			System.out.println("OPEN SOURCE QUEUE... " + qnm + " OK ");
			ctx.put("source", sourceSession);
			SocketSelectorThread sst = new EAIReporterSelector();
			sst.config(configTag + "#" + s, ctx);
			selectThreads.add(sst);
		}
		// Threads are started only after every session has been configured.
		for (int i = 0; i < selectThreads.size(); i++)
			selectThreads.get(i).start();

		TaskExceptionHandler tHandler = new TaskExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(tHandler);

		
		TaskManager.doTaskMgr(configTag);

		// Keeps the main thread alive; the process ends through System.exit or the shutdown hook.
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
