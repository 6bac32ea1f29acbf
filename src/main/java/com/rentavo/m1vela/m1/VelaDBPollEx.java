/*
 * Polls a database in batches and forwards each marked row to an IPC queue as a message built by a
 * FreeMarker template. init() runs a "session" template once, reads the SQL statements and flags
 * that the script leaves in the session map, and creates a writer for the configured queue. Each
 * doTask() call checks the optional activation query, opens the queue, reserves room for
 * countFetch messages, obtains a poll key, marks rows with sqlUpdatePoll, selects the marked rows,
 * and runs the "domap" template per row to fill dataQ before writing it to the queue. Queue writes
 * and the database transaction are committed together when every row maps and writes, and both are
 * rolled back otherwise. After a database failure the task switches to a validation mode until
 * validateConnection succeeds.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TemplateResultSetModel;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaDBPollEx extends AbstractTask {
	/**
	 * Static counter read through getActiveInstances(); init() increments it, and close() and the
	 * terminal failure paths of doTask() decrement it.
	 */
	private static int activeIntances = 0;
	String procName = "";
	int[] posToks = new int[3 * 2];
	/**
	 * When no rows are marked, this makes the pass run sqlFinish, commit and return -300 instead
	 * of returning 0.
	 */
	boolean bFinishOnNotFound = false;
	/**
	 * When true, a missing poll key or a zero-row marking update ends the pass early: the missing
	 * key returns 0 or -300, and the zero-row update rolls back and returns -301.
	 */
	boolean bNoDataOnSelect = false;
	/**
	 * Set when sqlSelectPollKey, trimmed and lowercased, starts with "m1.sequence"; the key then
	 * comes from SMSSequence instead of a query.
	 */
	boolean bUseM1PollKey = false;
	/**
	 * Chooses setLong/getLong or setString/getString for the poll key in every statement that
	 * binds or reads it.
	 */
	boolean bPollTypeLong = true;
	String sqlSelectPollKey = "";
	String sqlUpdatePoll = "";
	String sqlUpdateAfterPoll = "";
	/**
	 * Values below zero leave the driver default; any value of zero or more is passed to
	 * setQueryTimeout on each statement.
	 */
	int queryTimeoutSecond = -1;
	String databaseCharset = "";
	long timeInactiveTarget = 0;
	String sqlSelectPolled = "";
	String sqlClearPolled = "";
	SQLSyntaxHelper hlprSelectPollKey = null;
	SQLSyntaxHelper hlprUpdatePoll = null;
	SQLSyntaxHelper hlprSelectPolled = null;
	String sqlForEach = "";
	String sqlFinish = "";
	String queryValidate = "";
	boolean bValidateMode = false;
	int validateInterval = 0;
	String queryActivate = "";
	long queryActivateInterval = 1000;
	/**
	 * Zero forces the activation check on the next doTask(); after a successful check it holds
	 * queryActivateInterval, and tMark holds the time of that check.
	 */
	long checkInterval = 0;
	long tMark = 0;
	String tagDB = "";
	/**
	 * Milliseconds; init() defaults it to 1000. When above zero, slow passes and database errors
	 * also raise an IPCAlert, and when zero neither alert is sent.
	 */
	long queryThreshold = 0;
	IPCWriter mq = null;
	/**
	 * Output buffer of 204800 bytes, reused for every row, so one mapped message can never be
	 * longer than this.
	 */
	byte[] dataQ = new byte[200 * 1024];

	/**
	 * Root model shared by both templates; it is cleared and refilled before each process() call
	 * so values from an earlier row do not carry over.
	 */
	Map mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	Template tmplSession = null;
	Template tmplDoMap = null;
	Object schedule = null;
	/**
	 * Running total of upCnt across passes; doFinish() binds it as countProcessed.
	 */
	long countPrcessed = 0;
	String velaTask = "";

	/**
	 * Returns the count as it was before the increment.
	 */
	synchronized int addInstance() {
		return VelaDBPollEx.activeIntances++;
	}

	/**
	 * Clamps at zero, so extra calls (for example close() after a failure path already
	 * decremented) never leave the count negative.
	 */
	synchronized int removeInstance() {
		VelaDBPollEx.activeIntances--;
		if (VelaDBPollEx.activeIntances < 0)
			VelaDBPollEx.activeIntances = 0;
		return VelaDBPollEx.activeIntances;
	}

	public static int getActiveInstances() {
		return VelaDBPollEx.activeIntances;
	}
	

	public VelaDBPollEx(String tag) {
		super(tag);
		setConfig(tag);
	}

	public VelaDBPollEx(String tag, Object schedule) {
		super(tag);
		setConfig(tag);
		this.schedule = schedule;
	}

	/**
	 * Reads properties, runs the session template, and copies its settings into fields; the
	 * template's session map overrides the property defaults read earlier.
	 */
	@Override
	public void init() {

		this.velaTask = this.getProperty("velaTask", this.getConfigTag());
		VelaTemplates vtmpls = new VelaTemplates(this.velaTask);

		tagDB = this.getProperty("tagDB", tagDB);
		if (!tagDB.equals("")) {
			this.dataSourceName = tagDB;
			WARN("tagDB설정은 권장되지 않습니다. dataSourceName 설정으로 변경하시기 바랍니다.");
		}
		this.databaseCharset = this.getProperty("databaseCharset",
				this.databaseCharset);
		if (this.activeStandby() == 0) {
			this.queryActivate = this.getProperty("queryActivate",
					this.queryActivate);
		} else {
			this.queryActivate = this.getProperty("queryActivate",
					this.activateQuery());
		}

		this.validateInterval = this.getProperty("validateInterval",
				this.validateInterval);
		this.queryActivate = this.getProperty("queryActivate",
				this.queryActivate);
		this.queryTimeoutSecond = this.getProperty("queryTimeoutSecond",
				this.queryTimeoutSecond);
		this.queryActivateInterval = this.getProperty("queryActivateInterval",
				this.queryActivateInterval);
		// Defaults to 1000 ms when the property is absent.
		this.queryThreshold = this.getProperty("queryThreshold", 1000);

		// VelaTemplates 초기화
		if (!vtmpls.config()) {
			// These early returns come before the try block, so addInstance() is not called and mq
			// stays null when templates fail to load.
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}

		this.tmplSession = vtmpls.getEventTemplate("session");
		if (this.tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session")
					+ "가 존재하지 않습니다.");
			return;
		}
		this.tmplDoMap = vtmpls.getEventTemplate("domap");
		if (this.tmplDoMap == null) {
			FATAL(vtmpls.getAbsolutePath("domap")
					+ "가 존재하지 않습니다.");
			return;
		}

		try {
			this.ctxRuntime.getMapStack().clear();
			this.mapRootModel.clear();
			this.mapRootModel.put("TASKNAME", this.getConfigTag());
			this.mapRootModel.put("m1", this.ctxRuntime);
			if (this.schedule != null)
				this.mapRootModel.put("schedule", this.schedule);
			
			// Template output goes to stdout only when the root logger level is DEBUG; otherwise
			// it is discarded.
			Writer wout = (Logger.getRootLogger() == null ) ? nullOut : (Logger.getRootLogger().getLevel().equals(Level.DEBUG)?sysOut:nullOut);

			// 초기화시작.
			this.tmplSession.process(this.mapRootModel, wout);
			// The session script signals failure by setting "return" to false; when it sets
			// nothing, the default true lets init continue.
			boolean rm = RuntimeContext.getIn(this.ctxRuntime.getMapStack(),
					"return", true);
			if (!rm) {
				String errmsg = RuntimeContext.getIn(
						this.ctxRuntime.getMapStack(), "errorMsg", "no-message");
				
				this.ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}
			// 세션맵 복사 (스크립트 값을 이쪽에서 사용하기 위해)
			this.bNoDataOnSelect = Boolean.parseBoolean(this.getProperty("noDataOnSelect", ""+this.bNoDataOnSelect));

			// Every value below comes from the session map, falling back to the current field
			// value or an empty string.
			this.countFetch = RuntimeContext.getIn(this.ctxRuntime.getMapSession(),
					"countFetch", this.countFetch);
			this.sqlUpdatePoll = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "sqlUpdatePoll", "");
			this.sqlUpdateAfterPoll = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "sqlUpdateAfterPoll", "");
			this.sqlSelectPollKey = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "sqlSelectPollKey", "");
			// For example "  M1.Sequence " matches, so no key query is ever sent to the database.
			this.bUseM1PollKey = this.sqlSelectPollKey.toLowerCase().trim()
						.startsWith("m1.sequence");
	
			this.bPollTypeLong = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "isPollKeyTypeLong",
					this.bPollTypeLong);
			this.sqlSelectPolled = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "sqlSelectPolled", "");
			this.sqlClearPolled = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "sqlClearPolled", "").trim();
			// These helpers are refreshed at the start of each doTask() and decide the
			// callable-statement path for the key and polled selects.
			this.hlprSelectPollKey = new SQLSyntaxHelper(this.sqlSelectPollKey);
			this.hlprUpdatePoll = new SQLSyntaxHelper(this.sqlUpdatePoll);
			this.hlprSelectPolled = new SQLSyntaxHelper(this.sqlSelectPolled);
			this.sqlForEach = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "sqlForEach", "");
			this.sqlFinish = RuntimeContext.getIn(
					this.ctxRuntime.getMapSession(), "sqlFinish", "");
			this.bFinishOnNotFound = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "finishOnNotFound", this.bFinishOnNotFound);
			// This session value overrides the noDataOnSelect property read above.
			this.bNoDataOnSelect = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "noDataOnSelect", this.bNoDataOnSelect);	
			
			// Queue name lookup order: session "queue", then the "queue" property, then
			// "unknownq".
			String qnm = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "queue", this.getProperty("queue", "unknownq"));
			this.mq = new IPCWriter(qnm);
			this.moduleName = this.getConfigTag();
			
			this.TRACE("sqlUpdatePoll=" + this.sqlUpdatePoll);
			this.TRACE("sqlSelectPollKey=" + this.sqlSelectPollKey);
			this.TRACE("sqlSelectPolled=" + this.sqlSelectPolled);
			this.TRACE("sqlForEach=" + this.sqlForEach);
			this.TRACE("sqlFinish=" + this.sqlFinish);
		} catch (TemplateException e) {
			this.ERROR("세션초기화  처리중 오류(스크립트).", e);
		} catch (IOException e) {
			this.ERROR("세션초기화  처리중 오류.", e);
		} catch (Exception e) {
			this.ERROR("세션초기화  처리중 오류.", e);
		} finally {
			// Runs even when the session template throws or returns false, so those cases still
			// count as an active instance.
			this.ctxRuntime.clearStack();
			this.addInstance();
		}
	}

	@Override
	public void close() {
		this.removeInstance();

	}

	/**
	 * Returns the number of rows handled; 0 means nothing to do or a retryable failure, -300 means
	 * the finish step ran, -301 means marking found no rows in noDataOnSelect mode, and other
	 * negatives mean the task should stop.
	 */
	@Override
	public int doTask() {

		// 검증상태인가.
		if (this.bValidateMode == true) {
			// validateConnection() returns only 1 or -1, so any failure sleeps validateInterval ms
			// (when positive) and skips this pass.
			int r = this.validateConnection();
			if (r > 0)
				this.bValidateMode = false;
			else if (r != 0) {
				if (this.validateInterval > 0)
					try {
						Thread.sleep(this.validateInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				return 0;
			}
		}

		// Active 쿼리 검사.
		long nowMark = System.currentTimeMillis();
		// The activation query runs at most once per queryActivateInterval; with interval 1000,
		// tMark 5000 and now 5800, 1000 < 800 fails and the check is skipped.
		if (this.checkInterval < nowMark - this.tMark) {
			if (this.isActive() <= 0) {
				this.DEBUG("Active모드가 아닙니다.");
				// Resetting to zero makes the next call check activation again instead of waiting
				// a full interval.
				this.checkInterval = 0;
				return 0;
			}
			this.checkInterval = this.queryActivateInterval;
			this.tMark = nowMark;
		}
		// Benchmark Mark
		long tOpenQ = 0, tWaitNQ = 0, tDbconn = 0, tSelKey = 0, tUpdate = 0, tSelect = 0, tSendQ = 0, tUpdClr = -1, tCommit = 0;

		// Each stage is bracketed by markTime() calls, and the value from the closing call is kept
		// in the matching t* variable for the DEBUG line and the threshold check.
		this.markTime();
		int r = this.mq.open(this.mq.getTimeout());
		tOpenQ = this.markTime();
		// Codes -1 and -16 are treated as a timeout and the task keeps running; any other negative
		// code ends the task.
		if (r == -1 || r == -16) {
			this.TRACE(" 대상 큐 타임아웃." + this.mq.getName() + " E="
					+ IPCFunctions.strerror(r));
			return 0;
		}
		if (r < 0) {
			this.TRACE(" 대상 큐를 열  수 없습니다." + this.mq.getName() + " E="
					+ IPCFunctions.strerror(r));
			this.removeInstance();
			return r;
		}
		this.mq.touch();
		if (this.mq.stat() == 5) {
			this.mq.writeRollbackAll();
			this.TRACE(" 대상 큐 잔류 트랜잭션을 롤백합니다." + this.mq.getName() + " E="
					+ IPCFunctions.strerror(r));
		}
		// 생 여부 확인.
		if (!this.mq.counterPartIsAlive()) {
			if (this.schedule != null) {
				if (!this.mq.counterPartIsAlive(30)) {
					this.TRACE(" 대상 큐가 30초 이상 활성화되어 있지 않아 작업을 종료합니다." + this.mq.getName());
					r = -1;
					this.mq.close();
					this.removeInstance();
					return r;
				}
			}
			this.TRACE(" 대상 큐가 활성화되어 있지 않습니다." + this.mq.getName());
			r = 0;
			this.mq.close();
			this.removeInstance();
			return r;
		}
		this.markTime();
		// Reserves space for countFetch messages; -1 (no space) or a partial reservation returns 0
		// to retry later, while other negatives stop the task.
		r = this.mq.writeWait4N(this.countFetch, this.mq.getTimeout());
		tWaitNQ = this.markTime();
		if (r == -1) {
			this.TRACE(" 대상 큐에 여유공간이 없습니다." + this.mq.getName() + " E="
					+ IPCFunctions.strerror(r));
			this.mq.close();

			return 0;
		}
		if (r < 0) {
			this.TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다." + this.mq.getName()
					+ " E=" + IPCFunctions.strerror(r));
			this.mq.close();

			this.removeInstance();
			return r;
		}
		if (r < this.countFetch && this.countFetch > 0) {
			this.TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다." + this.mq.getName() + " E="
					+ IPCFunctions.strerror(r));
			this.mq.close();

			return 0;
		}

		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		// An empty marking statement means the session script did not configure the task, so it
		// stops with -1.
		if (this.sqlUpdatePoll.equals("")) {
			this.FATAL("작업설정정보오류." + this.getConfigTag());
			this.mq.close();
			this.removeInstance();
			return -1;
		}

		this.hlprSelectPollKey.refreshBoundedStat();
		this.hlprUpdatePoll.refreshBoundedStat();
		this.hlprSelectPolled.refreshBoundedStat();

		try {
			this.markTime();
			conn = this.getConnection();
			if (conn == null) {
				this.ERROR("DB연결오류");
				this.mq.close();
				// Entering validation mode makes the next passes wait for validateConnection()
				// before polling again.
				this.bValidateMode = true;
				if (this.queryThreshold > 0) {
					IPCAlert.alertWithInterval(this.getConfigTag(), "DB연결 오류");
				}
				return 0;
			}
			tDbconn = this.markTime();
			// Autocommit is off so marking, the after-poll and clear statements, and the
			// sqlForEach and sqlFinish statements commit or roll back as one unit, in step with
			// the queue.
			conn.setAutoCommit(false);
			this.markTime();

			// Select Key
			boolean keyFetched = false;
			long pollkey = -1;
			String sPollkey = null;
			// Key sources in order: the internal sequence, a callable statement when the JDBC SQL
			// starts with "{" and contains "call" after its first character (as in "{call
			// next_key(?)}"), or a plain query; only the first column of the first row is used.
			if (this.bUseM1PollKey) {
				keyFetched = true;
				if (this.bPollTypeLong) {
					pollkey = SMSSequence.nextSequence();
				} else {
					sPollkey = ("" + SMSSequence.nextSequence());
				}
			} else if (this.hlprSelectPollKey.getJdbcSql().trim()
					.startsWith("{")
					&& (this.hlprSelectPollKey.getJdbcSql().trim()
							.indexOf("call", 1) >= 0)) {
				stmt = conn.prepareCall(this.hlprSelectPollKey.getJdbcSql());
				CallableStatement cstmt = (CallableStatement) stmt;
				if (this.queryTimeoutSecond >= 0) {
					cstmt.setQueryTimeout(this.queryTimeoutSecond);
				}
				Hashtable hsh = new Hashtable();
				this.hlprSelectPollKey.setValueAll(cstmt, hsh, true, true);
				if (this.hlprSelectPollKey.hasOutputCursor()) {
					cstmt.execute();
					rs = this.hlprSelectPollKey.getOuputCursor(cstmt);
				} else {
					rs = cstmt.executeQuery();
				}
				if (rs.next()) {
					keyFetched = true;
					if (this.bPollTypeLong) {
						pollkey = rs.getLong(1);
					} else {
						sPollkey = rs.getString(1);
					}
				}
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
			} else {
				stmt = conn.createStatement();
				if (this.queryTimeoutSecond >= 0)
					stmt.setQueryTimeout(this.queryTimeoutSecond);
				rs = stmt.executeQuery(this.sqlSelectPollKey);
				if (rs.next()) {
					keyFetched = true;
					if (this.bPollTypeLong) {
						pollkey = rs.getLong(1);
					} else {
						sPollkey = rs.getString(1);
					}
				}
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
			}
			tSelKey = this.markTime();
			// Without noDataOnSelect the pass continues with pollkey -1 or a null string key bound
			// into the marking update.
			if (!keyFetched) {
				if (this.bNoDataOnSelect == true) {
					if (this.bFinishOnNotFound == true) {

						// post job.
						this.doFinish(conn, countPrcessed);
						conn.commit();
						r = -300;
						
						this.removeInstance();
					} else {
						r = 0;
					}

					conn.close();					
					conn = null;
					return r;
				}				
			}

			// Update Counter. (전송마킹)
			pstmt = conn.prepareStatement(this.sqlUpdatePoll);
			if (this.queryTimeoutSecond >= 0)
				pstmt.setQueryTimeout(this.queryTimeoutSecond);
			if (this.bPollTypeLong) {
				pstmt.setLong(1, pollkey);
			} else {
				pstmt.setString(1, sPollkey);
			}
			this.markTime();
			// upCnt is the number of rows tagged with this key; it later sets the fetch size and
			// is passed to sqlForEach.
			int upCnt = pstmt.executeUpdate();

			// Runs with the same key binding; its update count is ignored.
			if (!this.sqlUpdateAfterPoll.equals("")) {
				pstmt.close();
				pstmt = null;

				pstmt = conn.prepareStatement(this.sqlUpdateAfterPoll);
				if (this.bPollTypeLong) {
					pstmt.setLong(1, pollkey);
				} else {
					pstmt.setString(1, sPollkey);
				}
				pstmt.executeUpdate();
			}
			tUpdate = this.markTime();

			pstmt.close();
			pstmt = null;
			// When nothing was marked, noDataOnSelect rolls back and returns -301; otherwise the
			// finish step runs or the pass returns 0.
			if (upCnt <= 0) {
				r = 0;
				
				if (this.bNoDataOnSelect == true) {
					conn.rollback();
					conn.close();
					conn = null;
					return -301;
				}
				this.TRACE("발송할 데이터가 없습니다.");
				if (this.bFinishOnNotFound == true) {

					// post job.
					this.doFinish(conn, countPrcessed);
					conn.commit();					
					r = -300;					
					this.removeInstance();
				} else
					r = 0;

				this.mq.close();
				
				conn.close();
				conn = null;
				
				return r;
			}

			TRACE("발송할 데이터(" + upCnt + ") 검출.");

			// 마킹된 데이터 조회
			if (this.hlprSelectPolled.getJdbcSql().trim().startsWith("{")
					&& (this.hlprSelectPolled.getJdbcSql().trim()
							.indexOf("call", 1) >= 0)) {
				pstmt = conn.prepareCall(this.hlprSelectPolled.getJdbcSql());
				CallableStatement cstmt = (CallableStatement) pstmt;
				if (this.queryTimeoutSecond >= 0) {
					pstmt.setQueryTimeout(this.queryTimeoutSecond);
				}
				Hashtable<String, String> hsh = new Hashtable<String, String>();
				hsh.put("폴링키", this.bPollTypeLong ? String.valueOf(pollkey) : sPollkey);
				this.hlprSelectPolled.setValueAll(cstmt, hsh, true, true);

				this.markTime();
				
				if (this.hlprSelectPolled.hasOutputCursor()) {
					cstmt.execute();
					rs = this.hlprSelectPolled.getOuputCursor(cstmt);
				} else {
					rs = cstmt.executeQuery();
				}
			} else {
				pstmt = conn.prepareStatement(this.sqlSelectPolled);
				if (this.queryTimeoutSecond >= 0)
					pstmt.setQueryTimeout(this.queryTimeoutSecond);

				// SQL select의 Fetch Size지정.
				pstmt.setFetchSize(upCnt);

				if (this.bPollTypeLong) {
					pstmt.setLong(1, pollkey);
				} else {
					pstmt.setString(1, sPollkey);
				}

				this.markTime();

				rs = pstmt.executeQuery();
			}

			tSelect = this.markTime();

			rs.setFetchSize(upCnt);
			int selCnt = 0;
			boolean wStat = true;
			TemplateResultSetModel trs = new TemplateResultSetModel(rs,
					this.databaseCharset);
			int rowIdx = 0;
			// Each row is mapped by the domap template into dataQ and written as one queue
			// message.
			while (rs.next()) {
				// 매 row는 DATA버퍼를 초기화 한다.
				Arrays.fill(this.dataQ, (byte) ' ');
				// Row 갯수 카운트.
				selCnt++;

				int mappedSize = 0;
				int mappedReturn = 0;
				try {
					// A template exception returns -3, -2 or -5 with conn still open, so the outer
					// finally rolls back the queue and the database.
					this.ctxRuntime.getMapStack().clear();
					this.mapRootModel.clear();
					this.mapRootModel.put("TASKNAME", this.getConfigTag());
					this.mapRootModel.put("m1", this.ctxRuntime);
					ByteSequence m1out = new ByteSequence(this.dataQ,
							0, this.dataQ.length);
					this.mapRootModel.put("target", m1out);
					this.mapRootModel.put("M1_OUTPUT", m1out);

					this.mapRootModel.put("rs", trs);
					this.mapRootModel.put("M1_RS", trs);
					if (this.schedule != null) {
						this.mapRootModel.put("schedule", this.schedule);
						this.mapRootModel.put("M1_SCHEDULE", this.schedule);
					}

					Writer wout = this.nullOut;
					this.tmplDoMap.process(this.mapRootModel, wout);
					// Both default to -2 when the script leaves them unset, so a missing "return"
					// aborts the whole batch.
					mappedSize = RuntimeContext.getIn(
							this.ctxRuntime.getMapStack(), "mappedSize", -2);
					mappedReturn = RuntimeContext.getIn(
							this.ctxRuntime.getMapStack(), "return", -2);

				} catch (TemplateException e) {
					this.ERROR(" 처리중 오류(스크립트).", e);
					return -3;
				} catch (IOException e) {
					this.ERROR(" 처리중 오류(스크립트).", e);
					return -2;
				} catch (Exception e) {
					this.ERROR(" 처리중 오류(스크립트).", e);
					return -5;
				} finally {
					this.ctxRuntime.clearStack();
				}

				// A negative return stops the loop and marks the batch for rollback.
				if (mappedReturn < 0) {
					this.ERROR("지원하지 않는 입력데이터  ");
					wStat = false;
					break;
				}

				if (mappedSize > 0) {
					// target의 rowIdx에 해당하는 메세지를 1번블럭에 쓴다.
					// 이때 전송마크를 추가한다.
					int wr = this.mq.writeMarkAt(1, this.dataQ, 0, mappedSize,
							rowIdx);
					// A failed queue write also rolls back the whole batch.
					if (wr < 0) {
						this.FATAL("큐[" + this.mq.getName() + "]에 쓰기 실패("
								+ IPCFunctions.strerror(wr) + ")");
						wStat = false;
						break;
					}
				} else {
					// Rows with mappedSize of zero or less are skipped but still advance rowIdx,
					// so later rows keep their position.
					this.ERROR("무시된  입력데이터  ");
				}

				rowIdx++;
			}
			tSendQ = this.markTime();
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// 갱신 건수로 건별 후처리 SQL 수행
			if (upCnt >= 0)
				this.doForEach(conn, upCnt);

			// select이후 처리할 SQL clear Poll
			if (!this.sqlClearPolled.equals("")) {
				// Runs after all rows are read, bound with the same poll key.
				pstmt = conn.prepareStatement(this.sqlClearPolled);
				if (this.queryTimeoutSecond >= 0)
					pstmt.setQueryTimeout(this.queryTimeoutSecond);

				// 폴링키 바인드
				if (this.bPollTypeLong) {
					pstmt.setLong(1, pollkey);
				} else {
					pstmt.setString(1, sPollkey);
				}

				// update 수행
				this.markTime();
				// The clear statement's count replaces upCnt, so it becomes the pass's return
				// value and the amount added to countPrcessed.
				upCnt = pstmt.executeUpdate();
				tUpdClr = this.markTime();
				pstmt.close();
				pstmt = null;
			}

			// The queue is committed before the database.
			if (wStat == true) {

				this.markTime();
				this.mq.writeCommitAll();
				conn.commit();
				tCommit = this.markTime();
			} else {
				this.mq.writeRollbackAll();
				conn.rollback();
				// Returning -1 subtracts one from countPrcessed and decrements the instance count
				// below.
				upCnt = -1;
			}

			this.mq.close();
			conn.close();
			conn = null;
			this.countPrcessed += upCnt;
			this.DEBUG(String
					.format("tOpenQ=%d, tWaitNQ=%d, tDbconn=%d,tSelKey=%d,tUpdate = %d, tSelect=%d , tSendQ=%d,tUpdClr=%d, tCommit =%d ",
							tOpenQ, tWaitNQ, tDbconn, tSelKey, tUpdate,
							tSelect, tSendQ, tUpdClr, tCommit));
			// With threshold 1000, stage times 300 + 500 + 400 = 1200 exceed it and raise both a
			// log error and an alert.
			if (this.queryThreshold > 0
					&& (tSelKey + tUpdate + tSelect) > this.queryThreshold) {
				this.ERROR("DB지연 감지, " + (tSelKey + tUpdate + tSelect)
						+ "ms( " + tSelKey + "+" + tUpdate + "+" + tSelect
						+ "). 설정값 " + this.queryThreshold + "ms");
				IPCAlert.alertWithInterval(
						this.getConfigTag(),
						"DB지연 감지, " + (tSelKey + tUpdate + tSelect)
						+ "ms( " + tSelKey + "+" + tUpdate + "+"
						+ tSelect + "). 설정값 " + this.queryThreshold
						+ "ms");
			}

			if (upCnt < 0) {
				this.removeInstance();
			}
			return upCnt;

		} catch (SQLException e) {
			// SQL errors return 0 and switch to validation mode; the finally block then rolls back
			// the queue and the connection.
			this.ERROR("처리중 오류\n" + this.sqlSelectPollKey + "\n"
					+ this.sqlUpdatePoll + "\n" + this.sqlSelectPolled, e);
			if (this.queryThreshold > 0) {
				this.ERROR("DB오류 감지 [" + e.getMessage() + "]");
				IPCAlert.alertWithInterval(this.getConfigTag(),
						"DB오류 감지 [" + e.getMessage() + "]");
			}
			this.bValidateMode = true;
			return 0;
		} catch (Exception e) {
			this.ERROR("비 SQL오류", e);
			this.bValidateMode = true;
			return 0;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					this.ERROR("pstmt close", e);
					this.bValidateMode = true;
				}
				pstmt = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					this.ERROR("stmt close", e);
					this.bValidateMode = true;
				}
				stmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					this.ERROR("rs close", e);
					this.bValidateMode = true;
				}
				rs = null;
			}

			// conn is still non-null only when an exception or an in-loop return left it open, so
			// both sides are rolled back and all pooled connections released.
			if (conn != null) {
				try {
					this.mq.writeRollbackAll();
					this.mq.close();
					conn.rollback();
					conn.close();
				} catch (Exception e) {
					this.ERROR("conn close", e);
					this.bValidateMode = true;
				} finally {
					SMSConnectionFactory.releaseAll();
					this.INFO("모든 DB연결 해제.");
				}
				conn = null;
			}
			// Runs on every exit, including those that already closed the queue.
			this.mq.close();
		}
		
		
	}

	@Override
	public int idle(long t) {
		return 0;
	}

	/**
	 * Binds the cumulative countPrcessed, not this pass's count.
	 */
	public int doFinish(Connection conn, long countProcessed) throws SQLException {
		return this.doSqlOnEvent(conn, this.sqlFinish, countProcessed);
	}

	public int doForEach(Connection conn, long countProcessed) throws SQLException {
		return this.doSqlOnEvent(conn, this.sqlForEach, countProcessed);
	}

	/**
	 * Blank SQL is a no-op returning 0; SQL errors propagate to doTask(), which logs them and
	 * enters validation mode.
	 */
	public int doSqlOnEvent(Connection conn, String sql, long countProcessed) throws SQLException {

		if (sql.trim().equals("")) {
			return 0;
		}

		PreparedStatement pstmt = null;
		SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sql);

		try {
			pstmt = conn.prepareStatement(hlpr.getJdbcSql());

			// countProcessed 바인드 변수에 처리건수를 채운다.
			hlpr.setLongAll(pstmt, "countProcessed", countProcessed);

			pstmt.execute();

			pstmt.close();
			pstmt = null;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
		return 0;

	}

	/**
	 * Returns 1 when no validation query is set or the query runs, and -1 on a null connection or
	 * any exception; result rows are not read.
	 */
	public int validateConnection() {

		if (this.queryValidate.trim().equals("")) {
			return 1;
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = this.getConnection();
			if (conn == null) {
				this.ERROR("validate DB연결오류");
				return -1;
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(this.queryValidate);

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			this.INFO("validate DB연결성공");

			return 1;
		} catch (Exception e) {
			this.ERROR("SQL/Java 오류", e);
			return -1;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				conn = null;
			}

		}
	}

	/**
	 * Runs queryActivate as an update and returns its row count; doTask() treats zero or a
	 * negative result as inactive, and a blank query always counts as active.
	 */
	public int isActive() {
		if (this.queryActivate.trim().equals("")) {
			return 1;
		}

		Connection conn = null;
		Statement stmt = null;
		int upCnt = 0;
		try {
			conn = this.getConnection();
			if (conn == null) {
				this.ERROR("activate DB연결오류");
				return -1;
			}

			stmt = conn.createStatement();
			upCnt = stmt.executeUpdate(this.queryActivate);

			stmt.close();
			stmt = null;
			conn.close();
			conn = null;

			return upCnt;
		} catch (Exception e) {
			this.ERROR("SQL/Java 오류", e);
			return -1;
		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				conn = null;
			}

		}
	}

}
