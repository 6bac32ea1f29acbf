/*
 * Runs an incoming byte message through a fixed FreeMarker dispatch template and returns the bytes
 * the template leaves in its variable stack. One lazily created instance reads the template root
 * and page names from environment variables, points the shared configuration at that directory,
 * and waits up to about ten seconds for IPC to report that it is initialized. Each doDispatch call
 * reuses the RuntimeContext of the calling thread and exposes it to the template as m1, together
 * with the input message and a JNDI connection factory. When the template does not change "return"
 * from "false", the error template runs next. The text output of both templates is discarded.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 템플릿과 데이터 모델이 고정되어 있다.
 * 
 * 메시지를 바이트로 주면 변수 스택을 비우고 바이트로 결과를 돌려준다.
 */
public class SamsungCardEAIDispatcher {
	/**
	 * The single instance, created and initialized inside the synchronized getInstance.
	 */
	private static SamsungCardEAIDispatcher global = null;
	private String templateRoot = ".";
	private String dispatchPage = "dispatch.EAI.ftl";
	private String errorPage = "error.EAI.ftl";
	/**
	 * Shared by every thread that dispatches; init makes it load templates from templateRoot.
	 */
	Configuration cfg = new Configuration();
	Logger log = null;
	/** 스레드별 실행 컨텍스트 */
	Hashtable<Thread, RuntimeContext> hctx = new Hashtable<Thread, RuntimeContext>();

	private SamsungCardEAIDispatcher() {
	}

	private int init() {
		String root = System.getenv("M1_EAI_DISPATCH_ROOT");
		String tmpl = System.getenv("M1_EAI_DISPATCH_PAGE");
		String etmpl = System.getenv("M1_EAI_ERROR_PAGE");
		// A missing or blank variable keeps the default set in the field.
		if (root != null && !root.trim().equals("")) {
			this.templateRoot = root;
		}
		if (tmpl != null && !tmpl.trim().equals("")) {
			this.dispatchPage = tmpl;
		}
		if (etmpl != null && !etmpl.trim().equals("")) {
			this.errorPage = etmpl;
		}
		File f = new File(this.templateRoot);
		// A relative root is resolved against the process working directory, so the default "."
		// becomes that directory.
		this.templateRoot = f.getAbsolutePath();
		f = new File(this.templateRoot);

		try {
			cfg.setDirectoryForTemplateLoading(f);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		log = Logger.getRootLogger();

		int i = 0;
		// Makes at most 10 one-second waits. init continues even if IPC never reports ready and
		// only logs the outcome.
		for (; !IPCFunctions.initialized() && i < 10; i++) {
			log.info("IPC 초기화 중입니다. " + i + "차 시도.");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}// 1초 대기
		}
		log.info("IPC 초기화 결과. IPCFunctions.initialized()=" + IPCFunctions.initialized());
		return 0;
	}

	public static synchronized SamsungCardEAIDispatcher getInstance() {
		if (global == null) {
			// Logging is configured before init runs, so the messages init writes use that
			// configuration.
			Log4jConf.config("M1_EAI_DISPATCHER");
			global = new SamsungCardEAIDispatcher();
			global.init();
		}
		return global;
	}

