/*
 * Moves database rows into an IPC queue in batches, turning each row into a fixed-layout byte
 * record with a FreeMarker template. init runs a "session" template once; that template fills the
 * runtime session map with the SQL statements and limits the task uses, and init then opens the
 * queue writer. Each doTask call does several things in order. It optionally re-validates the
 * database, checks the activation query, opens the queue and reserves room for countFetch records,
 * and claims rows. Rows are claimed either by one Oracle UPDATE ... RETURNING statement or by a
 * poll key that tags rows and then selects them. It maps every row through the "domap" template
 * and commits the queue writes and the database transaction together, or rolls both back. The
 * output buffer, template data model and runtime context are shared by all rows and all calls of
 * one instance.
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The fields below are reused across doTask calls and across rows without any locking, so two
 * concurrent doTask calls on one instance would overwrite each other's buffer, model and queue
 * state.
 */
public class VelaDBPollNew extends AbstractTask {
	Logger logger = Logger.getLogger(VelaDBPollNew.class.getName());
	/**
	 * Shared by every instance. init increments it in its finally block. close and several doTask
	 * exit paths decrement it through removeInstance, which clamps the count at zero.
	 */
	private static int activeIntances = 0;
	String procName = "";
	int[] posToks = new int[6];
	/**
	 * When the poll update claims no rows, true runs sqlFinish, commits and makes doTask return
	 * -300; false makes doTask return 0 so polling continues.
	 */
	boolean bFinishOnNotFound = false;
	/**
	 * Starts from the "noDataOnSelect" property and is then overridden by the session map value.
	 * When true, a poll that claims nothing rolls back and returns -301 instead of the finish
	 * handling.
	 */
	boolean bNoDataOnSelect = false;
	String sqlSelectPollKey = "";
	/**
	 * True when sqlSelectPollKey, trimmed and lower-cased, starts with "m1.sequence". The key then
	 * comes from SMSSequence.nextSequence() and the text is never run as SQL.
	 */
	boolean bUseM1PollKey = false;
	/**
	 * Chooses setLong or setString for parameter 1 in every statement that binds the poll key
	 * (update, after-poll update, select, clear).
	 */
	boolean bPollTypeLong = true;
	String sqlUpdatePoll = "";
	String sqlUpdateReturn = "";
	String sqlUpdateAfterPoll = "";
	/**
	 * A negative value leaves the driver default. Values of zero or more are applied to each
	 * statement doTask prepares, but not to the statements in validateConnection or isActive.
	 */
	int queryTimeoutSecond = -1;
	String databaseCharset = "";

	/**
	 * bValidateMode is set after any connection failure or SQL/other exception in doTask, and
	 * while it is set every doTask first runs validateConnection.
	 */
	long timeInactiveTarget = 0;
	String sqlSelectPolled = "";
	String sqlPreAccept = "";
	String sqlClearPolled = "";
	String sqlForEach = "";
	String sqlFinish = "";

	String queryValidate = "";
	boolean bValidateMode = false;
	int validateInterval = 0;

	/**
	 * An update statement whose affected-row count decides activation. More than zero rows means
	 * active, and an empty string means always active.
	 */
	String queryActivate = "";

	/**
	 * checkInterval starts at 0, so the first call always checks. Example: after an active result
	 * at tMark=5000 with queryActivateInterval 1000, calls up to time 6000 skip the check and the
	 * first call after 6000 checks again.
	 */
	long queryActivateInterval = 1000; // 1 second
	long checkInterval = 0;
	long tMark = 0;
	String tagDB = "";
	/**
	 * init always overwrites this with the "queryThreshold" property, defaulting to 1000. Any
	 * positive value also enables the alerts sent on connection and SQL errors.
	 */
	long queryThreshold = 0;// msec

	// output
	IPCWriter mq = null;

	/**
	 * 204800-byte record buffer that the domap template writes into through a ByteSequence view.
	 * It is refilled with spaces (byte 32) before every row so the previous row's bytes do not
	 * leak into the next record.
	 */
	byte[] dataQ = new byte[200 * 1024];

	/**
	 * Data model handed to both templates. It is cleared and rebuilt before each template run
	 * because the same map is reused for every row.
	 */
	Map mapRootModel = RootModel.create();
	/**
	 * Exposed to templates as "m1". Templates hand results back through its map stack ("return",
	 * "mappedSize", "values", "errorMsg") and its session map, which holds the SQL settings read
	 * in init.
	 */
	RuntimeContext ctxRuntime = new RuntimeContext();
	/**
	 * Template text output is written to nullOut and discarded. sysOut is used only for the
	 * session template, and only while the root logger level is exactly DEBUG.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	Template tmplSession = null;
	Template tmplDoMap = null;
	Object schedule = null;
	/**
	 * Running total of rows handled by committed batches. doFinish receives this value, and it is
	 * compared with countDoMax after each batch.
	 */
	long countPrcessed = 0;
	String velaTask = "";

	public VelaDBPollNew(String tag) {
		super(tag);
		setConfig(tag);

	}

	/**
	 * The schedule object is passed to the templates as "schedule"/"M1_SCHEDULE". A non-null
	 * schedule also lets doTask give up with -1 when the queue's counterpart has been inactive for
	 * 30 seconds.
	 */
	public VelaDBPollNew(String tag, Object schedule) {
		super(tag);
		setConfig(tag);
		this.schedule = schedule;
	}

	/**
	 * Returns the count as it was before the increment.
	 */
	synchronized int addInstance() {
		return activeIntances++;
	}

	synchronized int removeInstance() {
		activeIntances--;
		if (activeIntances < 0) {
			activeIntances = 0;
		}
		return activeIntances;
	}

	public static int getActiveInstances() {
		return activeIntances;
	}

