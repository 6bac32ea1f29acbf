/*
 * Boots a socket sending task from a "process" template and starts one selector thread per
 * session. init runs that template and reads maxSessions, sourceQ, host and port from the process
 * map it fills. A comma-separated sourceQ is split into one queue name per session. doTask opens a
 * shared file queue, gives each session its own queue when a name exists for it and the shared one
 * otherwise, then starts all threads and sleeps in an endless loop. The template model, runtime
 * context and thread list are static, so all instances of this class share them.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.eai.adapter.SocketHandlerNio;
import com.rentavo.m1.eai.adapter.SocketSelectorThread;
import com.rentavo.m1.frwx.task.AbstractTask;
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

public class VelaMCITask extends AbstractTask {
	static ClassProperties props = null;
	static Selector selector = null;
	static ArrayList<SocketSelectorThread> selectThreads = new ArrayList<SocketSelectorThread>();
	
	
	static Template tmplProcess = null;
	static RuntimeContext ctxRuntime = new RuntimeContext();
	static Map mapRootModel = RootModel.create();
	/**
	 * Writer that discards template output, used for the process template run.
	 */
	static Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	
	/**
	 * Refreshed every second by the doTask loop.
	 */
	long taskInvokeTimeMillis = 0;
	String host;
	int port;
	int maxSessions = 1;
	String sourceQ = "noname";
	/**
	 * Holds one name until init copies or splits sourceQ into it.
	 */
	String[] sourceQs = {"noname"};
	
	public VelaMCITask(String tag) {
		super(tag);
	}
	
	static class EAIReporterSelector extends SocketSelectorThread {
		/**
		 * Creates the handler from the class named by the system property m1.NioReporterClass,
		 * with VelaMCIAdapter as the default; if that class cannot be instantiated, the process
		 * ends with -1.
		 */
		protected SocketHandlerNio newSocketHandler(String configTag) {
			String hClsNm = System.getProperty("m1.NioReporterClass", VelaMCIAdapter.class.getName());
			SocketHandlerNio _shndlrSIBeanEAIReporter = null;
			if (hClsNm!=null) {
				try {
					_shndlrSIBeanEAIReporter= (SocketHandlerNio) Class.forName(hClsNm).newInstance();
				} catch (InstantiationException e) {e.printStackTrace();
				} catch (IllegalAccessException e) {e.printStackTrace();
				} catch (ClassNotFoundException e) {e.printStackTrace();}
				if(_shndlrSIBeanEAIReporter==null) {
					System.exit(-1);
				}
			}
			return _shndlrSIBeanEAIReporter;
		}
	}
	
	/**
	 * Any template setup failure ends the process with status 1 before logging is configured.
	 */
	public void init() {
			String configTag = getConfigTag();

			VelaTemplates vtmpls = new VelaTemplates(configTag);
			if(!vtmpls.config()){
				System.out.println(" 템플릿 초기화에 실패했습니다. ");
				System.exit(1);
			}
			try {
				tmplProcess= vtmpls.getEventTemplate("process");
				if(tmplProcess==null) {
					System.out.println(" 프로세스  설정을 찾을 수 없습니다.(process. " + configTag + ".ftl ");
					System.exit(1);
				}
				mapRootModel.clear();
				
				ctxRuntime.getMapSession().clear();
				ctxRuntime.getMapStack().clear();
				
				mapRootModel.put("m1", ctxRuntime);			
				// The template sees only "m1" and is expected to fill the process map that the
				// next lines read.
				tmplProcess.process(mapRootModel, nullOut);
				ctxRuntime.getMapProcess();
				
				maxSessions = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "maxSessions", 1);
				sourceQ = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "sourceQ", sourceQ);
				host = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "host", "noname");
				port = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "port", 8800);
				// "qA, qB" gives sourceQs ["qA","qB"] and sourceQ "qA"; a name with a comma only
				// at index 0 is taken whole.
				if(sourceQ.indexOf(",")>0) {
					sourceQs = sourceQ.split(",");
					for(int i=0;i<sourceQs.length;i++) {
						sourceQs[i] = sourceQs[i].trim();
					}
					sourceQ = sourceQs[0];
				} else {
					// The array keeps length 1, so only session 0 gets its own queue.
					sourceQs[0]= sourceQ;
				}
				
			} catch (TemplateException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
									
			Log4jConf.config(configTag);
			Logger log = Logger.getLogger(configTag);
			log.info("LOGGER INITIALIZED as " + log.getClass().getName() + "[" + configTag + "]");
			Enumeration eapps =  log.getAllAppenders();
			while(eapps.hasMoreElements()) {
				Object app = eapps.nextElement();
				log.info("LOGGER APPENDER as " + app.getClass().getName() + "[" + configTag + "]");
			}
			
			new ClassProperties(
					VelaReporter.class.getName(), configTag);
			
			// Registers a VelaReporter to run when the JVM shuts down.
			Runtime.getRuntime().addShutdownHook(new VelaReporter());
			System.out.println("STARTING... " + configTag + " " + port + " q=" + sourceQ + " >>>>>");
			
	}
	
	public void close() {
	}
	
	public int doTask() {
		XSource source = new FileQSource();
		source.init(sourceQ);
		// Failing to open the shared queue returns -1 before any thread is created.
		if(source.open(source.getTimeout()) < 0) {
			System.out.println("OPEN SOURCE QUEUE... " + sourceQ + " error! ");
			return -1;
		} else {
			System.out.println("OPEN SOURCE QUEUE... " + sourceQ + " OK ");
		}
		for(int s=0;s<maxSessions;s++) {
			Dictionary<String,Object> ctx = new Hashtable<String,Object>();
			ctx.put("source", source);
			ctx.put("host", host);
			ctx.put("port", port);
			// With maxSessions 3 and queues qA and qB, session 0 opens its own qA, session 1 opens
			// qB, and session 2 uses the shared source.
			if(s<sourceQs.length) {
				XSource sourceSession = new FileQSource();
				sourceSession.init(sourceQs[s]);
				if(sourceSession.open(sourceSession.getTimeout()) < 0) {
					System.out.println("OPEN SOURCE QUEUE... " + sourceQs[s] + " error! ");
					// Stops creating sessions, but the sessions already configured are still
					// started.
					break;
				} else {
					System.out.println("OPEN SOURCE QUEUE... " + sourceQs[s] + " OK ");
				}
				ctx.put("source", sourceSession);
			} else {
				ctx.put("source", source);
			}			
			SocketSelectorThread sst = new EAIReporterSelector();
			// Each thread gets its own config tag, such as "tag#0".
			sst.config(getConfigTag() + "#" + s, ctx);
			selectThreads.add(sst);
		}
		for(int i=0;i<selectThreads.size();i++) {
			selectThreads.get(i).start();
		}
			
		// The loop has no exit: an interrupt shuts the selector threads down, and the loop then
		// keeps sleeping.
		while(true) {
			taskInvokeTimeMillis = System.currentTimeMillis();
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				ERROR("", e);
				
				Iterator<SocketSelectorThread> itor = selectThreads.iterator();
				while(itor.hasNext())
					itor.next().shutdown();
				
				System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
			}
			
		}
	}
	
	/**
	 * Always returns 0.
	 */
	public int idle(long t) {
		return 0;
	}
	
}
