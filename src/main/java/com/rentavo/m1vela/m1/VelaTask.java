/*
 * Runs FreeMarker templates as a framework task: init() loads a "session" and a "dotask" template,
 * builds a root model holding the runtime context, task name and configured session key/value
 * pairs, then runs the session template once. Each doTask() call first checks activation with an
 * optional update query, repeated only after queryActivateInterval has passed. It then rebuilds
 * the same root model, runs the dotask template and returns the integer the template leaves under
 * "return" in the context's map stack. Template output goes to standard out when the root logger
 * level is DEBUG, otherwise to a discarding writer.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.core.StopException;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * m1.frwx.task.AbstractTask 구현
 */
public class VelaTask extends AbstractTask {
	
	/**
	 * Root data model passed to both templates; cleared and refilled before each template run.
	 */
	Map mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	
	Template tmplSession = null;
	Template tmplTask = null;
	
	/**
	 * Parsed from the comma-separated "sessions" property, null when that property is empty; each
	 * "name:value" entry becomes a root-model variable.
	 */
	String sessions[] = null;
	String queryActivate = "";		// activate query
	long queryActivateInterval = 1000;	// activate query interval in mills
	/**
	 * Milliseconds before the next activation check; 0 forces a check on the next doTask call.
	 */
	long checkInterval = 0;
	long tMark = 0;		// mark of time for dotask check
	public VelaTask(String tag) {
		super(tag);
	}
	// null=->""
	public String nvl(String v){ return (v == null)? "" : v; }
	
	@Override
	public void init() {		
		moduleName = getConfigTag();
		String velaTask = getProperty("velaTask", getConfigTag());
		
		VelaTemplates vtmpls = new VelaTemplates(velaTask);
		if(!vtmpls.config()){
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}
		tmplSession = vtmpls.getEventTemplate("session");
		if(tmplSession == null ){
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}
		
		tmplTask = vtmpls.getEventTemplate("dotask");
		if(tmplTask == null ){
			FATAL(vtmpls.getAbsolutePath("dotask") + "가 존재하지 않습니다.");
			return;
		}
		
		queryActivate = getProperty("queryActivate", queryActivate);
		queryActivateInterval = getProperty("queryActivateInterval",  queryActivateInterval);
		sessions = (getProperty("sessions","").equals(""))? null:getProperty("sessions","").split(",");
		
		try{
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", moduleName);
			if(sessions != null && sessions.length > 0){
				for(String session:sessions){
					int pos = session.indexOf(":");
					// Entries without a colon or ending in one are skipped; "mode:test" puts
					// mode=test, and "a:b:c" puts a="b:c" because only the first colon splits.
					if(pos >= 0 && pos != session.length() -1){	// not ends with ":" 
						// keyname = keyvalue
						mapRootModel.put(session.substring(0, pos), session.substring(pos+1));
					}
				}
			}
		
			Writer wout = (Logger.getRootLogger() !=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))?
								sysOut : nullOut;
			tmplSession.process(mapRootModel, wout);
			// A missing "return" counts as success, so only an explicit false from the template
			// logs the errorMsg value.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if(rm){	// r == true:OK, r == false:error
				return;
			}
			String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
			ERROR("세션초기화  처리오류:"+errmsg +" r="+rm);
		}catch(TemplateException e){
			ERROR("세션초기화  처리중 오류(스크립트).", e);
			return;
		}catch(IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;
		}catch(Exception e){
			ERROR("세션초기화  처리중 오류.", e);
			return;
		}finally{
			// Empties the map stack on every exit path, including the early return on success.
			ctxRuntime.clearStack();
		}
	}

	@Override
	public void close() {
		ctxRuntime.clear();
	}

	@Override
	public int doTask() {
		// Active 체크
		long nowMark = System.currentTimeMillis();
		// With the default 1000 and a check at t=5000, calls up to t=6000 skip the query. When
		// inactive, checkInterval drops to 0 and tMark stays, so the next call checks again.
		if(checkInterval < (nowMark - tMark) ){
			if(isActive() <=0){
				DEBUG("Active모드가 아닙니다.");
				checkInterval = 0;
				return 0;
			}
			checkInterval = queryActivateInterval;
			tMark = nowMark;
		}
		
		try{
			// Rebuilt on each call so root-model entries from a previous run do not carry over.
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", moduleName);
			if(sessions != null && sessions.length > 0){
				for(String session:sessions){
					int pos = session.indexOf(":");
					if(pos >= 0 && pos != session.length() -1){	// not ends with ":" 
						// keyname = keyvalue
						mapRootModel.put(session.substring(0, pos), session.substring(pos+1));
					}
				}
			}
		
			Writer wout = (Logger.getRootLogger() !=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))?
								sysOut : nullOut;
			tmplTask.process(mapRootModel, wout);
			// A missing "return" value yields 0.
			int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
			return r;
		}catch(TemplateException e){
			// A StopException whose message starts with "return" is an early exit from the
			// template and still returns the "return" value; any other template error is logged
			// and falls through to 0.
			if( e instanceof StopException && e.getMessageWithoutStackTop().startsWith("return")){
				int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
				return r;
			}else{
				ERROR(" 처리중(tmpl) 오류(스크립트).", e);
			}
		}catch(IOException e) {
			ERROR(" 처리중 오류(io).", e);
		}catch(Exception e){
			ERROR(" 처리중 오류(unknown).", e);
		}finally{
			ctxRuntime.clearStack();
		}
		return 0;
	}

	@Override
	public int idle(long t) {
		return 0;
	}
	
	/**
	 * Activate를 체크하기 위한 쿼리
	 * 쿼리는 update query 
	 * 실행 결과가 1이상인 경우 active/ 0면 idle로한다.
	 * @return 1: active(default까지) , 0:normal : <0 error
	 */
	public int isActive(){
		// With no query configured the task counts as always active.
		if(queryActivate.trim().equals("")) return 1;
		Connection conn = null;
		Statement stmt = null;
		int upCnt = 0;
		
		try{
			conn = getConnection();
			if (conn == null) {
				ERROR(  "activate DB연결오류");   return -1;
			}	
			stmt = conn.createStatement();
			// The affected row count is the result: 0 means idle, any positive count active.
			upCnt = stmt.executeUpdate(queryActivate);
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			return upCnt;
		}catch(Exception e){
			ERROR("SQL/Java 오류", e);
			return -1;
		}finally{
				// The try nulls these after closing them, so this only closes what an exception
				// left open.
				if (stmt != null){
					try{
						stmt.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					stmt = null;
				}
				if (conn != null){
					try{
						conn.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					conn = null;
				}
		}
	}
}