	public byte[] doDispatch(byte[] msg) {
		RuntimeContext ctx = null;
		// 현재 스레드에 해당하는 오브젝트를 가져온다.
		synchronized (hctx) {
			// Contexts of threads that have ended are dropped on every call, so the table does not
			// keep growing with finished threads.
			Iterator<Map.Entry<Thread, RuntimeContext>> itr = hctx.entrySet().iterator();
			Map.Entry<Thread, RuntimeContext> e;
			while (itr.hasNext()) {
				e = itr.next();
				if (!e.getKey().isAlive()) {
					itr.remove();// 생명이 다되었으면 삭제한다.
				}
			}
			Thread t = Thread.currentThread();
			ctx = hctx.get(t);
			if (ctx == null) {
				ctx = new RuntimeContext(false, this.templateRoot);
				hctx.put(t, ctx);
			}
		}
		// Clears the stack so variables left by an earlier message on the same thread cannot leak
		// into this one.
		ctx.clearStack();
		// Text the templates write goes to DevNullOutput. Results come back only through the map
		// stack.
		Writer out = new OutputStreamWriter(new DevNullOutput());
		byte[] returnBytes = null;
		try {
			Template temp = cfg.getTemplate(this.dispatchPage);
			// 파라메터 구축

			@SuppressWarnings("unchecked") // 데이터 모델 구축(물론 간단하다)
			Map input = RootModel.create();
			ByteSequence bsmsg = new ByteSequence(msg, 0, msg.length);

			input.put("m1", ctx);
			final SamsungCardEAIDispatcher scd = this;
			TemplateMethodModelEx getHostConnection = new TemplateMethodModelEx() {
						@SuppressWarnings("rawtypes")
						public Object exec(List args) throws TemplateModelException {
							try {
								// The first template argument is the JNDI name of the data source.
								// A missing argument or a failed lookup or connection surfaces as
								// a TemplateModelException.
								Context context = new InitialContext(); // Create a
																		// JNDI
																		// API
																		// InitialContext
																		// object
								DataSource dataSource = (DataSource) context.lookup(args.get(0).toString()); // Look
								// up
								// our
								// data
								// source
								Connection c = dataSource.getConnection();
								// Looks up the context of the thread running the template, which
								// is the one doDispatch stored, so the returned TObjSQL shares the
								// template's variable stack.
								RuntimeContext tctx = scd.hctx.get(Thread.currentThread());
								TObjSQL tsql = new TObjSQL(tctx);
								tsql.conn = c;
								return tsql;
							} catch (Exception e) {
								throw new TemplateModelException(e);
							}
						}
					};

			input.put("getHostConnection", getHostConnection);
			input.put("INPUT_MESSAGE", bsmsg);
			// 결과 반환
			ctx.getMapStack().put("return", "false");
			temp.process(input, out);

			// "return" is preset to "false" before the dispatch template runs. If it is still
			// "false" or null afterwards, the error template runs with the same input and context,
			// and it can still set OUTPUT_MESSAGE.
			if (ctx.getMapStack().get("return") == null || ctx.getMapStack().get("return").equals("false")) {
				Template etemp = cfg.getTemplate(this.errorPage);
				etemp.process(input, out);
			}
			if (ctx.getMapStack().get("OUTPUT_MESSAGE") != null
					&& ctx.getMapStack().get("OUTPUT_MESSAGE") instanceof ByteSequence) {
				ByteSequence bs = (ByteSequence) ctx.getMapStack().get("OUTPUT_MESSAGE");
				// By default the copy starts at start() and takes getPosition() bytes of the base
				// array. OUTPUT_START and OUTPUT_SIZE override these, for example "10" and "20"
				// copy base bytes 10 through 29.
				int start = bs.start();
				int sz = bs.getPosition();
				start = ctx.getMapStack().get("OUTPUT_START") == null ? start : Integer.parseInt(ctx.getMapStack()
						.get("OUTPUT_START").toString());
				sz = ctx.getMapStack().get("OUTPUT_SIZE") == null ? sz : Integer.parseInt(ctx.getMapStack()
						.get("OUTPUT_SIZE").toString());
				returnBytes = new byte[sz];
				System.arraycopy(bs.getBaseBytes(), start, returnBytes, 0, sz);
			}
			// Only the input map is cleared here. The context stack is cleared in finally.
			input.clear();
			return returnBytes;
		} catch (TemplateException e) {
			// Every failure is logged and returns null. Callers also get null when no ByteSequence
			// was left in OUTPUT_MESSAGE.
			this.log.error("템플릿오류", e);
			return null;
		} catch (IOException e1) {
			this.log.error("입출력오류", e1);
			return null;
		} catch (Exception e2) {
			this.log.error("오류", e2);
			return null;
		} finally {
			// Runs on success and on error, so the thread's reused context never keeps this
			// message's variables.
			ctx.clearStack();
		}
	}

	/**
	 * Static entry point: creates the instance on first use, then dispatches.
	 */
	public static byte[] dispatchMessage(byte[] msg) {
		SamsungCardEAIDispatcher disp = SamsungCardEAIDispatcher.getInstance();
		return disp.doDispatch(msg);
	}

	public static void main(String[] args) {
		// Dispatches a blank 1024-byte buffer and ignores the result.
		byte[] msg = new byte[1024];
		dispatchMessage(msg);
	}
}
