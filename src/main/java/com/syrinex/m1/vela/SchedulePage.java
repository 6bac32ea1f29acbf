/*
 * Acts as the crontab runner: for each entry it runs the FreeMarker template named there and
 * discards the output. All runs of one instance share a scheduler session stored in
 * KBVelaWebServer.sessions. Each run copies that session's maps into a fresh RuntimeContext,
 * processes the template, and copies the maps back only on normal completion. Run times are
 * buffered and logged in batches.
 */
package com.syrinex.m1.vela;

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

class SchedulePage implements Crontab.CrontabRunner{
	Logger log  = Logger.getRootLogger();
	Configuration cfg ;
	/**
	 * One id per runner, so every scheduled run reuses the same session entry.
	 */
	String sessionid = UUID.randomUUID().toString();
	ArrayList<Object[]> runHistory = new ArrayList<Object[]>();
	{
		// Takes the shared configuration object before main sets its template directory. Those
		// later settings still apply here because the reference is the same.
		cfg = KBVelaWebServer.cfg;
	}

	@Override
	public int run(String fname,long time) {
		 
		
		// Stored as time multiplied by 1000 and compared below with System.currentTimeMillis().
		Object[] rh =new Object[]{ fname, time * 1000L};
		runHistory.add(rh);
		
		// flush the run history to the log every 20 runs or once it is older than a minute
		if(runHistory.size() >= 20
				|| runHistory .size() > 0 && (System.currentTimeMillis()- (Long)runHistory.get(0)[1] ) > 60*1000L){
			// E.g. with 3 entries whose first was recorded 70 seconds ago, all 3 are logged and
			// cleared.
			for(int i = 0;i < runHistory.size();i++){ Object[] vs = runHistory.get(i);
				log.info("RUN "+vs[0]+" at "+TimeTool.ymd_hms((Long)vs[1]));
			}
			runHistory.clear();
		}
		
		RuntimeContext session = null;
		// Locks the map so the lookup and the insertion happen as one step for other users of the
		// sessions map.
		synchronized(KBVelaWebServer.sessions){
		
			session = (RuntimeContext)KBVelaWebServer.sessions.get(sessionid);
			
			if(session != null ){
				session.touch();
			}else{
				session = new RuntimeContext(false, KBVelaWebServer.root.getAbsolutePath());
				session.getMapSession().put("sessionid" , sessionid );
				session.getMapSession().put("REMOTE_ADDRESS" , "_SCHEDULER_");
				KBVelaWebServer.sessions.put(sessionid,session);

			}
				
		}
		OutputStream bos = new DevNullOutput();
		Writer out = new OutputStreamWriter(bos);
	
		RuntimeContext ctx = null;
		
		try{
			// Changes the template makes land in ctx and reach the session only after process
			// returns normally.
			ctx = new RuntimeContext(false, KBVelaWebServer.root.getAbsolutePath());

			ctx.getMapSession().putAll(session.getMapSession());
			ctx.getMapProcess().putAll(session.getMapProcess());

        Template temp = null;

		temp = cfg.getTemplate(fname);

		Map input = RootModel.create();

		input.put("TEST_ON_XWEB", "1");
		input.put("_RUN_ON_XWEB_", "1");
		input.put("_RUN_BY_SCHEDULER_" , "1");
		input.put("m1", ctx);
		Hashtable httpRequest = new Hashtable();
		
		input.put("request", httpRequest);

		input.put("uploaddir", KBVelaWebServer.uploaddir.getAbsolutePath());
		
		
		temp.process(input, out);
		
		input.clear();
		
		session.clearStack();
		ctx.clearStack();
		session.getMapSession().putAll(ctx.getMapSession());
		session.getMapProcess().putAll(ctx.getMapProcess());
		ctx = null;
		out.flush();
		out.close();
		out = null;
		
			
		log.debug("CRONTAB.....HANDLE-FTL-DONE:"+fname);
		}catch(freemarker.template.TemplateException e){
			// A StopException whose message starts with "return" counts as an early normal end: 0
			// is returned and the session maps are not updated. Other errors are logged and also
			// return 0.
			if((e instanceof StopException)  && e.getMessageWithoutStackTop().startsWith("return") ){
				out = null;
				log.debug(" CRONTAB...HANDLE-FTL-STOP:"+fname);
				return 0;
			}else{
				log.error(e.getMessage( ));
			}
		}catch(Exception ex){
			log.error(ex.getMessage());
		}finally{
			if(ctx !=null){
				ctx.clearStack();
				ctx = null;
			}
			
			
		}
		return 0;
		
	}
	
}