	/**
	 * Order matters: properties first, then the templates, then the session template, and then the
	 * settings it produced. The early returns for a failed template configuration or a missing
	 * "session" or "domap" template happen before the try block, so those paths neither create the
	 * queue writer nor count an instance.
	 */
	public void init() {
		logger.debug("[" + logCaption + "]@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		logger.debug("[" + logCaption + "]VelaDBPollNew Version Start...................................");
		logger.debug("[" + logCaption + "]@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		// The template set is located by the "velaTask" property, which defaults to the task's
		// config tag.
		this.velaTask = getProperty("velaTask", this.getConfigTag());
		VelaTemplates vtmpls = new VelaTemplates(this.velaTask);

		// A non-empty tagDB overrides dataSourceName, and a warning is logged.
		this.tagDB = getProperty("tagDB", this.tagDB);
		if (!this.tagDB.equals(""))
		{
			this.dataSourceName = this.tagDB;
			logger.warn("[" + logCaption + "]tagDB설정은 권장되지 않습니다. "
					+ "dataSourceName 설정으로 변경하시기 바랍니다.");
		}
		this.databaseCharset = getProperty("databaseCharset", this.databaseCharset);
		this.queryValidate = getProperty("queryValidate", this.queryValidate);
		this.validateInterval = getProperty("validateInterval", this.validateInterval);

		// With activeStandby() equal to 0 the activation query comes only from the property.
		// Otherwise activateQuery() supplies the default. The session map can still override
		// either value later in init.
		if (this.activeStandby() == 0) {
			this.queryActivate = getProperty("queryActivate", this.queryActivate);
		} else {
			this.queryActivate = getProperty("queryActivate", activateQuery());
		}

		this.queryTimeoutSecond = getProperty("queryTimeoutSecond", this.queryTimeoutSecond);
		this.queryActivateInterval = getProperty("queryActivateInterval", this.queryActivateInterval);
		this.queryThreshold = getProperty("queryThreshold", 1000);

		if (!vtmpls.config()) {
			logger.fatal("[" + logCaption + "]템플릿 초기화에 실패했습니다.");
			return;
		}
		this.tmplSession = vtmpls.getEventTemplate("session");
		if (this.tmplSession == null) {
			logger.fatal("[" + logCaption + "]" + vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}

		this.tmplDoMap = vtmpls.getEventTemplate("domap");
		if (this.tmplDoMap == null) {
			logger.fatal("[" + logCaption + "]" + vtmpls.getAbsolutePath("domap") + "가 존재하지 않습니다.");
			return;
		}

		try {

			// Clears anything left in the stack and model so the session template sees only
			// TASKNAME, m1 and the optional schedule.
			this.ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", this.getConfigTag());
			mapRootModel.put("m1", this.ctxRuntime);
			if (this.schedule != null) {
				mapRootModel.put("schedule", this.schedule);
			}

			java.io.Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel()
					.equals(Level.DEBUG)) ? sysOut : this.nullOut;

			this.tmplSession.process(mapRootModel, wout);

			// The session template reports failure by putting "return" = false on the stack. When
			// the key is absent, the default true means success.
			boolean rm = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", true);
			if (!rm) {
				String errmsg = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "errorMsg", "no-message");
				logger.error("[" + logCaption + "]세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}
			// noDataOnSelect 설정
			this.bNoDataOnSelect = Boolean.parseBoolean(getProperty("noDataOnSelect", "" + this.bNoDataOnSelect));
			// Every setting from here on is read from the session map that the session template
			// filled. A key the template did not set keeps the field's current value or the empty
			// string.
			this.countFetch = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "countFetch", this.countFetch);
			this.sqlUpdatePoll = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlUpdatePoll", "");

			this.sqlUpdateAfterPoll = RuntimeContext
					.getIn(this.ctxRuntime.getMapSession(), "sqlUpdateAfterPoll", "");

			this.sqlUpdateReturn = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlUpdateReturn", "");

			this.sqlSelectPollKey = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlSelectPollKey", "");
			this.bUseM1PollKey = this.sqlSelectPollKey.toLowerCase().trim().startsWith("m1.sequence");
			this.bPollTypeLong = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "isPollKeyTypeLong",
					this.bPollTypeLong);
			this.sqlSelectPolled = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlSelectPolled", "");

			this.sqlPreAccept = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlPreAccept", "");

			// Only this statement is trimmed, so a whitespace-only sqlClearPolled counts as unset
			// in doTask.
			this.sqlClearPolled = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlClearPolled", "").trim();

			this.sqlForEach = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlForEach", "");
			this.sqlFinish = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlFinish", "");

			this.bFinishOnNotFound = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "finishOnNotFound",
					this.bFinishOnNotFound);
			this.bNoDataOnSelect = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "noDataOnSelect",
					this.bNoDataOnSelect);
			this.queryActivate = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "queryActivate",
					this.queryActivate);

