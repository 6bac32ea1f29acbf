/*
 * Polls a database for one schedule row per run and hands it to a worker thread. init runs the
 * "session" template once; it fills the three SQL strings, the instance limit and the activation
 * query into the runtime session map. Each doTask reads a poll key and locks the matching row with
 * the update SQL inside a transaction. It then loads that row into a column-label map and runs the
 * "domap" template on it to choose a sub-task. When a sub-task is chosen the update is committed
 * and a VelaFileQPoll or VelaDBPoll thread is started; otherwise it is rolled back.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaDBPoll31  extends AbstractTask
{
	/**
	 * Filled from the session map by init. The update SQL and the polled select both take the poll
	 * key as their only parameter, and doTask returns -1 while the update SQL is empty.
	 */
	String sqlSelectPollKey = "";
	String sqlUpdatePoll = "";
	String sqlSelectPolled = "";

	/**
	 * Shared by both template runs and cleared before each, so keys from the session run never
	 * reach the domap run.
	 */
	Map     mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();
	
	/**
	 * Template output is discarded here unless the root logger is at DEBUG, when it goes to
	 * standard output instead.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	
	Template	tmplSession = null;
	Template	tmplDoMap = null;
    
	/**
	 * A negative value keeps the JDBC default timeout; zero or more is set on every statement
	 * doTask creates.
	 */
	int queryTimeoutSecond = -1;
	int maxPollIntances = 0;  // 최대 동시 실행 가능한 인스턴스 개수.
	String queryActivate =""; 
	long queryActivateInterval = 1000;
	
	private String velaTask;

	/**
	 * checkInterval is the gap in milliseconds before isActive is asked again, and tMark is the
	 * time of the last active check; starting at 0 forces a check on the first doTask.
	 */
	long checkInterval=0 , tMark=0;
	
	
	public VelaDBPoll31( String tag ) {
		super(tag);
	}

	/**
	 * 환경설정을 읽고  탬플릿을 캐쉬에 로딩합니다.
	 */
	public void init( )
	{
		// 폴링작업 설정정보.

		if(  activeStandby() == 0) {
			// Without active/standby the default stays empty, which makes isActive report active;
			// otherwise the default comes from activateQuery().
			queryActivate = getProperty("queryActivate", queryActivate);
		}
		else {
		    queryActivate = getProperty("queryActivate", activateQuery());
		}
		queryTimeoutSecond = getProperty("queryTimeoutSecond", queryTimeoutSecond);
	    queryActivateInterval = getProperty("queryActivateInterval", queryActivateInterval);

		// Vela작업정보.
		velaTask = getProperty("velaTask", getConfigTag());

		// Each failure below ends init early with the SQL fields still empty, so every later
		// doTask returns -1.
		VelaTemplates vtmpls = new VelaTemplates(velaTask);
		if( vtmpls.config() ==  false) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}
		
		tmplSession = vtmpls.getEventTemplate("session");
		if(tmplSession == null) {
			FATAL( vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}

		tmplDoMap = vtmpls.getEventTemplate("domap");
		if(tmplDoMap == null) {
			FATAL( vtmpls.getAbsolutePath("domap") + "가 존재하지 않습니다.");
			return;
		}
		
	    
	    // 스크립트 실행 =========================
		try {

			ctxRuntime.getMapStack().clear(); // 사용자 데이터 스택(package visible)
			
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);

			
			Writer wout = nullOut;
			if( Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))  wout = sysOut;
			
			tmplSession.process(mapRootModel, wout);			
			// The session template signals failure by putting return=false on the stack; a missing
			// key counts as success.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if( rm == false ) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg",  "no-message");
				ERROR("세션초기화 "  + " 처리오류:" + errmsg  + " r=" + rm);
				return;
			}

			// Values the session template stored in the session map; absent keys give empty SQL,
			// or keep the instance limit and activation query read so far.
			sqlUpdatePoll = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlUpdatePoll", "");
			sqlSelectPollKey = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlSelectPollKey", "");
			sqlSelectPolled = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlSelectPolled", "");
			maxPollIntances = RuntimeContext.getIn(ctxRuntime.getMapSession(), "maxPollIntances" , maxPollIntances);
			queryActivate = RuntimeContext.getIn(ctxRuntime.getMapSession(), "queryActivate" , queryActivate);
			
			this.moduleName = getConfigTag();
						
		}catch (TemplateException e) {
			ERROR("세션초기화 " + " 처리중 오류(스크립트).", e);
			return;
		}catch (IOException e) {
			ERROR("세션초기화 " + " 처리중 오류.", e);
			return;
		} catch( Exception e ) {
			ERROR("세션초기화 " + " 처리중 오류.", e);
			return;
		}
		finally {
			// Runs on every path, so stack data from this run cannot leak into the first domap
			// run.
			ctxRuntime.clearStack();
		}
		// =========================
		
	}	

	public void close( ) {
	}

	/**
	 * 폴링키에 해당하는 Row를 잠긴상태로 만들고
	 * 발송작업이 지정되면 별도 스레드에서 비동기적으로 DB발송을 처리한다.
	 * 
	 */
	public int doTask() {
		
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		if( sqlUpdatePoll.equals("") ) {
			FATAL("작업설정정보오류." + getConfigTag());
			return -1;
		}
		
		// 최대동시실행제한.
		if (maxPollIntances > 0 ) {
			// The count comes from VelaDBPoll's static counters, so it covers workers started by
			// any poller. If it is still at the limit after waiting waitOnNoData, this run returns
			// -302 without touching the database.
			if( VelaDBPoll.getActiveInstances() >= maxPollIntances) {
				
				VelaDBPoll.waitActiveInstances((int)super.waitOnNoData);				
				if( VelaDBPoll.getActiveInstances() >= maxPollIntances ) {
					INFO("현재 DB발송 작업 스레드가 최대치입니다. maxPollIntances=" + maxPollIntances);
					return -302; 
				}
				
				INFO("대기중 ... DB발송 작업 스레드가 회수되었습니다. =" + VelaDBPoll.getActiveInstances());
			}
		}
		
		// 사용자수동 OFF확인.============================.
		long nowMark = System.currentTimeMillis();
		// With an interval of 1000 and an active check at t=5000, a call at 5500 skips the check
		// (1000 < 500 is false) while one at 6001 runs it (1000 < 1001).
		if( checkInterval < (nowMark -tMark ) ) {
			int isActv = isActive();
			if( isActv <= 0 ) {
				DEBUG( "Active모드가 아닙니다.");
				// Resetting to zero keeps the check running on every call while inactive.
				checkInterval = 0;
				return 0;
			}
			checkInterval = queryActivateInterval;
			tMark = nowMark;
		}

		// =========================
		try {
			
			conn = getConnection();
			if( conn == null ) {
				ERROR("DB연결오류");
				return 0;
			}
			
			// 트랜젹션.
			conn.setAutoCommit( false );
			
			stmt = conn.createStatement();

			if(queryTimeoutSecond >=0 )
				stmt.setQueryTimeout(queryTimeoutSecond);
			
			rs = stmt.executeQuery( sqlSelectPollKey );
			// With no row the key stays -1 and is still bound into the update.
			long pollkey = -1;
			if(rs.next()) {
				pollkey = rs.getLong(1);
			}
			rs.close();rs = null;
			stmt.close();stmt = null;

			// 락걸림.
			pstmt = conn.prepareStatement(sqlUpdatePoll );
			if(queryTimeoutSecond >=0 )
				pstmt.setQueryTimeout(queryTimeoutSecond);
			
			pstmt.setLong(1, pollkey);
			
			int upCnt = pstmt.executeUpdate();
			pstmt.close();pstmt = null;
			
			// 스케쥴이 없으면 종료.
			if(upCnt <=0 ) {
				// Zero rows means nothing to poll. More than one means the update SQL matched too
				// widely; both cases return 0 without a commit.
				TRACE("발송할 스케줄이  없습니다.");
				conn.close(); conn = null;
				return 0;
			}
			
			if( upCnt > 1 ) {
				TRACE("발송할 스케줄이 1건 이상입니다.SQL을 수정하세요.\n"+ sqlUpdatePoll );
				conn.close(); conn = null;
				return 0;
			}
			
			// =====================================				
			// SELECT                
			pstmt  = conn.prepareStatement( sqlSelectPolled );
			if(queryTimeoutSecond >=0 )
				pstmt.setQueryTimeout(queryTimeoutSecond);
			
			pstmt.setLong(1, pollkey);
			rs = pstmt.executeQuery();
			int selCnt = 0;
			
			boolean wStat = true;
			ResultSetMetaData meta = rs.getMetaData();
			rs.next();
			// LinkedHashMap keeps the select's column order, and keys are column labels, so SQL
			// aliases become the names the template sees.
			LinkedHashMap schedule = new LinkedHashMap();
			
			for (int c=0; c < meta.getColumnCount(); ++c) {
				schedule.put( meta.getColumnLabel(c+1), rs.getObject(c+1)  );
			}
			
			
	    // 스크립트 실행 =========================
			String subTask = "";
			int mappedReturn = 0;
			try {

				ctxRuntime.getMapStack().clear(); // 사용자 데이터 스택(package visible)
				
				mapRootModel.clear();
				mapRootModel.put("m1", ctxRuntime);
				mapRootModel.put("schedule", schedule);
				mapRootModel.put("M1_SCHEDULE", schedule);
				
				Writer wout = nullOut;
				if( Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))  wout = sysOut;
				
				tmplDoMap.process(mapRootModel, wout);
				
				// "subTask" wins; "M1_SUBTASK" is read only when it is empty or absent.
				subTask = RuntimeContext.getIn(ctxRuntime.getMapStack(), "subTask", "");
				if( subTask.equals("") ) {
					subTask = RuntimeContext.getIn(ctxRuntime.getMapStack(), "M1_SUBTASK", "");
				}
				
				// A template that never sets return yields -2, which the check below treats as an
				// error.
				mappedReturn = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", -2);
				
			}catch (TemplateException e) {
				// These early returns still pass through the outer finally, which rolls back the
				// lock update and releases the connections.
				ERROR( " 처리중 오류(스크립트).", e);
				return -3;
			}catch (IOException e) {
				ERROR( " 처리중 오류(스크립트).", e);
				return -2;
			} catch( Exception e ) {
				ERROR( " 처리중 오류(스크립트).", e);
				return -5;
			}
			finally {
				ctxRuntime.clearStack();
			}
			// =========================	
			
			if( mappedReturn < 0 ) {
				ERROR("스케줄처리 오류.  스크립트 리턴 =" + mappedReturn);
				return mappedReturn;
			}
			
			rs.close();rs = null;
			pstmt.close(); pstmt = null;					
			
			// 직접 발송처리================처리결과는 발송 스레드에서................
			if( subTask.equals( "") == false ) {
				String gname = "unknown";
				// The group number column, trimmed, becomes the worker's module name; "unknown" is
				// used when the column is absent or null.
				if( schedule != null && schedule.get("그룹고유번호") != null ) {
					gname = schedule.get("그룹고유번호").toString().trim();
				}
				
				// The lock update is made permanent before the worker thread starts.
				conn.commit(); 
				TRACE("발송할 스케줄 검출 발송작업=" + subTask + " for 그룹고유번호=" + gname); 
				
				AbstractTask task = null;
				
				// An "F:" prefix in any case selects a file-queue worker configured with the rest
				// of the string; "f:smsq" gives VelaFileQPoll with config "smsq". Any other value
				// is used whole as a VelaDBPoll config tag.
				if( subTask.toUpperCase().startsWith("F:")) {
					
					task = new VelaFileQPoll ( subTask.substring(2),  schedule);
					task.setConfig( subTask.substring(2));
					
				}
				else
				{
					task =  new VelaDBPoll( subTask, schedule  );
					task.setConfig( subTask);
				}
				
				task.setModuleName(gname);
				Thread t = new Thread(task);
				t.start();	
			}
			else {
				// Rolling back undoes the lock update, leaving the row as it was before this poll.
				conn.rollback();
				TRACE("발송할 스케줄 검출 발송작업이 스크립트에서 지정하지 않았습니다.");
			}
			conn.close(); conn = null;
			// upCnt can only be 1 here, because 0 and values above 1 returned earlier.
			return upCnt;

		} catch( SQLException e ){
			
			ERROR("처리중 오류\n" + sqlSelectPollKey + "\n" + sqlUpdatePoll + "\n" + sqlSelectPolled , e);
			
		} catch( Exception e ){
			
			ERROR("처리중 오류\n" + sqlSelectPollKey + "\n" + sqlUpdatePoll + "\n" + sqlSelectPolled  , e);
			
		} finally {
			if( pstmt != null ) {
				try { pstmt .close(); }catch( Exception e) { e.printStackTrace();}
				pstmt = null;
			}
			if( stmt != null ) {
				try { stmt .close(); }catch( Exception e) { e.printStackTrace();}
				stmt = null;
			}
			if( rs != null ) {
				try { rs .close(); }catch( Exception e) { e.printStackTrace();}
				rs = null;
			}
			// conn is still set only when an exception or early return left it open; it is rolled
			// back and closed, then all factory connections are released.
			if( conn != null ) {
				try { conn.rollback(); conn.close();}catch(Exception e){ERROR( "DB오류", e);}finally
				{
					SMSConnectionFactory.releaseAll();
					INFO("모든 DB연결 해제.");
				}
				conn = null;
			}
		}
		return 0;
	}

	public int idle( long elapseMill )   {
		return 0;
	}

	public int isActive() {
		
		// An empty activation query means always active, with no database access.
		if( queryActivate.trim().equals("")  == true ) return 1;
		 
		Connection conn = null;
		Statement stmt = null;
		int upCnt=0;

		try
		{
			conn = getConnection();
			if( conn == null ) {
				ERROR("activate DB연결오류");
				return -1;
			}
			stmt = conn.createStatement() ;
			// The update count is the result: doTask treats zero rows as inactive and one or more
			// as active, and an error's -1 also counts as inactive.
			upCnt = stmt.executeUpdate( queryActivate );
			stmt.close(); stmt = null;
			conn.close(); conn = null;
			return upCnt;
			
		}catch(Exception e ){
			ERROR( "SQL/Java 오류" , e);
			return -1;
		}finally {
			if( stmt != null ) {
				try { stmt .close(); }catch( Exception e) { e.printStackTrace();}
				stmt = null;
			}
			if( conn != null ) {
				try { conn.close();}catch(Exception e){ e.printStackTrace();}
				conn = null;
			}
		}
	}

}
