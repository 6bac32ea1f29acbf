/*
 * Runs a scheduled template on each Crontab call. Each run finds or creates this page's session
 * RuntimeContext in VelaWebServer.sessions, keyed by a random id fixed per instance. It copies the
 * session and process maps into a fresh context, processes the named template with its output
 * discarded, and copies the maps back into the session. State therefore carries from one scheduled
 * run to the next through the shared session, while each run's stack stays in its own context. run
 * returns 0 in every case, including template errors.
 */
package com.rentavo.m1vela.m1;

import com.syrinex.m1.vela.util.Crontab;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.core.StopException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 스케줄 처리 예약
 */
class SchedulePage implements Crontab.CrontabRunner {

	Logger log = Logger.getRootLogger();

	Configuration cfg = VelaWebServer.cfg;
	// 세션전역변수
	String sessionid = UUID.randomUUID().toString();

	/**
	 * Each entry is {file name, run time in milliseconds}.
	 */
	ArrayList<Object[]> runHistory = new ArrayList<Object[]>(); // 실행로그

	public SchedulePage() {
	}

	public int run(String fname, long time) {

		{
			// The time argument is multiplied by 1000, so it is taken in seconds.
			Object[] rh = new Object[] { fname, time * 1000 };
			runHistory.add(rh);
			// The history is written to the log when it reaches 20 entries or its oldest entry is
			// over a minute old; for example, an entry stamped at 100000 ms is flushed by a run at
			// 160001 ms.
			if (runHistory.size() >= 20
					|| (runHistory.size() > 0 && (System
							.currentTimeMillis() - (Long) runHistory
							.get(0)[1]) > 60 * 1000)) {

				for (int i = 0; i < runHistory.size(); i++) {
					Object[] vs = runHistory.get(i);
					log.info("RUN " + vs[0] + " at "
							+ TimeTool.ymd_hms(((Long) vs[1]).longValue()));
				}
				runHistory.clear();
			}
		}

		// 실행할 ftl템플릿을 exec해라!

		RuntimeContext session = null;

		// 세션된 RuntimeContext객체가 없으면 새로 만들고, 있으면 재사용한다.
		synchronized (VelaWebServer.sessions) {
			// The lookup and the insert are both done while holding the lock on sessions.
			session = (RuntimeContext) VelaWebServer.sessions.get(sessionid);
			if (session == null) {
				session = new RuntimeContext(false, VelaWebServer.root.getAbsolutePath());
				session.getMapSession().put("sessionid", sessionid);
				session.getMapSession().put("REMOTE_ADDRESS", "_SCHEDULER_");
				VelaWebServer.sessions.put(sessionid, session);
			} else {
				session.touch();
			}
		}

		OutputStream bos = new DevNullOutput();
		Writer out = new OutputStreamWriter(bos);

		RuntimeContext ctx = null;

		try {

			// Work is done on a copy, and the copy is merged back only after process succeeds, so
			// a failed run leaves the session maps as they were.
			ctx = new RuntimeContext(false, VelaWebServer.root.getAbsolutePath());
			ctx.getMapSession().putAll(session.getMapSession());
			ctx.getMapProcess().putAll(session.getMapProcess());

			Template temp = cfg.getTemplate(fname);

			Map input = RootModel.create();

			// These flags let the template tell that it runs under the scheduler; request is
			// always an empty table here.
			input.put("TEST_ON_XWEB", "1");
			input.put("_RUN_ON_XWEB_", "1");
			input.put("_RUN_BY_SCHEDULER_", "1");
			input.put("m1", ctx);
			Hashtable httpRequest = new Hashtable();
			input.put("request", httpRequest);
			input.put("uploaddir", VelaWebServer.uploaddir.getAbsolutePath());

			temp.process(input, out);
			input.clear();

			// 실행 후 ctx의 세션/프로세스 변수를 세션 객체에 반영한다.
			session.clearStack();
			ctx.clearStack();
			// putAll only adds or overwrites keys, so a key the template removed from ctx stays in
			// the session.
			session.getMapSession().putAll(ctx.getMapSession());
			session.getMapProcess().putAll(ctx.getMapProcess());
			// Setting ctx to null keeps the finally block from clearing it a second time.
			ctx = null;

			out.flush();
			out.close();
			out = null;

			log.debug("CRONTAB.....HANDLE-FTL-DONE:" + fname);

		} catch (TemplateException e) {

			// A StopException whose message starts with "return" is a normal early exit and is
			// logged at debug level; other template errors are logged as errors, and both cases
			// return 0.
			if (e instanceof StopException
					&& e.getMessageWithoutStackTop().startsWith("return")) {

				out = null;
				log.debug(" CRONTAB...HANDLE-FTL-STOP:" + fname);
				return 0;
			}

			log.error(e.getMessage());

			return 0;

		} catch (Exception ex) {
			log.error(ex.getMessage());
		} finally {
			// Reached with ctx still set only when an exception skipped the copy-back.
			if (ctx != null) {
				ctx.clearStack();
				ctx = null;
			}
		}

		return 0;
	}

}