			// The queue name is looked up in order: session "queue", then the "queue" property,
			// then "unknownq".
			String qnm = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "queue",
					this.getProperty("queue", "unknownq"));
			this.countDoMax = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "countDoMax", this.countDoMax);

			// doTask relies on this writer, so it only works after init has reached this line.
			this.mq = new IPCWriter(qnm);

			super.moduleName = this.getConfigTag();

			// dump query
			logger.debug("[" + logCaption + "]sqlUpdatePoll=" + this.sqlUpdatePoll);
			logger.debug("[" + logCaption + "]sqlUpdateReturn=" + this.sqlUpdateReturn);
			logger.debug("[" + logCaption + "]sqlSelectPollKey=" + this.sqlSelectPollKey);
			logger.debug("[" + logCaption + "]sqlSelectPolled=" + this.sqlSelectPolled);
			logger.debug("[" + logCaption + "]sqlForEach=" + this.sqlForEach);
			logger.debug("[" + logCaption + "]sqlFinish=" + this.sqlFinish);
		} catch (TemplateException e) {
			logger.error("[" + logCaption + "]세션초기화  처리중 오류(스크립트).", e);
			return;
		} catch (IOException e) {
			logger.error("[" + logCaption + "]세션초기화  처리중 오류.", e);
			return;
		} catch (Exception e) {
			logger.error("[" + logCaption + "]세션초기화  처리중 오류.", e);
			return;

		} finally {
			// Runs for every exit from the try block, including template errors, so the instance
			// is counted even when session setup failed.
			ctxRuntime.clearStack();
			this.addInstance();
		}
	}

	public void close() {
		this.removeInstance();
	}

	/**
	 * Return value: the row count of a committed batch; 0 for nothing done or retry later; -300
	 * when finished on not found; -301 for no data with noDataOnSelect; -1 for a failed batch or
	 * missing poll SQL; and other negatives for queue or template errors. The Oracle RETURNING
	 * path runs when sqlUpdateReturn is set, and every branch of it returns. Otherwise control
	 * falls through to the poll-key path.
	 */
	@Override
	public int doTask() {
		// validate process
		if (this.bValidateMode) {
			// validateConnection returns 1 or -1. A positive result leaves validate mode and
			// continues with this call. A negative result sleeps validateInterval ms when that
			// value is positive and returns 0, so the next call validates again.
			int r = validateConnection();
			if (r > 0) {
				this.bValidateMode = false;
			} else if (r == 0) {
				// use boolean return method to customize....
			} else {
				// 실패, r==(-1)
				if (this.validateInterval > 0) {
					try {
						Thread.sleep(this.validateInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return 0;
			}
		}
		// check active
		long nowMark = System.currentTimeMillis();
		if (this.checkInterval < (nowMark - this.tMark)) {
			if (this.isActive() <= 0) {
				logger.debug("[" + logCaption + "]Active모드가 아닙니다.");
				// Resetting the interval to 0 makes the very next call check activation again
				// instead of waiting.
				this.checkInterval = 0;
				return 0;
			} else {
				this.checkInterval = this.queryActivateInterval;
				this.tMark = nowMark;
			}
		}
		long tOpenQ = 0;
		long tWaitNQ = 0;
		long tDbconn = 0;
		long tSelKey = 0;
		long tUpdate = 0;
		long tSelect = 0;
		long tSendQ = 0;
		long tUpdClr = -1;
		long tCommit = 0;

		markTime();
		// -1 and -16 count as "data not ready". Those codes skip the whole body and reach the
		// timeout log at the end, which returns 0.
		int r = this.mq.open(this.mq.getTimeout());

		tOpenQ = markTime();
		if ((r == -1) || (r == -16)) {
			// data not ready
			// total processed is not updated.
			// no commit
			// no rollback
		} else {
			if (r < 0) {
				// 큐가 준비되지 않은 상태임
				// open error
				logger.debug("[" + logCaption + "] 대상 큐를 열  수 없습니다."
						+ this.mq.getName() + " E=" + IPCFunctions.strerror(r));
				this.removeInstance();
				return r;
			} else {

				this.mq.touch();
				// has lock: roll back leftover writes
				if (this.mq.stat() == 5) {
					this.mq.writeRollbackAll();
					logger.debug("[" + logCaption + "] 대상 큐 잔류 트랜잭션을 롤백합니다."
							+ this.mq.getName() + " E=" + IPCFunctions.strerror(r));
				}

				// Without a schedule, a dead counterpart returns 0 so the task is retried. With a
				// schedule, it returns -1 once the counterpart has been inactive for 30 seconds.
				// Both cases close the queue and decrement the instance count.
				if (!this.mq.counterPartIsAlive()) {

					// if counter-peer is not alived during 30 seconds, then
					// finish task.
					if ((this.schedule != null)
							&& !this.mq.counterPartIsAlive(30)) {
						logger.debug("[" + logCaption
								+ "] 대상 큐가 30초 이상 활성화되어 있지 않아 작업을 종료합니다."
								+ this.mq.getName());
						r = -1;
					} else {
						// use schedule to wait counter-peer for alived.
						logger.debug("[" + logCaption
								+ "] 대상 큐가 활성화되어 있지 않습니다."
								+ this.mq.getName());
						r = 0;
					}
					this.mq.close();

					this.removeInstance();
					return r;
				}

				markTime();
				// Reserves room for countFetch records. Example: with countFetch 100, a result of
				// 60 closes the queue and returns 0 without touching the database; -1 (no space)
				// does the same, and any other negative result also decrements the instance count.
				r = this.mq.writeWait4N(this.countFetch, this.mq.getTimeout());
				tWaitNQ = markTime();

				if (r == -1) {
					// 쓰기큐에 여유 공간이 없습니다.
					// 현재 쓰기작업을 종료합니다.
					logger.debug("[" + logCaption + "] 대상 큐에 여유공간이 없습니다."
							+ this.mq.getName() + " E=" + IPCFunctions.strerror(r));

					this.mq.close();
					return 0;

				} else if (r < 0) {
					logger.debug("[" + logCaption + "] 대상 큐에 트랜잭션을 시작할 수 없습니다."
							+ this.mq.getName() + " E=" + IPCFunctions.strerror(r));
					this.mq.close();
					this.removeInstance();
					return r;
				}
				if (r < this.countFetch && this.countFetch > 0) {
					logger.debug("[" + logCaption + "] 대상 큐에 쓰기 버퍼가 부족합니다."
							+ this.mq.getName() + " E=" + IPCFunctions.strerror(r));
					this.mq.close();
					return 0;
				}

				Connection conn = null;
				Statement stmt = null;
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				PreparedStatement pstmtPreAccept = null;
				// when Update Return Case
				if (!(this.sqlUpdateReturn.trim().equals(""))) {
					DEBUG("VelaDBPollNew Version");
					OraclePreparedStatement oraPstmt = null;
					OracleConnection oraConn = null;
					// Maps each returned column name to its 1-based return-parameter position.
					// readyForReturning fills it, and TemplateResultSetModel uses it so templates
					// can read the returned columns by name.
					Map<String, Integer> metaMap = new HashMap<String, Integer>(40);
					try {
						markTime();
						conn = getConnection();
						// On a missing connection: enter validate mode, send an alert only when
						// queryThreshold is positive, and return 0 so the call is retried.
						if (conn == null) {
							logger.error("[" + logCaption + "]DB연결오류");
							this.mq.close();
							this.bValidateMode = true;
							if (this.queryThreshold > 0) {
								IPCAlert.alertWithInterval(
										this.getConfigTag(),
										"DB연결 오류");
							}
							return 0;
						}
						tDbconn = markTime();

						// Autocommit is off so that the claim, the pre-accept batch, sqlForEach,
						// sqlFinish and the queue writes commit or roll back as one unit.
						conn.setAutoCommit(false);
						// Pooled connections wrap the driver connection, so it is unwrapped to
						// reach the Oracle-only RETURNING API. Other databases take the else
						// branch and return 0 on every call.
						if (conn.isWrapperFor(OracleConnection.class)) {
							logger.debug("[" + logCaption + "]DBCP Connection Unwrap for "
									+ "OracleConnection.class");
							oraConn = conn.unwrap(OracleConnection.class);
							markTime();

							// SQLSyntaxHelper turns the configured statement into JDBC SQL and
							// lists its output variables, which readyForReturning registers.
							SQLSyntaxHelper hlprUdateReturn = new SQLSyntaxHelper(
									this.sqlUpdateReturn);

							logger.debug("[" + logCaption + "]Returnig 지정 쿼리 : "
									+ hlprUdateReturn.getJdbcSql());

							oraPstmt = (OraclePreparedStatement) oraConn
									.prepareStatement(hlprUdateReturn
											.getJdbcSql());
							if (this.queryTimeoutSecond >= 0) {
								oraPstmt.setQueryTimeout(this.queryTimeoutSecond);
							}
							readyForReturning(oraPstmt,
									hlprUdateReturn.getOuputParams(), metaMap);
							markTime();
							int upCnt = oraPstmt.executeUpdate();
							tUpdate = markTime();
							// Nothing claimed. With noDataOnSelect, it rolls back and returns -301
							// while the queue stays open until the finally block closes it.
							// Otherwise the finish-on-not-found rule picks -300 (after sqlFinish
							// and a commit) or 0.
							if (upCnt <= 0) {
								r = 0;
								if (bNoDataOnSelect) {
									// no data: 작업을 종료합니다.
									oraPstmt.close();
									oraPstmt = null;
									conn.rollback();
									conn.close();
									conn = null;
									return -301;
								}
								TRACE("발송할 데이터가 없습니다.");
								if (this.bFinishOnNotFound) {
									this.doFinish(conn, this.countPrcessed);
									conn.commit();
									r = -300;
									this.removeInstance();
								} else {
									// ignore error
									r = 0;
								}
								this.mq.close();
								oraPstmt.close();
								oraPstmt = null;
								conn.close();
								conn = null;
								return r;
							}
							// The claim exceeded the reserved queue room. Example: countFetch 100
							// and upCnt 120 roll the claim back and return 0, so the rows stay
							// available for a later poll.
							if (upCnt > this.countFetch) {
								// ignore error

								logger.error("["
										+ logCaption
										+ "]FETCH 건수("
										+ upCnt
										+ ")가 countFetch("
										+ this.countFetch
										+ ") 보다 큽니다. "
										+ "countFetch 또는 sqlUpdateReturn.sql을 확인하세요. "

								);
								this.mq.close();
								oraPstmt.close();
								oraPstmt = null;
								conn.rollback();
								conn.close();
								conn = null;
								return 0;

							}
							logger.debug("[" + logCaption + "]발송할 데이터(" + upCnt
									+ ") 검출.");
							rs = oraPstmt.getReturnResultSet();
							// The fetch size equals the claimed row count, so all returned rows
							// can come back in one round trip.
							rs.setFetchSize(upCnt);
							int selCnt = 0;
							boolean wStat = true;

							// preaccpet
							SQLSyntaxHelper hlprPreAccept = null;
							// Prepared once per batch when sqlPreAccept is set. Each row written
							// to the queue adds one batch entry, and the batch runs after the loop
							// inside the same transaction.
							if (!this.sqlPreAccept.equals("")) {
								hlprPreAccept = new SQLSyntaxHelper(
										this.sqlPreAccept);
								// executepreAccept
								try {
									pstmtPreAccept = conn.prepareStatement(hlprPreAccept
											.getJdbcSql());
								} catch (SQLException e) {
									throw e;
								}
							}

							// created ResultSetModel to support metaMap.
							TemplateResultSetModel trs = new TemplateResultSetModel(
									rs, this.databaseCharset, metaMap);

							int rowIdx = 0;

							// Each row runs domap. The template writes the record into dataQ and
							// reports "return", "mappedSize" and optionally "values" on the stack.
							while (rs.next()) {
								Arrays.fill(this.dataQ, (byte) 32);
								selCnt++;
								int mappedSize = 0;
								int mappedReturn = 0;
								Object paramForEach = null;

								try {

									// Reset per row so values from the previous row's template run
									// cannot be read back as this row's results.
									ctxRuntime.getMapStack().clear();

									mapRootModel.clear();
									mapRootModel.put("TASKNAME", this.getConfigTag());
									mapRootModel.put("m1", this.ctxRuntime);
									ByteSequence m1out = new ByteSequence(
											this.dataQ, 0, this.dataQ.length);
									mapRootModel.put("target", m1out);
									mapRootModel.put("M1_OUTPUT", m1out);
									mapRootModel.put("rs", trs);
									mapRootModel.put("M1_RS", trs);

									if (this.schedule != null) {
										mapRootModel.put("schedule", this.schedule);
										mapRootModel.put("M1_SCHEDULE", this.schedule);
									}

									// template output is discarded
									java.io.Writer wout = this.nullOut;

									this.tmplDoMap.process(mapRootModel, wout);

									// -2 marks a key the template did not set. A mappedSize of
									// zero or less skips the row with a log entry. A negative
									// "return" aborts the whole batch.
									mappedSize = RuntimeContext
											.getIn(ctxRuntime.getMapStack(),
													"mappedSize", -2);
									mappedReturn = RuntimeContext
											.getIn(ctxRuntime.getMapStack(),
													"return", -2);
									paramForEach = ctxRuntime.getMapStack().get(
											"values");

								} catch (TemplateException e) {
									logger.error("["
											+ logCaption
											+ "] 처리중 오류(스크립트).", e);
									// These returns leave the connection open, so the outer
									// finally rolls back both the queue writes and the database
									// claim.
									return -3;
								} catch (IOException e) {
									logger.error("["
											+ logCaption
											+ "] 처리중 오류(스크립트).", e);
									return -2;
								} catch (Exception e) {
									logger.error("["
											+ logCaption
											+ "] 처리중 오류(스크립트).", e);
									return -5;
								} finally {
									ctxRuntime.clearStack();
								}

								// Stops the loop and marks the batch failed. The queue and
								// database are rolled back after the loop and the call returns -1.
								if (mappedReturn < 0) {
									logger.error("[" + logCaption
											+ "]지원하지 않는 입력데이터  ");
									wStat = false;
									break;
								}

								if (mappedSize > 0) {
									// mark time-out(post) on remain timerue
									int wr = mq.writeMarkAt(1,
											this.dataQ, 0, mappedSize, rowIdx);
									if (wr < 0) {
										logger.fatal("["
												+ logCaption
												+ "]큐["
												+ mq.getName()
												+ "]에 쓰기 실패("
												+ IPCFunctions.strerror(wr)
												+ ") FETCH순번(rowIdx=" + rowIdx + ")");
										wStat = false;
										break;
									} else {
										if (pstmtPreAccept != null) {
											// Pre-accept needs the template to leave a hash in
											// "values". A missing value returns -4 and a non-hash
											// value returns -5, and in both cases the finally
											// block rolls everything back.
											if (paramForEach == null) {
												logger.error(
														"[" + logCaption + "]"
																+ "stack(\"values\")"
																+ "가 설정되지 않았습니다." +
																" (no Result)");
												return -4;
											}
											if (!(paramForEach instanceof TemplateHashModel)) {
												logger.error(
														"[" + logCaption + "]"
																+ "stack(\"values\")"
																+ "가 TemplateHashModel "
																+ "구현 인스턴스가 아닙니다." +
																" (no Result)");
												return -5;
											}

											TemplateHashModelEx phash = (TemplateHashModelEx) paramForEach;
											// Binds the named variables of the pre-accept SQL from
											// the "values" hash before the row is added to the
											// batch.
											TObjSQL.setValueAll(hlprPreAccept, pstmtPreAccept, phash, true, true);
											pstmtPreAccept.addBatch();
										}
									}
								} else {
									logger.error("[" + logCaption + "]무시된  입력데이터  ");
								}
								rowIdx++;

							} // end of while
							// The RETURNING statement and its result set are closed before the
							// pre-accept batch and sqlForEach run on the same connection.
							tSendQ = markTime();
							oraPstmt.close();
							oraPstmt = null;
							rs.close();
							rs = null;
							if (pstmtPreAccept != null) {
								pstmtPreAccept.executeBatch();
							}
							// sqlForEach receives this batch's claimed count as countProcessed,
							// not the running total.
							if (upCnt >= 0) {
								doForEach(conn, upCnt);
							}

							// Queue writes are committed before the database. On a failed batch
							// both are rolled back and upCnt becomes -1.
							if (wStat) {
								markTime();
								this.mq.writeCommitAll();
								conn.commit();
								tCommit = markTime();
							} else {
								this.mq.writeRollbackAll();
								conn.rollback();
								upCnt = -1;
							}
							this.mq.close();

							// if max condition will be finished task with
							// lowest condition;
							if (this.countDoMax > 0
									&& (this.countPrcessed + upCnt) >= this.countDoMax) {
								this.removeInstance();
								this.doFinish(conn, this.countPrcessed);
								conn.commit();
							}
							conn.close();
							conn = null;
							oraConn = null;
							this.countPrcessed += upCnt;

							logger.debug("["
									+ logCaption
									+ "]"
									+ String.format(
											"tOpenQ=%d, tWaitNQ=%d, tDbconn=%d,"
													+ "tSelKey=%d,"
													+ "tUpdate = %d, tSelect=%d "
													+ ", tSendQ=%d,"
													+ "tUpdClr=%d, tCommit =%d ",
											tOpenQ, tWaitNQ, tDbconn, tSelKey,
											tUpdate, tSelect, tSendQ, tUpdClr,
											tCommit));

							// This path never sets tSelKey or tSelect, so only the update time
							// counts. Example: a threshold of 1000 with tUpdate 1200 logs an error
							// and sends an alert.
							if ((this.queryThreshold > 0)
									&& ((tSelKey + tUpdate + tSelect) > this.queryThreshold)) {
								logger.error("["
										+ logCaption
										+ "]DB지연 감지, "
										+ (tSelKey + tUpdate + tSelect)
										+ "ms( "
										+ tSelKey
										+ "+"
										+ tUpdate
										+ "+"
										+ tSelect
										+ "). "
										+ "설정값 "
										+ this.queryThreshold
										+ "ms");
								IPCAlert.alertWithInterval(
										this.getConfigTag(),
										"DB지연 감지, "
												+ (tSelKey + tUpdate + tSelect)
												+ "ms( "
												+ tSelKey
												+ "+"
												+ tUpdate
												+ "+"
												+ tSelect
												+ "). "
												+ "설정값 "
												+ this.queryThreshold
												+ "ms");
							}
							// A failed batch (upCnt -1) also counts as the instance ending.
							if (upCnt < 0) {
								this.removeInstance();
							}

							return upCnt;

						} else {
							logger.debug("["
									+ logCaption
									+ "]Oracle DBMS만 지원 하는 기능입니다.\n"
									+ " DBMS를 확인해 주세요");
							this.mq.close();
							conn.close();
							conn = null;
							return 0;

						}

					} catch (SQLException e) {
						logger.error("[" + logCaption + "]처리중 오류\n"
								+ this.sqlSelectPollKey + "\n"
								+ this.sqlUpdatePoll + "\n"
								+ this.sqlSelectPolled, e);
						if (this.queryThreshold > 0) {
							logger.error("[" + logCaption + "]DB오류 감지 ["
									+ e.getMessage() + "]");
							IPCAlert.alertWithInterval(
									this.getConfigTag(),
									"DB오류 감지 [" + e.getMessage() + "]");
						}
						this.bValidateMode = true;
						return 0;
					} catch (Exception e) {
						logger.error("[" + logCaption
								+ "]비 SQL오류", e);
						this.bValidateMode = true;
						return 0;

					} finally {

						if (pstmtPreAccept != null) {
							try {
								pstmtPreAccept.close();
							} catch (Exception e) {
								logger.error("["
										+ logCaption
										+ "]pstmtForEach close",
										e);
								this.bValidateMode = true;
							}
							pstmtPreAccept = null;
						}

						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
								logger.error("["
										+ logCaption
										+ "]rs close",
										e);
								this.bValidateMode = true;

							}
							rs = null;
						}
						if (conn != null) {
							try {
								this.mq.writeRollbackAll();
								this.mq.close();
								conn.rollback();
								conn.close();
							} catch (Exception e) {
								logger.error("["
										+ logCaption
										+ "]conn close",
										e);
								this.bValidateMode = true;

							} finally {

								SMSConnectionFactory.releaseAll();
								INFO("모든 DB연결 해제.");
							}
							conn = null;
						}
						this.mq.close();

					}
				}

				// otherwise poll with the poll key
				if (this.sqlUpdatePoll.equals("")) {
					logger.fatal("[" + logCaption + "]작업설정정보오류."
							+ this.getConfigTag());
					this.mq.close();
					this.removeInstance();
					return -1;
				}
				try {

					markTime();

					conn = getConnection();
					if (conn == null) {
						logger.fatal("[" + logCaption + "]DB연결오류");
						this.mq.close();
						this.bValidateMode = true;
						if (this.queryThreshold > 0) {
							IPCAlert.alertWithInterval(
									this.getConfigTag(),
									"DB연결 오류");
						}
						return 0;
					}
					tDbconn = markTime();

					conn.setAutoCommit(false);

					markTime();

					// The key comes from SMSSequence or from the first column of the first row of
					// sqlSelectPollKey. When that query returns no row, keyFetched stays false and
					// the key stays -1 or null.
					boolean keyFetched = false;
					long pollkey = -1;
					String sPollkey = null;
					if (this.bUseM1PollKey) {
						keyFetched = true;
						if (this.bPollTypeLong) {
							pollkey = SMSSequence.nextSequence();
						} else {
							sPollkey = "" + SMSSequence.nextSequence();
						}
					} else {
						stmt = conn.createStatement();
						if (this.queryTimeoutSecond >= 0) {
							stmt.setQueryTimeout(this.queryTimeoutSecond);
						}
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
					tSelKey = markTime();
					// Example: the key query returns no row. With noDataOnSelect false, the update
					// still runs with -1 or null bound. With it true, control goes to the else
					// branch for the finish-or-0 handling.
					if (keyFetched || !bNoDataOnSelect) {
						pstmt = conn.prepareStatement(this.sqlUpdatePoll);
						if (this.queryTimeoutSecond >= 0) {
							pstmt.setQueryTimeout(this.queryTimeoutSecond);
						}
						if (this.bPollTypeLong) {
							pstmt.setLong(1, pollkey);
						} else {
							pstmt.setString(1, sPollkey);
						}
						markTime();
						int upCnt = pstmt.executeUpdate();
						// Runs the after-poll update with the same key once the rows are tagged.
						// Its row count is ignored, and its time is included in tUpdate.
						if (!this.sqlUpdateAfterPoll.equals("")) {
							pstmt.close();
							pstmt = null;
							pstmt = conn
									.prepareStatement(this.sqlUpdateAfterPoll);
							if (this.queryTimeoutSecond >= 0) {
								pstmt.setQueryTimeout(this.queryTimeoutSecond);
							}
							if (this.bPollTypeLong) {
								pstmt.setLong(1, pollkey);
							} else {
								pstmt.setString(1, sPollkey);
							}
							pstmt.executeUpdate();
						}
						tUpdate = markTime();
						pstmt.close();
						pstmt = null;
						if (upCnt <= 0) {
							r = 0;
							if (this.bNoDataOnSelect) {
								// no data: 작업을 종료합니다.
								conn.rollback();
								conn.close();
								conn = null;
								return -301;
							}
							logger.debug("[" + logCaption + "]발송할 데이터가 없습니다.");
							if (this.bFinishOnNotFound) {
								this.doFinish(conn, this.countPrcessed);
								conn.commit();
								r = -300;
								this.removeInstance();
							} else {
								// ignore error
								r = 0;
							}
							this.mq.close();

							conn.close();
							conn = null;
							return r;
						}
						if (upCnt > countFetch) {
							// ignore error
							logger.error("[" + logCaption + "]FETCH 건수(" + upCnt
									+ ")가 countFetch(" + countFetch
									+ ") 보다 큽니다. " + "countFetch 또는 pollupd.sql을 확인하세요. "

							);
							this.mq.close();
							conn.rollback();
							conn.close();
							conn = null;
							return 0;
						}
						logger.debug("[" + logCaption + "]발송할 데이터(" + upCnt + ") 검출.");

						// Reads back the rows the poll update tagged, bound by the same key.
						pstmt = conn.prepareStatement(this.sqlSelectPolled);
						if (this.queryTimeoutSecond >= 0) {
							pstmt.setQueryTimeout(this.queryTimeoutSecond);
						}
						pstmt.setFetchSize(upCnt);
						if (this.bPollTypeLong) {
							pstmt.setLong(1, pollkey);
						} else {
							pstmt.setString(1, sPollkey);
						}

						markTime();
						rs = pstmt.executeQuery();
						tSelect = markTime();
						rs.setFetchSize(upCnt);
						int selCnt = 0;
						boolean wStat = true;

						// preaccpet
						SQLSyntaxHelper hlprPreAccept = null;
						if (!this.sqlPreAccept.equals("")) {
							hlprPreAccept = new SQLSyntaxHelper(
									this.sqlPreAccept);
							// executepreAccept
							try {
								pstmtPreAccept = conn.prepareStatement(hlprPreAccept
										.getJdbcSql());
							} catch (SQLException e) {
								throw e;
							}
						}

						// This model is built without metaMap, unlike the RETURNING path.
						TemplateResultSetModel trs = new TemplateResultSetModel(
								rs, this.databaseCharset);

						int rowIdx = 0;
						while (rs.next()) {

							Arrays.fill(this.dataQ, (byte) 32);
							selCnt++;
							int mappedSize = 0;
							int mappedReturn = 0;
							Object paramForEach = null;

							try {

								ctxRuntime.getMapStack().clear();

								mapRootModel.clear();
								mapRootModel.put("TASKNAME", this.getConfigTag());
								mapRootModel.put("m1", this.ctxRuntime);
								ByteSequence m1out = new ByteSequence(
										this.dataQ, 0, this.dataQ.length);
								mapRootModel.put("target", m1out);
								mapRootModel.put("M1_OUTPUT", m1out);
								mapRootModel.put("rs", trs);
								mapRootModel.put("M1_RS", trs);

								if (this.schedule != null) {
									mapRootModel.put("schedule", this.schedule);
									mapRootModel.put("M1_SCHEDULE", this.schedule);
								}

								// template output is discarded
								java.io.Writer wout = this.nullOut;

								this.tmplDoMap.process(mapRootModel, wout);

								mappedSize = RuntimeContext
										.getIn(ctxRuntime.getMapStack(),
												"mappedSize", -2);
								mappedReturn = RuntimeContext.getIn(
										ctxRuntime.getMapStack(), "return", -2);
								paramForEach = ctxRuntime.getMapStack().get(
										"values");

							} catch (TemplateException e) {
								logger.error("["
										+ logCaption
										+ "] 처리중 오류(스크립트).", e);
								return -3;
							} catch (IOException e) {
								logger.error("["
										+ logCaption
										+ "] 처리중 오류(스크립트).", e);
								return -2;
							} catch (Exception e) {
								logger.error("["
										+ logCaption
										+ "] 처리중 오류(스크립트).", e);

								return -5;
							} finally {
								ctxRuntime.clearStack();
							}

							if (mappedReturn < 0) {
								logger.error("[" + logCaption
										+ "]지원하지 않는 입력데이터  ");
								wStat = false;
								break;
							}

							if (mappedSize > 0) {
								// mark time-out(post) on remain timerue
								int wr = mq.writeMarkAt(1,
										this.dataQ, 0, mappedSize, rowIdx);
								if (wr < 0) {
									logger.fatal("["
											+ logCaption
											+ "]큐["
											+ mq.getName()
											+ "]에 쓰기 실패("
											+ IPCFunctions
													.strerror(wr)
											+ ") FETCH순번(rowIdx="
											+ rowIdx
											+ ")");
									wStat = false;
									break;
								} else {

									if (pstmtPreAccept != null) {
										if (paramForEach == null) {
											logger.error("[" + logCaption + "]"
													+ "stack(\"values\")"
													+ "가 설정되지 않았습니다." +
													" (no Result)");
											return -4;
										}
										if (!(paramForEach instanceof TemplateHashModel)) {
											logger.error("[" + logCaption + "]"
													+ "stack(\"values\")"
													+ "가 TemplateHashModel "
													+ "구현 인스턴스가 아닙니다." +
													" (no Result)");
											return -5;
										}

										TemplateHashModelEx phash = (TemplateHashModelEx) paramForEach;
										TObjSQL.setValueAll(hlprPreAccept, pstmtPreAccept, phash, true, true);
										pstmtPreAccept.addBatch();
									}
								}
							} else {
								logger.error("[" + logCaption + "]무시된  입력데이터  ");
							}
							rowIdx++;

						} // end of while
						tSendQ = markTime();
						rs.close();
						rs = null;
						pstmt.close();
						pstmt = null;
						if (pstmtPreAccept != null) {
							pstmtPreAccept.executeBatch();
						}
						// sqlForEach receives the poll update's count, before any clear statement
						// replaces it.
						if (upCnt >= 0) {
							doForEach(conn, upCnt);
						}

						// perform sql that clears the polled records.
						if (!this.sqlClearPolled.equals("")) {
							pstmt = conn.prepareStatement(this.sqlClearPolled);
							if (this.queryTimeoutSecond >= 0) {
								pstmt.setQueryTimeout(this.queryTimeoutSecond);
							}
							if (this.bPollTypeLong) {
								pstmt.setLong(1, pollkey);
							} else {
								pstmt.setString(1, sPollkey);
							}
							markTime();
							upCnt = pstmt.executeUpdate();
							tUpdClr = markTime();
							pstmt.close();
							pstmt = null;

						}

						// Same commit order as the RETURNING path: queue first, then database. A
						// failure rolls back both and sets upCnt to -1.
						if (wStat) {
							markTime();
							this.mq.writeCommitAll();
							conn.commit();
							tCommit = markTime();
						} else {
							this.mq.writeRollbackAll();
							conn.rollback();
							upCnt = -1;
						}
						this.mq.close();

						// if max condition will be finished task with
						// lowest condition;
						if (this.countDoMax > 0
								&& (this.countPrcessed + upCnt) >= this.countDoMax) {
							this.removeInstance();
							this.doFinish(conn, this.countPrcessed);
							conn.commit();
						}
						conn.close();
						conn = null;
						this.countPrcessed += upCnt;

						logger.debug("["
								+ logCaption
								+ "]"
								+ String.format(
										"tOpenQ=%d, tWaitNQ=%d, tDbconn=%d,"
												+ "tSelKey=%d,"
												+ "tUpdate = %d, tSelect=%d "
												+ ", tSendQ=%d,"
												+ "tUpdClr=%d, tCommit =%d ",
										tOpenQ, tWaitNQ, tDbconn, tSelKey,
										tUpdate, tSelect, tSendQ, tUpdClr,
										tCommit));

						// Here the key query, poll update and select times all count toward the
						// threshold. Example: 300 + 500 + 400 = 1200 > 1000 triggers the alert.
						if ((this.queryThreshold > 0)
								&& ((tSelKey + tUpdate + tSelect) > this.queryThreshold)) {
							logger.error("["
									+ logCaption
									+ "]DB지연 감지, "
									+ (tSelKey + tUpdate + tSelect)
									+ "ms( "
									+ tSelKey
									+ "+"
									+ tUpdate
									+ "+"
									+ tSelect
									+ "). "
									+ "설정값 "
									+ this.queryThreshold
									+ "ms");
							IPCAlert.alertWithInterval(
									this.getConfigTag(),
									"DB지연 감지, "
											+ (tSelKey + tUpdate + tSelect)
											+ "ms( "
											+ tSelKey
											+ "+"
											+ tUpdate
											+ "+"
											+ tSelect
											+ "). "
											+ "설정값 "
											+ this.queryThreshold
											+ "ms");

						}
						if (upCnt < 0) {
							this.removeInstance();
						}
						return upCnt;
					} else {
						if (this.bFinishOnNotFound) {
							this.doFinish(conn, this.countPrcessed);
							conn.commit();
							r = -300;
							this.removeInstance();
						} else {
							// ignore error
							r = 0;
						}

						conn.close();
						conn = null;
						return r;

					}
				} catch (SQLException e) {
					logger.error("[" + logCaption + "]처리중 오류\n"
							+ this.sqlSelectPollKey + "\n"
							+ this.sqlUpdatePoll + "\n"
							+ this.sqlSelectPolled, e);
					if (this.queryThreshold > 0) {
						logger.error("[" + logCaption + "]DB오류 감지 ["
								+ e.getMessage() + "]");
						IPCAlert.alertWithInterval(this.getConfigTag(),
								"DB오류 감지 [" + e.getMessage() + "]");
					}
					this.bValidateMode = true;
					return 0;
				} catch (Exception e) {
					logger.error("[" + logCaption + "]비 SQL오류", e);
					this.bValidateMode = true;
					return 0;

				} finally {

					if (pstmtPreAccept != null) {
						try {
							pstmtPreAccept.close();
						} catch (Exception e) {
							logger.error("["
									+ logCaption
									+ "]pstmtForEach close",
									e);
							this.bValidateMode = true;

						}
						pstmtPreAccept = null;
					}
					if (pstmt != null) {
						try {
							pstmt.close();
						} catch (Exception e) {
							logger.error("["
									+ logCaption
									+ "]pstmt close",
									e);
							this.bValidateMode = true;

						}
						pstmt = null;
					}

					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							logger.error("["
									+ logCaption
									+ "]stmt close",
									e);
							this.bValidateMode = true;

						}
						stmt = null;
					}

					if (rs != null) {
						try {
							rs.close();
						} catch (Exception e) {
							logger.error("["
									+ logCaption
									+ "]rs close",
									e);
							this.bValidateMode = true;

						}
						rs = null;
					}

					// As in the RETURNING path, conn is non-null here only after an exception or
					// early return. Queue writes and the claim are rolled back, and all pooled
					// connections are released.
					if (conn != null) {
						try {
							this.mq.writeRollbackAll();
							this.mq.close();
							conn.rollback();
							conn.close();
						} catch (Exception e) {
							logger.error("["
									+ logCaption
									+ "]conn close",
									e);
							this.bValidateMode = true;

						} finally {

							SMSConnectionFactory.releaseAll();
							logger.info("["
									+ logCaption
									+ "]"
									+ "모든 DB연결 해제.");
						}
						conn = null;
					}
					this.mq.close();

				}
			}

		}
		// Reached only when the queue open returned -1 or -16.
		logger.debug("[" + logCaption + "] 대상 큐 타임아웃."
				+ this.mq.getName() + " E=" + IPCFunctions.strerror(r));
		return 0;

	}

	/**
	 * Performs no work and always returns 0.
	 */
	public int idle(long t) {

		return 0;
	}

	/**
	 * Runs sqlFinish in the caller's transaction. The caller commits it.
	 */
	public int doFinish(Connection conn, long countProcessed)
			throws SQLException {
		return doSqlOnEvent(conn, sqlFinish, countProcessed);
	}

	public int doForEach(Connection conn, long countProcessed)
			throws SQLException {
		return doSqlOnEvent(conn, sqlForEach, countProcessed);
	}

	/**
	 * A blank statement is a no-op. Otherwise every countProcessed variable in the SQL is bound as
	 * a long, and the statement runs once on the caller's connection without committing. SQL
	 * errors propagate to the caller, and the statement is closed either way. It always returns 0.
	 */
	public int doSqlOnEvent(Connection conn, String sql, long countProcessed)
			throws SQLException {
		if (sql.trim().equals("")) {
			return 0;
		}

		PreparedStatement pstmt = null;
		SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sql);
		try {

			pstmt = conn.prepareStatement(hlpr.getJdbcSql());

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
	 * Returns 1 when no validation query is set or when the query runs, and -1 on a missing
	 * connection or any exception. The result rows are not inspected: running without error is
	 * enough.
	 */
	public int validateConnection() {
		if (this.queryValidate.trim().equals("")) {
			return 1;
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			if (conn == null) {
				logger.error("[" + logCaption + "]validate DB연결오류");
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
			logger.info("[" + logCaption + "]validate DB연결성공");
			return 1;

		} catch (Exception e) {
			logger.error("[" + logCaption + "]SQL/Java 오류", e);
			return -1;
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// if close error, can't retry
					e.printStackTrace();
				}
				rs = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					// if close error, can't retry
					e.printStackTrace();
				}
				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					// if close error, can't retry
					e.printStackTrace();
				}
				conn = null;
			}
		}

	}

	//pre-compile metaMap
	public int readyForReturning(OraclePreparedStatement oraPstmt,
			ArrayList<SQLSyntaxHelper.SQLVariable> outps, Map<String, Integer> metaMap)
					throws SQLException {

		for (int i = 0; i < outps.size(); i++) {
			SQLSyntaxHelper.SQLVariable v = outps.get(i);
			logger.debug("["
					+ logCaption
					+ "]"
					+ (i + 1)
					+ "번째 컬럼명 : " + v.toString());
			metaMap.put(v.toString(), i + 1);
			switch (v.getType()) {
			case 0:
				oraPstmt.registerReturnParameter(i + 1, Types.VARCHAR);
				break;
			case 1:
				oraPstmt.registerReturnParameter(i + 1, Types.INTEGER);
				break;
			case 2:
				oraPstmt.registerReturnParameter(i + 1, Types.BIGINT);
				break;
			case 3:
				oraPstmt.registerReturnParameter(i + 1, Types.BLOB);
				break;
			case 4:
				oraPstmt.registerReturnParameter(i + 1, Types.CLOB);
				break;

			default:
				oraPstmt.registerReturnParameter(i + 1, Types.VARCHAR);
				break;
			}
		}

		return metaMap.size();
	}

	/**
	 * Returns 1 when no activation query is set. Otherwise it returns the update's affected-row
	 * count, so only a positive count marks the instance active, and it returns -1 on a missing
	 * connection or any exception. A new connection is taken and closed on each check.
	 */
	public int isActive() {
		if (this.queryActivate.trim().equals("")) {
			return 1;
		}

		Connection conn = null;
		Statement stmt = null;
		int upCnt = 0;
		try {
			conn = getConnection();
			if (conn == null) {
				logger.error("[" + logCaption + "]activate DB연결오류");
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
			logger.error("[" + logCaption + "]SQL/Java 오류", e);
			return -1;

		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					// if close error, can't retry
					e.printStackTrace();
				}
				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					// if close error, can't retry
					e.printStackTrace();
				}
				conn = null;
			}
		}

	}
}
