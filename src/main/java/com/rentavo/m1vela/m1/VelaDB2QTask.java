/*
 * Polls a database for batches of rows, maps each row through a FreeMarker template into a byte
 * record, and appends the records to a file queue. The file queue is committed before the database
 * transaction. init runs a "session" template once, and the SQL texts and limits it leaves in the
 * session map are copied into fields. Each doTask call then claims rows by stamping them with a
 * poll key, selects them back by that key and runs the "domap" template per row. It can also run
 * pre-accept, per-batch and clear SQL. The buffer, data model and runtime context are shared
 * across rows, and bValidateMode carries error state between calls. init must run before doTask
 * because fq and the SQL fields are only set there.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TemplateResultSetModel;
import com.rentavo.m1vela.ftl.VelaTemplates;
import com.rentavo.m1vela.ftl.obj.TObjSQL;

import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaDB2QTask extends AbstractTask {
	/**
	 * Process-wide count of instances that reached the end of init, lowered by removeInstance on
	 * finish, close or failure paths and clamped at zero.
	 */
	static private int activeIntances = 0;
	String procName = "";
	int[] posToks = new int[6];
	boolean bFinishOnNotFound = false;
	boolean bNoDataOnSelect = false;
	String sqlSelectPollKey = "";
	boolean bUseM1PollKey = false;
	/**
	 * Chooses setLong (true) or setString (false) for binding the poll key in every statement that
	 * takes it.
	 */
	boolean bPollTypeLong = true;
	String sqlUpdatePoll = "";
	String sqlUpdateAfterPoll = "";
	/**
	 * A negative value leaves the JDBC default timeout; zero or more is passed to setQueryTimeout
	 * on the poll statements.
	 */
	int queryTimeoutSecond = -1;
	String databaseCharset = "";
	@SuppressWarnings("unused")
	long timeInactiveTarget = 0;
	String sqlSelectPolled = "";
	String sqlPreAccept = "";
	String sqlClearPolled = "";
	String sqlForEach = "";
	String sqlFinish = "";
	String queryValidate = "";
	/**
	 * Set after SQL errors, other exceptions or failed closes; while true, doTask first runs
	 * validateConnection and does no polling until validation succeeds.
	 */
	boolean bValidateMode = false;
	int validateInterval = 0;
	String queryActivate = "";
	/**
	 * Milliseconds between isActive checks once the task has been found active.
	 */
	long queryActivateInterval = 1000;
	long checkInterval = 0;
	long tMark = 0;
	String tagDB = "";
	/**
	 * Milliseconds; when positive it enables DB alerts, and a poll whose key select, update and
	 * select times add up to more than this raises a delay alert.
	 */
	long queryThreshold = 0;
	
	/**
	 * Scratch buffer of 1 MiB that domap writes each record into; only the first mappedSize bytes
	 * of it are kept per row.
	 */
	byte[] dataQ = new byte[1024*1024];
	IPCFileQueue fq = null;
	/**
	 * doTask skips the database entirely while the file queue holds more than this many entries.
	 */
	long maxRemains = 100000;
	
	/**
	 * The root model and runtime context are shared by both templates and cleared before each run,
	 * so values from one row do not reach the next.
	 */
	Map mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	
	Template tmplSession = null;
	Template tmplDoMap = null;
	Object schedule = null;
	long countPrcessed = 0;
	
	String velaTask= "";
	
	public VelaDB2QTask(String tag){
		super(tag);
		setConfig(tag);
	}
	public VelaDB2QTask(String tag, Object schedule){
		super(tag);
		setConfig(tag);
		this.schedule = schedule;
	}
	/**
	 * Returns the count as it was before the increment.
	 */
	synchronized int addInstance(){
		return activeIntances++;
	}
	synchronized int removeInstance(){
		activeIntances--;
		if (activeIntances<0) activeIntances = 0;
		return activeIntances;
	}
	static public int getActiveInstances(){
		return activeIntances;
	}
	public void init(){
		
		// The velaTask property defaults to the config tag and selects which template set is
		// loaded.
		velaTask = getProperty("velaTask", getConfigTag());
		VelaTemplates vtmpls = new VelaTemplates(velaTask);
		
		// A non-empty tagDB overrides dataSourceName.
		tagDB = getProperty("tagDB", tagDB);  if (!tagDB.equals("")) {
			dataSourceName = tagDB;
			this.WARN("tagDB설정은 권장되지 않습니다. dataSourceName 설정으로 변경하시기 바랍니다.");
		}
		databaseCharset = getProperty("databaseCharset", databaseCharset);
		queryValidate = getProperty("queryValidate", queryValidate);
		validateInterval = getProperty("validateInterval", validateInterval);
		queryActivate = getProperty("queryActivate", queryActivate);
		queryTimeoutSecond = getProperty("queryTimeoutSecond", queryTimeoutSecond);
		queryActivateInterval = getProperty("queryActivateInterval", queryActivateInterval);
		queryThreshold = getProperty("queryThreshold", 1000);
		
			
			// These early returns happen before the try, so the finally block does not run and the
			// instance is not counted.
			if (!vtmpls.config()){ FATAL("템플릿 초기화에 실패했습니다.");return;}
			tmplSession = vtmpls.getEventTemplate("session");
			if (tmplSession==null) {FATAL(vtmpls.getAbsolutePath("session")+"가 존재하지 않습니다.");return;}
			tmplDoMap = vtmpls.getEventTemplate("domap");
			if (tmplDoMap==null) {FATAL(vtmpls.getAbsolutePath("domap")+"가 존재하지 않습니다.");return;}
		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", this.getConfigTag());
			mapRootModel.put("m1", ctxRuntime);
			if (schedule!=null){
				mapRootModel.put("schedule", schedule);
			} 
			// session template output is shown only when the root logger is at DEBUG
			Writer wout = nullOut;
			if (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))
				wout = sysOut;
			tmplSession.process(mapRootModel, wout);			
			// The session template reports failure by leaving return=false on the stack; the
			// default of true means a template that sets nothing counts as success.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if (rm == false) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				this.ERROR("세션초기화  처리오류:"+errmsg+" r="+rm);
				return;
			}
			// The property is only a fallback, because the session map value read below overrides
			// it.
			bNoDataOnSelect = Boolean.parseBoolean(getProperty("noDataOnSelect", "" + bNoDataOnSelect));

			countFetch = RuntimeContext.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);
			sqlUpdatePoll = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlUpdatePoll", "");
			sqlUpdateAfterPoll = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlUpdateAfterPoll", "");
			sqlSelectPollKey = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlSelectPollKey", "");
			// Any key text that starts with "m1.sequence" after trimming, in any case, switches
			// key generation to SMSSequence instead of running the text as SQL.
			bUseM1PollKey = sqlSelectPollKey.toLowerCase().trim().startsWith("m1.sequence");						
			bPollTypeLong = RuntimeContext.getIn(ctxRuntime.getMapSession(), "isPollKeyTypeLong", bPollTypeLong);
			sqlSelectPolled = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlSelectPolled", "");
			sqlPreAccept = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlPreAccept", "");
			sqlClearPolled = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlClearPolled", "").trim();
			sqlForEach = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlForEach", "");
			sqlFinish = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlFinish", "");
			queryActivate = RuntimeContext.getIn(ctxRuntime.getMapSession(), "queryActivate", queryActivate);		
			bFinishOnNotFound = RuntimeContext.getIn(ctxRuntime.getMapSession(), "finishOnNotFound", bFinishOnNotFound);
			bNoDataOnSelect = RuntimeContext.getIn(ctxRuntime.getMapSession(), "noDataOnSelect", bNoDataOnSelect);
						
			// The queue name is taken from the session map, then from the "queue" property, and
			// otherwise falls back to "unknownq".
			String qnm =  RuntimeContext.getIn(ctxRuntime.getMapSession(), "queue", getProperty("queue", "unknownq"));
			fq = new IPCFileQueue(qnm);						
			maxRemains = RuntimeContext.getIn(ctxRuntime.getMapSession(), "maxRemains", getProperty("maxRemains", maxRemains));			
			super.countDoMax = RuntimeContext.getIn(ctxRuntime.getMapSession(), "countDoMax", super.countDoMax);		
			moduleName = this.getConfigTag();
			TRACE("sqlUpdatePoll="+sqlUpdatePoll);
			TRACE("sqlSelectPollKey="+sqlSelectPollKey);
			TRACE("sqlSelectPolled="+sqlSelectPolled);
			TRACE("sqlForEach="+sqlForEach);
			TRACE("sqlFinish="+sqlFinish);
		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).",e);
			return;
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.",e);
			return;
		} catch (Exception e){
			ERROR("세션초기화  처리중 오류.",e);
			return;
		} finally {
			// The instance is counted even when the try block returns early after logging an
			// error.
			ctxRuntime.clearStack();
			this.addInstance();
		}
	}
	public void close(){
		this.removeInstance();
	}

	
	public int doTask() {
		if (bValidateMode) {
			int r  = validateConnection();
			// validateConnection returns 1 or -1; on -1 the call waits validateInterval ms and
			// reports no work.
			if(r>0) {
				bValidateMode = false;
			} else if(r!=0){
				if (validateInterval>0) {
					try {
						Thread.sleep(validateInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return 0;
			}
		}
		long nowMark = System.currentTimeMillis();
		// isActive runs at most once per checkInterval. After an inactive result checkInterval is
		// 0, so the check repeats on the next call; after an active result with the default 1000,
		// calls within the next 1000 ms skip it.
		if (checkInterval<(nowMark - tMark)){
			if (isActive() > 0) {
				checkInterval = queryActivateInterval;
				tMark = nowMark;
			} else {
				DEBUG("Active모드가 아닙니다.");
				checkInterval = 0;
				return 0;
			}
		}
		long 	tOpenQ = 0, 
				tWaitNQ = 0,
				tDbconn = 0,
				tSelKey =0 ,
				tUpdate = 0,
				tSelect = 0,
				tSendQ = 0,
				tUpdClr = -1,
				tCommit = 0;
		
 		markTime();
 		int r = 0;
 	
 		tOpenQ = markTime();

 		// Back-pressure: with maxRemains 100000 and 100001 queued entries, the call returns 0
 		// without opening a connection.
 		fq.touch(1);
 		if (fq.getCount()>maxRemains) {
 			TRACE(" 대상 큐["+fq.getName()+"]  에 잔량["+fq.getCount()+" ]이 한계["+maxRemains+"]를 초과하였습니다.");
 			
 			return (r  = 0);
 		}
 		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		PreparedStatement pstmtPreAccept = null;
		// Without a poll update there is nothing to claim rows with, so the task counts itself out
		// and returns -1.
		if (sqlUpdatePoll.equals("")) {FATAL("작업설정정보오류."+getConfigTag());removeInstance(); return -1;}
		try {
			markTime();
			conn = this.getConnection();
			// A missing connection switches to validate mode and raises an alert only when
			// queryThreshold is positive.
			if (conn==null) {this.ERROR("DB연결오류");bValidateMode = true;
				if (queryThreshold>0)
					IPCAlert.alertWithInterval(getConfigTag(), "DB연결 오류");
			return 0;}
			tDbconn = markTime();
			// Auto-commit is turned off so the poll update, pre-accept batch, per-batch SQL, clear
			// SQL and finish SQL all commit together after the queue commit.
			conn.setAutoCommit(false);
						
			markTime();
			boolean keyFetched = false;
			long pollkey = -1;
			
			// the poll key comes from the M1 sequence or from sqlSelectPollKey
			String sPollkey=null;
			if (bUseM1PollKey) {
				keyFetched = true;
				if (bPollTypeLong)
					pollkey = SMSSequence.nextSequence();
				else
					sPollkey = ""+SMSSequence.nextSequence();
				
			} else {
				stmt = conn.createStatement();
				if (queryTimeoutSecond>=0)
					stmt.setQueryTimeout(queryTimeoutSecond);
				rs = stmt.executeQuery(sqlSelectPollKey);
				if (rs.next()) {
					keyFetched = true;
					if (bPollTypeLong)
						pollkey = rs.getLong(1);
					else
						sPollkey = rs.getString(1);			
				}
				rs.close();rs = null;
				stmt.close();stmt = null;
			}
			tSelKey = markTime();
			// If no key is found and noDataOnSelect is false, pollkey stays -1 (or sPollkey stays
			// null) and the update below still runs with that value.
			if (!keyFetched && bNoDataOnSelect){
				if (this.bFinishOnNotFound) {
					doFinish(conn, countPrcessed);
					conn.commit();
					r =  -300;
					this.removeInstance();
				} else r = 0;
				conn.close();conn=null;
				return r;
			}
			// The poll update takes the key as its single parameter, and its update count becomes
			// the batch size upCnt. The after-poll update uses the same key, and its count is
			// ignored.
			pstmt = conn.prepareStatement(sqlUpdatePoll);
			if (queryTimeoutSecond>=0)
				pstmt.setQueryTimeout(queryTimeoutSecond);
			if (bPollTypeLong) 
				pstmt.setLong(1, pollkey);
			else 
				pstmt.setString(1, sPollkey);
			markTime();
			int upCnt = pstmt.executeUpdate();
			if (!sqlUpdateAfterPoll.equals("")) {
				pstmt.close();
				pstmt = null;
				pstmt = conn.prepareStatement(sqlUpdateAfterPoll);
				if (queryTimeoutSecond>=0)
					pstmt.setQueryTimeout(queryTimeoutSecond);
				if (bPollTypeLong) 
					pstmt.setLong(1, pollkey);
				else 
					pstmt.setString(1, sPollkey);
				pstmt.executeUpdate();
			}
			tUpdate = markTime();
			pstmt.close(); pstmt = null;
			
			// When nothing was claimed, noDataOnSelect mode rolls back and returns -301. Otherwise
			// finishOnNotFound decides between running the finish SQL and returning -300, or
			// returning 0.
			if (upCnt<=0) {
				r = 0;
				if (bNoDataOnSelect) {
					conn.rollback();
					conn.close();conn=null;
					return -301;
				}
				TRACE("발송할 데이터가 없습니다.");
				if (bFinishOnNotFound){
					doFinish(conn, countPrcessed);
					conn.commit();
					r =  -300;
					this.removeInstance();
				} else r = 0;
				conn.close();conn=null;
				return r;

			}
			// If the update claimed more rows than countFetch allows, the claim is rolled back and
			// the call reports no work.
			if (upCnt>this.countFetch){
				ERROR("FETCH 건수("+upCnt+")가 countFetch("+this.countFetch+") 보다 큽니다. countFetch 또는 pollupd.sql을 확인하세요. ");
				conn.rollback();
				conn.close();
				conn = null;
				return 0;
			}		
			TRACE("발송할 데이터("+ upCnt +") 검출.");
			pstmt = conn.prepareStatement(sqlSelectPolled);
			if (queryTimeoutSecond>=0)
				pstmt.setQueryTimeout(queryTimeoutSecond);
			
			// Sizing the fetch to the claimed count hints the driver to bring the whole batch in
			// one round trip.
			pstmt.setFetchSize(upCnt);
			if (bPollTypeLong) 
				pstmt.setLong(1, pollkey);
			else 
				pstmt.setString(1, sPollkey);
			markTime();
			rs = pstmt.executeQuery();
			tSelect =markTime();
			rs.setFetchSize(upCnt);
			int selCnt = 0;		
			boolean wStat = true;
			SQLSyntaxHelper hlprPreAccept = null;
			if (!sqlPreAccept.equals("")) {
				// SQLSyntaxHelper turns sqlPreAccept into JDBC SQL; its parameters are bound per
				// row from the "values" hash left by domap.
				hlprPreAccept = new SQLSyntaxHelper(sqlPreAccept);
				try {
					pstmtPreAccept = conn.prepareStatement(hlprPreAccept.getJdbcSql());								
				} catch (SQLException e) {
					throw e;
				}
			}
			ArrayList<byte[]> items = new ArrayList<byte[]>();
			// One model wraps the result set, so domap sees whichever row rs.next() has just moved
			// to.
			TemplateResultSetModel trs = new TemplateResultSetModel(rs,databaseCharset);
			int rowIdx = 0;
 			while(rs.next()) {
				Arrays.fill(dataQ,(byte)' ');
				
				selCnt++;				
				int mappedSize = 0;
				int mappedReturn = 0;
				Object paramForEach = null;
				try {					
					ctxRuntime.getMapStack().clear();
					mapRootModel.clear();
					mapRootModel.put("TASKNAME", this.getConfigTag());
					mapRootModel.put("m1", ctxRuntime);
					ByteSequence m1out = new ByteSequence(dataQ,0, dataQ.length);
					mapRootModel.put("target", m1out);
					mapRootModel.put("M1_OUTPUT", m1out);
					mapRootModel.put("rs", trs);
					mapRootModel.put("M1_RS", trs);
					if (schedule!=null){
						mapRootModel.put("schedule", schedule);
						mapRootModel.put("M1_SCHEDULE", schedule);
					} 					
					Writer wout = nullOut;
					tmplDoMap.process(mapRootModel, wout);
					// A value of -2 means the template did not set it. If domap leaves no
					// "return", mappedReturn is -2, the row is rejected and the whole batch is
					// rolled back.
					mappedSize = RuntimeContext.getIn(ctxRuntime.getMapStack(), "mappedSize",-2);
					mappedReturn = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return",-2);					
					paramForEach = ctxRuntime.getMapStack().get("values");
				} catch (TemplateException e1) {
					ERROR(" 처리중 오류(스크립트).",e1);
					return -3;
				} catch (IOException e1) {
					ERROR(" 처리중 오류(스크립트).",e1);
					return -2;
				}catch (Exception e1){
					ERROR(" 처리중 오류(스크립트).",e1);
					return -5;
				} finally {
					ctxRuntime.clearStack();
				}
				// A negative return stops the loop and marks the batch for rollback, including
				// rows already mapped.
				if (mappedReturn<0) {
					ERROR("지원하지 않는 입력데이터  ");
					wStat = false;
					break;
				} else if (mappedSize>0) {
								
					byte[] item= new byte[mappedSize];
					System.arraycopy(dataQ, 0, item, 0, mappedSize);
					items.add(item);													
					if (pstmtPreAccept!=null){

						if (paramForEach==null){
							ERROR("stack(\"values\")가 설정되지 않았습니다. (no Result)");
							return -4;
						}
						
						if (!(paramForEach instanceof TemplateHashModel)) {
							ERROR("stack(\"values\")가 TemplateHashModel 구현 인스턴스가 아닙니다. (no Result)");
							return -5;
						}
						TemplateHashModelEx phash = (TemplateHashModelEx)paramForEach;						
						TObjSQL.setValueAll(hlprPreAccept, pstmtPreAccept, phash, true, true);
						pstmtPreAccept.addBatch();
					}
				} else {
					ERROR("무시된  입력데이터  ");
				}
				rowIdx++;
				
			}
 			tSendQ =markTime();
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			if (pstmtPreAccept!=null) {
				pstmtPreAccept.executeBatch();
			}
			// The per-batch SQL receives the claimed row count as its countProcessed value.
			if (upCnt>=0){
				this.doForEach(conn, upCnt);
			}
			// The clear statement's update count replaces upCnt, so the return value and
			// countPrcessed follow the cleared rows from here on.
			if (!sqlClearPolled.equals("")) {
				pstmt = conn.prepareStatement(sqlClearPolled);
				if (queryTimeoutSecond>=0)
					pstmt.setQueryTimeout(queryTimeoutSecond);
				if (bPollTypeLong) 
					pstmt.setLong(1, pollkey);
				else 
					pstmt.setString(1, sPollkey);
				markTime();
				upCnt = pstmt.executeUpdate();
				tUpdClr = markTime();
				pstmt.close();
				pstmt = null;
			}	
			if (wStat) {
				markTime();
				// write all mapped items to the file queue as one batch before committing the DB
				if (items.size()>0){
					for (int z = 0; z < items.size(); z++) {
						byte[] d = items.get(z);
						if (z==0)
							r = fq.writeBuf(0, d, 0, d.length, true);
						else
							r = fq.writeBufNext(0, d, 0, d.length, true);
						if (r<0){
							ERROR("파일큐 " + fq.getName()+" 쓰기 오류 r=  "+r);
							fq.writeBufRollback();
							return r;
						}
					}
					r = fq.writeBufCommit();
					if (r<0){
						ERROR("파일큐 " + fq.getName()+" 커 오류 r=  "+r);
						fq.writeBufRollback();
						return r;
					}
				}
				conn.commit();
				tCommit = markTime();
			} else {
				conn.rollback();
				upCnt = -1;
			}
			// With countDoMax 1000, countPrcessed 950 and upCnt 60, the total of 1010 reaches the
			// limit, so the finish SQL runs and commits; the call still returns 60.
			if (super.countDoMax>0 && (countPrcessed+upCnt)>=super.countDoMax) {				
				this.removeInstance();
				this.doFinish(conn, countPrcessed);
				conn.commit();
			}
			conn.close();
			conn = null;
			countPrcessed += upCnt;
			DEBUG(String.format("tOpenQ=%d, tWaitNQ=%d, tDbconn=%d,tSelKey=%d,tUpdate = %d, tSelect=%d , tSendQ=%d,tUpdClr=%d, tCommit =%d ", tOpenQ, tWaitNQ, tDbconn, tSelKey,tUpdate, tSelect,tSendQ, tUpdClr, tCommit));
			// Only database time counts toward the threshold; queue writes and template work are
			// excluded.
			if (queryThreshold>0 && (tSelKey + tUpdate + tSelect)>queryThreshold){
				ERROR("DB지연 감지, "+ (tSelKey + tUpdate + tSelect) + "ms( "+tSelKey + "+"+tUpdate + "+"+tSelect + "). 설정값 "+queryThreshold+"ms");
				IPCAlert.alertWithInterval(getConfigTag(), "DB지연 감지, "+ (tSelKey + tUpdate + tSelect) + "ms( "+tSelKey + "+"+tUpdate + "+"+tSelect + "). 설정값 "+queryThreshold+"ms");
			}
			if (upCnt<0) {
				this.removeInstance();
			}
			return upCnt;
			
			
		} catch (SQLException e){
			// SQL failures are logged with the three poll statements, raise an alert when
			// queryThreshold is positive, and leave the next call in validate mode.
			ERROR("처리중 오류\n"+sqlSelectPollKey+"\n"+sqlUpdatePoll+"\n"+sqlSelectPolled, e);
			if (queryThreshold>0) {
				ERROR("DB오류 감지 ["+e.getMessage()+"]");
				IPCAlert.alertWithInterval(getConfigTag(), "DB오류 감지 ["+e.getMessage()+"]");
			}
			this.bValidateMode = true;
			return 0;
		} catch (Exception e){
			ERROR("비 SQL오류", e);
			this.bValidateMode = true;
			return 0;
		} finally {
			if (pstmtPreAccept!=null) {
				try {
					pstmtPreAccept.close();
				} catch (Exception e1) 			{  ERROR("pstmtForEach close", e1); bValidateMode = true;}pstmtPreAccept= null;
			}
			if (pstmt!=null) {
				try {
					pstmt.close();
				} catch (Exception e1) 			{  ERROR("pstmt close", e1); bValidateMode = true;}pstmt= null;
			}
			if (stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e1) 			{  ERROR("stmt close", e1); bValidateMode = true;}stmt= null;
			}
			if (rs!=null) {
				try {
					rs.close();
				} catch (Exception e1) 			{  ERROR("rs close", e1); bValidateMode = true;}rs= null;
			}
			// a connection still open here means an abnormal exit: roll back queue and DB
			if (conn!=null) {
				try {
					fq.writeBufRollback();
					conn.rollback();
					conn.close();
				} catch (Exception e1) 			{  ERROR("conn close", e1); bValidateMode = true;}finally {
					SMSConnectionFactory.releaseAll();
					this.INFO("모든 DB연결 해제.");
				}conn = null;
			}
		}
	}

	@Override
	public int idle(long t) {
		return 0;
	}
	
	/**
	 * Runs sqlFinish with the running processed count bound to countProcessed.
	 */
	public int doFinish(Connection conn, long countProcessed)  throws SQLException {
		return doSqlOnEvent(conn, sqlFinish, countProcessed);
	}
	public int  doForEach(Connection conn, long countProcessed)  throws SQLException {
		return doSqlOnEvent(conn, sqlForEach, countProcessed);
	}
	/**
	 * Blank SQL is a no-op. Otherwise every countProcessed placeholder is bound to the given long,
	 * the SQL is executed on the caller's transaction without committing, and SQL errors propagate
	 * to the caller.
	 */
	public int doSqlOnEvent(Connection conn, String sql, long countProcessed)  throws SQLException {
		if (sql.trim().equals("")) return 0;
		PreparedStatement pstmt = null;
		SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sql);
		try {
			pstmt = conn.prepareStatement(hlpr.getJdbcSql());
			hlpr.setLongAll(pstmt, "countProcessed", countProcessed);
			pstmt.execute();
			pstmt.close();pstmt = null;
		} catch (SQLException e){
			throw e;
		} finally {
			if (pstmt!=null) {
				pstmt.close();pstmt = null;
			}
		}
		return 0;
	}
	

	/**
	 * A blank validation query counts as valid. Otherwise the query's result is discarded, and
	 * only whether it runs without an exception decides 1 or -1.
	 */
	public int validateConnection() {
		if (queryValidate.trim().equals("")) return 1;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = this.getConnection();
			if (conn==null) {ERROR("validate DB연결오류");return -1;}
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(queryValidate);
			
			rs.close();rs = null;
			stmt.close(); stmt=null;
			conn.close();conn = null;
			INFO("validate DB연결성공");
			return 1;
		} catch (Exception e){
			ERROR("SQL/Java 오류",e);
			return -1;
		} finally {
			if (rs!=null) {
				try {
					rs.close();
				} catch (Exception e1) {e1.printStackTrace();} rs= null;
			}
			if (stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e1) {e1.printStackTrace();} stmt= null;
			}
			if (conn!=null) {
				try {
					conn.close();
				} catch (Exception e1) {e1.printStackTrace();} conn = null;
			}
		}		
	}

	/**
	 * A blank activation query means always active. Otherwise the query runs as an update and its
	 * row count is the result, so an update touching one row means active, zero rows means
	 * inactive, and -1 means failure.
	 */
	public int 	isActive(){
		if (queryActivate.trim().equals("")) return 1;
		Connection conn = null;
		Statement stmt = null;
		int upCnt = 0;
		try {
			conn = this.getConnection();
			if (conn==null) {ERROR("activate DB연결오류");return -1;}
			
			stmt = conn.createStatement();
			upCnt = stmt.executeUpdate(queryActivate);
			
			stmt.close(); stmt=null;
			conn.close();conn = null;
			return upCnt;
		} catch (Exception e){
			ERROR("SQL/Java 오류",e);
			return -1;
		} finally {
			if (stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e1) {e1.printStackTrace();} stmt= null;
			}
			if (conn!=null) {
				try {
					conn.close();
				} catch (Exception e1) {e1.printStackTrace();} conn = null;
			}
		}
		
	}	
}
