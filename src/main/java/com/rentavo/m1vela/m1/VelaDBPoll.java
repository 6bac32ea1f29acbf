/*
 * Polls a database in batches and forwards each claimed row, rendered by a FreeMarker template,
 * into an IPC queue, committing the queue writes and the database transaction together. init reads
 * task properties, runs the "session" template once, takes the SQL texts, fetch size and queue
 * name from the session map that template fills, and then counts the task in a static instance
 * counter. Each doTask call checks validation and active/standby state, opens the queue and waits
 * for space, gets a poll key, claims rows with sqlUpdatePoll and reads them back with
 * sqlSelectPolled. It then runs the "domap" template for each row to fill dataQ, writes the result
 * to the queue, and commits or rolls back both sides. Fields such as bValidateMode,
 * tMark/checkInterval, lastUpdatedCount and countPrcessed carry state between doTask calls, and
 * the close, finish and failure paths decrement the shared counter that waitActiveInstances waits
 * on.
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
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaDBPoll extends AbstractTask {
	/**
	 * Count of running poll tasks across all instances; it is changed only inside instanceLock by
	 * addInstance/removeInstance, and getActiveInstances reads it without taking the lock.
	 */
	private static Integer activeIntances = 0;
	/**
	 * Monitor for the counter; each removeInstance calls notify on it, which wakes one thread
	 * blocked in waitActiveInstances.
	 */
	private static final Object instanceLock = new Object();

	String procName = "";
	int[] posToks = new int[6];
	/**
	 * When true, a poll that finds nothing runs sqlFinish, commits, decrements the instance
	 * counter and returns -300 instead of 0.
	 */
	boolean bFinishOnNotFound = false;
	/**
	 * When true, a missing poll key ends the call before any update, and a poll update of zero
	 * rows is rolled back and returns -301.
	 */
	boolean bNoDataOnSelect = false;
	String sqlSelectPollKey = "";
	/**
	 * Set in init when sqlSelectPollKey, trimmed and lower-cased, starts with "m1.sequence"; the
	 * key then comes from SMSSequence and no key query is run.
	 */
	boolean bUseM1PollKey = false; // "m1.sequence"
	/**
	 * Picks both how the key is read (getLong vs getString) and how setPollkeyParams binds it
	 * (setLong vs setString).
	 */
	boolean bPollTypeLong = true; // DB 적용여부 Long/Varchar2
	String sqlUpdatePoll = ""; // a file holds SQL statement
	String sqlWakeup = ""; // a file holds SQL statement slect count(*) from
							// xxxTab where evt_st='00'
	String sqlUpdateAfterPoll = ""; // a file holds SQL statement
	int queryTimeoutSecond = -1; // QueryTimeout 설정, -1 설정되지 않은 경우
	String databaseCharset = ""; // RS 변환시 사용할 DB 캐릭터셋
	long timeInactiveTarget = 0;
	String sqlSelectPolled = ""; // a file holds SQL statement
	String sqlPreAccept = ""; // a file holds SQL statement
	String sqlClearPolled = ""; // a file holds SQL statement
								// update table set evt_st = 'otherst'
	String sqlForEach = ""; // a file holds SQL statement after each processed
	String sqlFinish = ""; // a file holds SQL statement called on Finish
	String queryValidate = ""; // a file holds SQL statement for validating the
								// connection (query result is ignored)
	boolean bValidateMode = false; // 단전시 활용
	/**
	 * Milliseconds doTask sleeps after a failed validation before returning 0; 0 or less means no
	 * sleep.
	 */
	int validateInterval = 0; // milli second
	/**
	 * Milliseconds refreshDatasourceWhenConnectionFail sleeps after releasing all connections; 0
	 * disables the sleep.
	 */
	protected long waitOnConnectionFail = 0;
	boolean refreshDatasourceWhenConnectionFail = false;
	String queryActivate = "";
	long queryActivateInterval = 1000; // queryActivate 재확인 간격(mSec)
	/**
	 * Starts at 0, so the first doTask call always runs isActive; after an active result it
	 * becomes queryActivateInterval, and it is reset to 0 whenever the task is found inactive.
	 */
	long checkInterval = 0;
	long tMark = 0;
	String tagDB = "";
	/**
	 * When above 0, connection failures and SQL errors raise alerts, and a poll whose key-select,
	 * update and select times add up to more than this many ms is reported as a delay.
	 */
	long queryThreshold = 0; // 지연 첵크용

	/**
	 * Set by checkWakeup and then by each poll that claims rows; while it is 0 or less, doTask
	 * only runs the wakeup query.
	 */
	int lastUpdatedCount = 0; // 종료조건 판단시 사용 SqlWakeup 지원할 대
							  // 가장 최근의 Update 건수
	IPCWriter mq = null;
	/**
	 * One reusable row buffer: it is blank-filled before each row, and domap writes into it
	 * through a ByteSequence spanning the whole array, so a mapped row can be at most 200*1024 =
	 * 204800 bytes.
	 */
	byte[] dataQ = new byte[200 * 1024]; // 200K, temporary buffer for queue
	/**
	 * Root data model for both templates; it is cleared and refilled before every template run,
	 * and doTask casts it to RootModel to set the transaction key and reach the TLogger.
	 */
	Map mapRootModel = RootModel.create();
	/**
	 * Exposed to templates as "m1"; templates hand results back through its map stack ("return",
	 * "mappedSize", "values", "errorMsg") and settings through its session map.
	 */
	RuntimeContext ctxRuntime = new RuntimeContext();

	/**
	 * Template text output is discarded through nullOut; only the session template writes to
	 * sysOut, and only when the root logger level is DEBUG.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	Template tmplSession = null;
	Template tmplDoMap = null;
	/**
	 * When non-null, it is put into every template model, and doTask uses it to change wakeup
	 * handling and inactive-queue handling.
	 */
	Object schedule = null; // schedule정보를 담고 있는 객체
	/**
	 * Running total of rows finished so far; it is passed to sqlFinish and compared with
	 * countDoMax.
	 */
	long countPrcessed = 0;
	String velaTask = "";

	public VelaDBPoll(String tag) {
		super(tag);
		setConfig(tag);
	}

	/**
	 * Same as the one-argument constructor, plus the schedule object that init and doTask expose
	 * to the templates.
	 */
	public VelaDBPoll(String tag, Object schedule) {
		super(tag);
		setConfig(tag);
		this.schedule = schedule;
	}

	/**
	 * Returns the count as it was before the increment; init calls this from its finally block, so
	 * the task is counted even when the session setup threw.
	 */
	synchronized int addInstance() {
		synchronized (instanceLock) {
			Integer r = activeIntances;
			activeIntances++;
			return r;
		}
	}

	/**
	 * Clamps the count at 0 so that repeated removal from several exit paths cannot make it
	 * negative, and returns the new count, not the old one.
	 */
	synchronized int removeInstance() {
		synchronized (instanceLock) // waitActiveInstances()을 대기중인 태
									// 스크 자원반환 대기
		{
			Integer r = activeIntances;
			activeIntances--;
			if (activeIntances < 0) {
				activeIntances = 0;
			}
			instanceLock.notify();
			return activeIntances;
		}
	}

	public static int getActiveInstances() {
		return activeIntances;
	}

	/**
	 * Blocks for up to timeout ms (0 waits until notified, as in Object.wait) for a removeInstance
	 * notification, then returns the current count; an interrupt is printed and swallowed.
	 */
	public static int waitActiveInstances(int timeout) {
		synchronized (instanceLock) {
			try {
				instanceLock.wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return activeIntances;
	}

	public void init() {
		// Names the template set to load; it defaults to the config tag.
		velaTask = getProperty("velaTask", getConfigTag());

		// 경로 초기화
		VelaTemplates vtmpls = new VelaTemplates(velaTask);

		tagDB = getProperty("tagDB", tagDB);
		// A non-empty tagDB overrides dataSourceName and logs a warning.
		if (!tagDB.equals("")) {
			this.dataSourceName = tagDB;
			WARN("tagDB설정은 권장되지 않습니다. dataSourceName 설정으로 변경하시기 바랍니다.");
		}
		// 필수설정
		databaseCharset = getProperty("databaseCharset", databaseCharset);

		// Validation용 설정들
		queryValidate = getProperty("queryValidate", queryValidate);
		validateInterval = getProperty("validateInterval", this.validateInterval);

		// Active / Standby
		if (this.activeStandby() == 0) {
			// When activeStandby() is 0, the query comes only from the property, which defaults to
			// empty and which isActive treats as always active; otherwise activateQuery() supplies
			// the default.
			queryActivate = getProperty("queryActivate", queryActivate);
		} else {
			queryActivate = getProperty("queryActivate", activateQuery());
		}

		queryTimeoutSecond = getProperty("queryTimeoutSecond", this.queryTimeoutSecond);
		queryActivateInterval = getProperty("queryActivateInterval", this.queryActivateInterval);
		refreshDatasourceWhenConnectionFail = getProperty("refreshDatasourceWhenConnectionFail", this.refreshDatasourceWhenConnectionFail);
		// Both defaults are fixed here: no wait after a connection failure, and a 1000 ms delay
		// threshold.
		waitOnConnectionFail = getProperty("waitOnConnectionFail", 0);
		queryThreshold = getProperty("queryThreshold", 1000);

		// 세션초기화
		if (!vtmpls.config()) {
			// These early returns happen before the try block, so addInstance is not called and mq
			// stays null.
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}

		this.tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}

		this.tmplDoMap = vtmpls.getEventTemplate("domap");
		if (tmplDoMap == null) {
			FATAL(vtmpls.getAbsolutePath("domap") + "가 존재하지 않습니다.");
			return;
		}

		try {
			// Clearing first means the session template sees only TASKNAME, m1 and, if present,
			// schedule.
			this.ctxRuntime.getMapStack().clear();
			this.mapRootModel.clear();
			this.mapRootModel.put("TASKNAME", this.getConfigTag());
			this.mapRootModel.put("m1", this.ctxRuntime);
			if (this.schedule != null) {
				this.mapRootModel.put("schedule", this.schedule);
			}
			Writer wout = nullOut;
			if (Logger.getRootLogger() != null) {
				if (Logger.getRootLogger().getLevel().equals(Level.DEBUG)) {
					wout = sysOut;
				}
			}
			this.tmplSession.process(this.mapRootModel, wout);

			// The session template signals failure by leaving false under "return" on the stack;
			// if the key is absent, the default true counts as success.
			boolean rm = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", true);
			if (!rm) {
				String errmsg = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}

			// Precedence for this flag is session map (applied below), then the noDataOnSelect
			// property, then the field default.
			bNoDataOnSelect = Boolean.parseBoolean(getProperty("noDataOnSelect", bNoDataOnSelect+""));
			
			// countFetch and countDoMax are inherited fields; the session map may override their
			// current values.
			countFetch = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "countFetch", countFetch);
			sqlUpdatePoll = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlUpdatePoll", "");
			sqlWakeup = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlWakeup", sqlWakeup);
			sqlUpdateAfterPoll = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlUpdateAfterPoll", "");
		    sqlSelectPollKey = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlSelectPollKey", "");
		    bUseM1PollKey = sqlSelectPollKey.toLowerCase().trim().startsWith("m1.sequence");
		    bPollTypeLong = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "isPollKeyTypeLong", bPollTypeLong);
			sqlSelectPolled = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlSelectPolled", "");
			sqlPreAccept = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlPreAccept", "");
			sqlClearPolled = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlClearPolled", "").trim();
			sqlForEach = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlForEach", "");
			sqlFinish = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "sqlFinish", "");

			bFinishOnNotFound = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "finishOnNotFound", bFinishOnNotFound);
			bNoDataOnSelect = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "noDataOnSelect", bNoDataOnSelect);
			queryActivate = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "queryActivate", queryActivate);

			
			// Queue name comes from the session "queue" value, else from the "queue" property,
			// else "unknownq".
			String qnm = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "queue", this.getProperty("queue", "unknownq"));
			this.countDoMax = RuntimeContext.getIn(this.ctxRuntime.getMapSession(), "countDoMax", this.countDoMax);

			// doTask dereferences mq on every call, so it relies on init reaching this line.
			mq = new IPCWriter(qnm);

			// TLog에 기록될 모듈명
			this.moduleName = this.getConfigTag();

			// 최종 설정출력
			TRACE("sqlUpdatePoll=" + this.sqlUpdatePoll);
			TRACE("sqlWakeup=" + this.sqlWakeup);
			TRACE("sqlSelectPollKey=" + this.sqlSelectPollKey);
			TRACE("sqlSelectPolled=" + this.sqlSelectPolled);
			TRACE("sqlForEach=" + this.sqlForEach);
			TRACE("sqlFinish=" + this.sqlFinish);

		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
		} finally {
			// Runs on both success and exception: the stack is cleared and the instance is
			// counted.
			this.ctxRuntime.clearStack();
			addInstance();
		}
	}

	public void close() {
		removeInstance();
	}

	/**
	 * Returns the number of rows committed in this call (or the wakeup count), 0 for nothing-to-do
	 * or retry-later, and negative codes for errors or finish: -300 finished, -301 no data in
	 * noDataOnSelect mode, -302 queue full or timed out, others from the queue or the template
	 * steps.
	 */
	public int doTask() {
		// 연결 검증 모드: 실패시 validateInterval만큼 대기 후 반환
		if (bValidateMode) {
			// validateConnection returns 1 on success or when no validate query is set, and -1 on
			// failure; a failure sleeps validateInterval and returns 0 so the caller retries
			// later.
			int r = validateConnection();
			if (r > 0) {
				bValidateMode = false;
			} else if (r == 0) {
				// N/A
			} else {
				if (validateInterval > 0) {
					try {
						Thread.sleep(validateInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return 0;
			}
		}

		// 2-1-2: queryActivate (*옵션DB:standby서버가 설정된 경우)
		// *조건 : this.queryActivateInterval < now - this.tMark
		long nowMark = System.currentTimeMillis();
		// Example: with queryActivateInterval 1000 and tMark 5000, a call at 5800 skips the check
		// because 1000 < 800 is false, while a call at 6200 rechecks because 1000 < 1200 is true.
		if (checkInterval < (nowMark - tMark)) {
			if (isActive() <= 0) {
				DEBUG("Active모드가 아닙니다.");
				checkInterval = 0;
				return 0;
			}
			checkInterval = queryActivateInterval;
			tMark = nowMark;
		}

		long tOpenQ = 0;
		long tWaitNQ = 0;
		long tDbconn = 0;
		long tSelKey = 0;
		long tUpdate = 0;
		long tSelect = 0;
		long tSendQ = 0;
		// Starts at -1 so the debug line shows when sqlClearPolled was not run.
		long tUpdClr = -1;
		long tCommit = 0;

		int r = 0;

		markTime();
		r = mq.open(mq.getTimeout()); // 열기 (종료조건 판단위해)
		tOpenQ = markTime();
		// -1, -16 은 아래의 타임아웃 처리로 넘어감
		if (r != -1 && r != -16) {
			if (r < 0) {
				TRACE(" 대상 큐를 열  수 없습니다." + mq.getName()
						+ " E=" + IPCFunctions.strerror(r));
				removeInstance();
				return r;
			}
			mq.touch();
			// Pending writes are rolled back before any new batch is written, whenever stat()
			// reports 5.
			if (mq.stat() == 5) {
				mq.writeRollbackAll();
				TRACE(" 대상 큐 잔류 트랜잭션을 롤백합니다."
						+ mq.getName() + " E="
						+ IPCFunctions.strerror(r));
			}

			// 대상 큐가 활성화되지 않은 경우 종료
			if (!mq.counterPartIsAlive()) {
				// With a schedule and the counterpart inactive for over 30 seconds this returns
				// -1; otherwise it returns 0. Both cases close the queue and decrement the
				// counter.
				if (schedule != null && !mq.counterPartIsAlive(30)) {
					// 스케줄러가 있고(스케줄러일 가능성이 있음) 30초 이상 비활성인 경우
					TRACE(" 대상 큐가 30초 이상 활성화되어 있지 않아 작업을 종료합니다."
							+ mq.getName());
					r = -1;
				} else {
					TRACE(" 대상 큐가 활성화되어 있지 않습니다."
							+ mq.getName());
					r = 0;
				}

				mq.close();
				removeInstance();
				return r;
			}

			// Wakeup mode applies only without a schedule, with sqlWakeup set, and after no
			// positive count; it returns the count without polling, and a positive count lets the
			// next call poll.
			if (lastUpdatedCount <= 0 && schedule == null && !this.sqlWakeup.equals("")) {
				// 0-1 카운트 쿼리 수행, selct count(*) from xxxTab where evt_st='00'

				markTime();
				lastUpdatedCount = checkWakeup();
				long tWakeup = markTime();

				mq.close();

				// 아무 데이터가 없는 경우 폴링하지 않음
				if (lastUpdatedCount <= 0) {
					TRACE("발송할 데이터가 없습니다.(wakeup select mode)");
				}

				DEBUG(String.format("tOpenQ=%d, tWakeup=%d ", tOpenQ, tWakeup));

				return lastUpdatedCount;
			} else {
				markTime();
				// 큐에 countFetch 건 이상의 쓰기 공간이 생길 때까지 대기
				r = mq.writeWait4N(countFetch, mq.getTimeout());
				tWaitNQ = markTime();
				if (r == -1) {
					TRACE(" 대상 큐에 여유공간이 없습니다."
							+ mq.getName() + " E=" + IPCFunctions.strerror(r));
					mq.close();
					return -302;
				} else if (r < 0) {
					TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다. countFetch="
							+ countFetch + " "
							+ mq.getName() + " E="
							+ IPCFunctions.strerror(r));
					mq.close();
					removeInstance();
					return r;
				} else if (r < countFetch && countFetch > 0) // countFetch = 0
																// instant check
				{
					TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다."
							+ mq.getName() + " E=" + IPCFunctions.strerror(r));
					mq.close();
					return 0;
				}

				// r>=countFetch
			}

			Connection conn = null;
			Statement stmt = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			PreparedStatement pstmtPreAccept = null;

			// sqlUpdatePoll is required, and it is checked only after the queue wait has
			// succeeded.
			if (this.sqlUpdatePoll.equals("")) {
				this.FATAL("작업설정정보오류." + this.getConfigTag());
				mq.close();
				this.removeInstance();
				return -1;
			}

			try {
				markTime();
				conn = this.getConnection();
				// A null connection switches the next call into validate mode and returns 0.
				if (conn == null) {
					ERROR("DB연결오류");
					mq.close();
					this.bValidateMode = true;

					if (this.queryThreshold > 0) {
						IPCAlert.alertWithInterval(getConfigTag(), "DB연결 오류");
					}
					return 0;
				}
				tDbconn = markTime();

				// Autocommit is off, so the poll update, pre-accept batch, forEach, clear and
				// finish statements commit or roll back as one transaction alongside the queue.
				conn.setAutoCommit(false);

				// 2-1-5. SfSelectPollkey
				markTime();
				boolean keyFetched = false;
				long pollkey = -1;
				String sPollkey = null;
				if (bUseM1PollKey) {
					keyFetched = true;
					if (bPollTypeLong) {
						pollkey = SMSSequence.nextSequence();
					} else {
						sPollkey = SMSSequence.nextSequence()+"";
					}
				} else {
					stmt = conn.createStatement();
					if (queryTimeoutSecond >= 0) {
						stmt.setQueryTimeout(queryTimeoutSecond);
					}
					rs = stmt.executeQuery(this.sqlSelectPollKey);
					if (rs.next()) {
                        keyFetched = true;
                        if (bPollTypeLong) {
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
				// Without bNoDataOnSelect, a missing key does not stop the poll: the update runs
				// with pollkey -1 or a null string key.
				if (!keyFetched && this.bNoDataOnSelect) {
					if (bFinishOnNotFound) {
						doFinish(conn, countPrcessed);
						conn.commit();
						r = -300;
						removeInstance();
					} else {
						r = 0;
					}
					conn.close();
					conn = null;
					return r;
				}

				// Every ? in the claim statement is bound to the same poll key.
				pstmt = conn.prepareStatement(this.sqlUpdatePoll);
				if (queryTimeoutSecond >= 0) {
					pstmt.setQueryTimeout(queryTimeoutSecond);
				}
				setPollkeyParams(pstmt, pollkey, sPollkey);
				markTime();
				int upCnt = pstmt.executeUpdate();

				// The after-poll update reuses the key, and its row count is ignored; upCnt stays
				// the count from sqlUpdatePoll.
				if (!this.sqlUpdateAfterPoll.equals("")) {
					pstmt.close();
					pstmt = null;
					pstmt = conn.prepareStatement(this.sqlUpdateAfterPoll);
					if (queryTimeoutSecond >= 0) {
						pstmt.setQueryTimeout(queryTimeoutSecond);
					}
					setPollkeyParams(pstmt, pollkey, sPollkey);
					pstmt.executeUpdate(); // ZERO면 *옵션무시
				}
				tUpdate = markTime();

				pstmt.close();
				pstmt = null;

				if (upCnt <= 0) {
					

					r = 0;
					if (bNoDataOnSelect) {
						conn.rollback();
						conn.close();
						conn = null;
						return -301;
					} else {
                        TRACE("발송할 데이터가 없습니다.");

                        if (bFinishOnNotFound) {
                            doFinish(conn, countPrcessed);
                            conn.commit();
                            r = -300;
                            this.removeInstance();
                        } else {
                            r = 0;
                        }

                        mq.close();
                        conn.close();
                        conn = null;

                        return r;
                    }
				} else if (upCnt > countFetch) {
					ERROR("FETCH 건수(" + upCnt + ")가 countFetch("

							+ countFetch + ") 보다 큽니다. " + "countFetch 또는 pollupd.sql을 확인하세요. ");

					mq.close();
					conn.rollback();
					conn.close();
					conn = null;
					return 0;
				} else {
					TRACE("발송할 데이터(" + upCnt + ") 검출.");
				}

				lastUpdatedCount = upCnt;

				pstmt = conn.prepareStatement(this.sqlSelectPolled);
				if (queryTimeoutSecond >= 0) {
					pstmt.setQueryTimeout(queryTimeoutSecond);
				}
				// The claimed count is used as the fetch-size hint.
				pstmt.setFetchSize(upCnt);
				
				setPollkeyParams(pstmt, pollkey, sPollkey);
				
				markTime();
				rs = pstmt.executeQuery();
				tSelect = markTime();
				rs.setFetchSize(upCnt);
				int selCnt = 0;
				boolean wStat = true;
				SQLSyntaxHelper hlprPreAccept = null;
				// SQLSyntaxHelper turns sqlPreAccept into JDBC SQL; each mapped row then binds it
				// from the template's "values" hash and adds it to one batch.
				if (!this.sqlPreAccept.equals("")) {
					hlprPreAccept = new SQLSyntaxHelper(this.sqlPreAccept);
					try {
						pstmtPreAccept =conn.prepareStatement(hlprPreAccept.getJdbcSql());
					} catch (SQLException e) {
						throw e;
					}
				}

				// A single model wraps rs, so the template reads whichever row rs.next last moved
				// to; values are converted using databaseCharset.
				TemplateResultSetModel trs = new TemplateResultSetModel(rs, databaseCharset);

				int rowIdx = 0;
				while (rs.next()) {
					//오류발생시 쓰레기 데이터 전송방지
					Arrays.fill(dataQ, (byte)' ');
					
					selCnt++;
					int mappedSize = 0;
					int mappedReturn = 0;

					Object paramForEach = null;
					try { // populate to velaQ
						// The model is rebuilt for every row; "target"/"M1_OUTPUT" are the same
						// buffer, and "rs"/"M1_RS" are the same rows.
						this.ctxRuntime.getMapStack().clear();
						this.mapRootModel.clear();
						this.mapRootModel.put("TASKNAME", this.getConfigTag());
						this.mapRootModel.put("m1", this.ctxRuntime);
						ByteSequence m1out = new ByteSequence(dataQ, 0, dataQ.length);
						this.mapRootModel.put("target", m1out);
						this.mapRootModel.put("M1_OUTPUT", m1out);
						this.mapRootModel.put("rs", trs);
						this.mapRootModel.put("M1_RS", trs);
						
						if (this.schedule != null) {
							this.mapRootModel.put("schedule", schedule);
							this.mapRootModel.put("M1_SCHEDULE", schedule);
						}

						Writer wout = this.nullOut;
						// 스택에서 결과를받아처리
						this.tmplDoMap.process(this.mapRootModel, wout);

						// Both default to -2 when the template leaves them unset: a mappedSize of
						// -2 skips the row with a log line, and a return of -2 stops the whole
						// batch.
						mappedSize = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "mappedSize", -2);
						mappedReturn = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", -2);
						paramForEach = this.ctxRuntime.getMapStack().get("values");

					} catch (TemplateException e) {
						// These returns leave conn open, so the outer finally rolls back both the
						// queue and the database.
						ERROR(" 처리중 오류(스크립트).", e);
						return -3;
					} catch (IOException e) {
						ERROR(" 처리중 오류(스크립트).", e);
						return -2;
					} catch (Exception e) {
						ERROR(" 처리중 오류(스크립트).", e);
						return -5;
					} finally {
						this.ctxRuntime.clearStack();
					}

					// A negative return stops the loop with wStat false, which later rolls back
					// all rows of this batch.
					if (mappedReturn < 0) {
						ERROR("지원하지 않는 입력데이터  ");
						wStat = false;
						break;
					}

					if (mappedSize > 0) {
						// rowIdx counts every fetched row, including ignored ones; the transaction
						// key is the first 20 bytes of dataQ decoded with the platform default
						// charset.
						int wr = mq.writeMarkAt(1, dataQ, 0, mappedSize, rowIdx);
						((RootModel) this.mapRootModel).setTransactionKey(new String(dataQ, 0, 20));

						if (wr < 0) {
							this.FATAL("큐[" + mq.getName()
									+ "]에 쓰기 실패(" + IPCFunctions.strerror(wr)
									+ ") FETCH순번(rowIdx=" + rowIdx + ")");
							wStat = false;
							((RootModel) this.mapRootModel).getTLogger().terr(
									" 스케줄러 큐 쓰기오류 " + mq.getName());
							break;
						}
						((RootModel) this.mapRootModel).getTLogger().tlog(
								" 스케줄러 큐 전달(커밋 이전) " + mq.getName());

						// Pre-accept requires the template to leave a hash under "values";
						// returning -4 or -5 here rolls back the batch through the outer finally.
						if (pstmtPreAccept != null) {
							if (paramForEach == null) {
								ERROR("stack(\"values\")가 설정되지 않았습니다. (no Result)");
								return -4;
							} else if (!(paramForEach instanceof TemplateHashModel)) {
								ERROR("stack(\"values\")가 TemplateHashModel 구현 인스턴스가 아닙니다. (no Result)");
								return -5;
							}

							TemplateHashModelEx phash = (TemplateHashModelEx) paramForEach;
							TObjSQL.setValueAll(hlprPreAccept, pstmtPreAccept, phash, true, true);
							pstmtPreAccept.addBatch();
						}
					} else // mappedSize <= 0
					{
						ERROR("무시된  입력데이터  ");
					}

					rowIdx++;
				}
				tSendQ = markTime();
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;

				if (pstmtPreAccept != null) {
					// The batch runs even when wStat is false; the rollback below then undoes it.
					pstmtPreAccept.executeBatch();
				}

				if (upCnt >= 0) {
					// forEach gets the claimed row count as its countProcessed value.
					doForEach(conn, upCnt);
				}

				if(!this.sqlClearPolled.equals("")) {
					pstmt = conn.prepareStatement(this.sqlClearPolled);
					if (queryTimeoutSecond >= 0) {
						pstmt.setQueryTimeout(queryTimeoutSecond);
					}
					setPollkeyParams(pstmt, pollkey, sPollkey);
					markTime();
					// When a clear statement is set, its update count replaces upCnt, so that
					// count is what gets returned and added to countPrcessed.
					upCnt = pstmt.executeUpdate();
					tUpdClr = markTime();
					pstmt.close();
					pstmt = null;
				}

				// The queue is committed before the database; on failure both are rolled back and
				// -1 is reported.
				if (wStat) {
					markTime();
					mq.writeCommitAll();
					conn.commit();
					tCommit = markTime();
				} else {
					mq.writeRollbackAll();
					conn.rollback();
					upCnt = -1;
				}

				mq.close();
				
				// 지정한 커밋순번에 도달한 경우 설정된 Finish,break로직을 추가처리한다.
				if(super.countDoMax > 0) {
					// Example: countPrcessed 900, upCnt 100, countDoMax 1000 reach the limit, so
					// sqlFinish runs with 900, the current batch not yet added, and the counter is
					// decremented, while the call still returns 100.
					if(countPrcessed + upCnt >= super.countDoMax) {
						this.removeInstance();
						
						doFinish(conn, countPrcessed);
						conn.commit();
					}
				}

				conn.close();
				conn = null;

				countPrcessed += upCnt;

				DEBUG(String.format(
						"tOpenQ=%d, tWaitNQ=%d, tDbconn=%d,"+
						"tSelKey=%d,tUpdate = %d, tSelect=%d , "+
						"tSendQ=%d,tUpdClr=%d, tCommit =%d ",
				tOpenQ, tWaitNQ, tDbconn, 
				tSelKey,tUpdate, tSelect , tSendQ, tUpdClr, tCommit));

				if (this.queryThreshold > 0) {
					// Example: 200 + 700 + 300 = 1200 ms is above a threshold of 1000, so it is
					// logged and alerted.
					if (tSelKey + tUpdate + tSelect > this.queryThreshold) {
						// 2-3-2. 지연 모니터링 Alert 전송
						ERROR("DB지연 감지, " + (tSelKey + tUpdate + tSelect)+"ms( "+
								tSelKey +"+"+tUpdate+"+"+tSelect
								+"). 설정값 " + queryThreshold+"ms");
						IPCAlert.alertWithInterval(getConfigTag(), "DB지연 감지, " + (tSelKey + tUpdate + tSelect)+"ms( "+
								tSelKey +"+"+tUpdate+"+"+tSelect
								+"). 설정값 " + queryThreshold+"ms");
					}
				}

				if (upCnt < 0) {
					this.removeInstance();
				}
				return upCnt;
			}

			catch (SQLException e) {
				ERROR("처리중 오류\n" + this.sqlSelectPollKey + "\n" + this.sqlUpdatePoll + "\n" + this.sqlSelectPolled, e);

				if (this.queryThreshold > 0) {
					ERROR("DB오류 감지 [" + e.getMessage()+"]");
					IPCAlert.alertWithInterval(getConfigTag(), "DB오류 감지 [" + e.getMessage()+"]");
				}

				this.bValidateMode = true;
				return 0;
			} catch (Exception e) {
				ERROR("비 SQL오류", e);
				this.bValidateMode = true;
				return 0;
			} finally {

				if (pstmtPreAccept != null) {
					try {
						pstmtPreAccept.close();

					} catch (Exception e) {
						ERROR("pstmtForEach close", e);
						this.bValidateMode = true;
					}
					pstmtPreAccept = null;
				}

				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
						ERROR("pstmt close", e);
						this.bValidateMode = true;
					}
					pstmt = null;
				}

				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
						ERROR("stmt close", e);
						this.bValidateMode = true;
					}
					stmt = null;
				}

				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						ERROR("rs close", e);
						this.bValidateMode = true;
					}
					rs = null;
				}

				// conn is still set on every exit that skipped the explicit close; the queue is
				// rolled back before the database, and then all factory connections are released.
				if (conn != null) {
					try {
						mq.writeRollbackAll();
						mq.close();
						conn.rollback(); // mq-first롤백/DB롤백
						conn.close();
					} catch (Exception e) {
						ERROR("conn close", e);
						this.bValidateMode = true;
					}finally {
						INFO("모든 DB연결 해제.");
						SMSConnectionFactory.releaseAll();
					}
					conn = null;
				}

				mq.close();

			} // end of try for db/fetch

		}
		// Reached only when the queue open returned -1 or -16.
		TRACE(" 대상 큐 타임아웃."
				+ mq.getName() + " E=" + IPCFunctions.strerror(r));
		return -302;
	}

	/**
	 * ?로 표시된 모든 파라미터에 pollkey를 설정한다.
	 */
    private void setPollkeyParams(PreparedStatement pstmt, final long pollkey, final String sPollkey) throws SQLException {
        // The parameter count comes from metadata, and every position gets the key; for example
        // "... where k = ? or k2 = ?" is bound twice.
        int param_count = pstmt.getParameterMetaData().getParameterCount();

        for(int pindex=1;pindex<=param_count;pindex++) {
        	if (this.bPollTypeLong) {
        		pstmt.setLong(pindex, pollkey);
        	} else {
        		pstmt.setString(pindex, sPollkey);
        	}
        }
    }

	private void refreshDatasourceWhenConnectionFail(String logPrefix) {
		// Does nothing unless the option is enabled; otherwise it releases every factory
		// connection and then optionally sleeps.
		if (this.refreshDatasourceWhenConnectionFail) {
			INFO(logPrefix + "모든 DB연결 해제.");
			SMSConnectionFactory.releaseAll();
			if (this.waitOnConnectionFail > 0) {
				try {
					Thread.sleep(this.waitOnConnectionFail);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int idle(long t) {
		return 0;
	}

	public int doFinish(Connection conn, long countProcessed) throws SQLException {
		// Runs on the caller's connection, so the statement joins its transaction and the caller
		// commits it.
		return doSqlOnEvent(conn, sqlFinish, countProcessed);
	}

	public int doForEach(Connection conn, long countProcessed) throws SQLException {
		// Shares the caller's transaction like doFinish.
		return doSqlOnEvent(conn, sqlForEach, countProcessed);
	}

	/**
	 * 파라미터 바인딩이 가능한 SQL
	 */
	public int doSqlOnEvent(Connection conn, String sql, long countProcessed) throws SQLException {
		// Blank SQL is skipped and returns 0; otherwise it always returns 0, and SQL errors
		// propagate to the caller.
		if(sql.trim().equals("")) {
			return 0;
		}
		
		PreparedStatement pstmt = null;
		SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sql);
		try {
			pstmt = conn.prepareStatement(hlpr.getJdbcSql());
			// The helper receives the value under the name countProcessed, and the statement is
			// run with execute, so both queries and updates are accepted.
			hlpr.setLongAll(pstmt, "countProcessed", countProcessed);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
		} catch (SQLException e) {
			throw e;
		}finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
		return 0;
	}

	public int validateConnection() {
		// With no validate query, the connection counts as valid, after an optional refresh of the
		// data source.
		if (this.queryValidate.trim().equals("")) {
			refreshDatasourceWhenConnectionFail("validate ");
			return 1;
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean refershDatasource = false;
		try {
			conn = this.getConnection();

			if (conn == null) {
				ERROR("validate DB연결오류");
				refershDatasource = true;
				return -1;
			}

			stmt = conn.createStatement();
			// The result rows are ignored; only whether the query throws matters, and any
			// exception gives -1 and an optional refresh.
			rs = stmt.executeQuery(this.queryValidate);

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;

			INFO("validate DB연결성공");

		} catch (Exception e) {
			ERROR("SQL/Java 오류", e);
			refershDatasource = true;
			return -1;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				rs = null;
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				conn = null;
			}

			if (refershDatasource) {
				refreshDatasourceWhenConnectionFail("validate ");
			}

		}

		return 1;
	}

	public int isActive() {
		// An empty queryActivate means always active.
		if (this.queryActivate.trim().equals("")) {
			return 1;
		}

		Connection conn = null;
		Statement stmt = null;
		int upCnt = 0;
		boolean refershDatasource = false;

		try {
			conn = this.getConnection();

			if (conn == null) {
				ERROR("activate DB연결오류");
				refershDatasource = true;
				return -1;
			}

			conn.setAutoCommit(false);

			stmt = conn.createStatement();
			// queryActivate runs as an update: a positive count is committed and returned
			// (active), 0 means standby, and errors return -1; doTask treats any value of 0 or
			// less as inactive.
			upCnt = stmt.executeUpdate(this.queryActivate);

			if (upCnt > 0) {
				conn.commit();
			}

			stmt.close();
			stmt = null;
			conn.close();
			conn = null;

		} catch (Exception e) {
			ERROR("SQL/Java 오류", e);
			refershDatasource = true;
			return -1;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				conn = null;
			}

			if (refershDatasource) {
				refreshDatasourceWhenConnectionFail("queryActivate ");
			}
		}
		return upCnt;
	}
	
	// 2-1-3. SfWakeup (*옵션)
	// sqlWakeup 결과(첫 컬럼)의 건수를 반환, sqlWakeup이 없으면 1
	int checkWakeup() {
		if (this.sqlWakeup.equals("")) {
			return 1;
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int cnt = 0;

		try {
			conn = this.getConnection();

			// A null connection returns 0 (no data) and an exception returns -1, so both keep
			// doTask in wakeup mode.
			if (conn == null) {
				ERROR("DB연결오류");
				return 0;
			}

			stmt = conn.createStatement();
			if (queryTimeoutSecond >= 0) {
				stmt.setQueryTimeout(queryTimeoutSecond);
			}
			rs = stmt.executeQuery(this.sqlWakeup);

			if (rs.next()) {
				// Only the first column of the first row is read, as an int; no rows gives 0.
				cnt = rs.getInt(1);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;

		} catch (Exception e) {
			ERROR("SQL/Java 오류", e);
			return -1;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				conn = null;
			}

		}

		return cnt;
	}
}
