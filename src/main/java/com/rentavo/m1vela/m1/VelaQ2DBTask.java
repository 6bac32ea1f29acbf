/*
 * Moves records from an IPC queue into a database in batches. init runs a session template that
 * supplies the queue name, the SQL text, the fetch size and the pause after errors, then opens the
 * queue; doTask relies on what init sets up. Each doTask call marks a group of queue records,
 * parses each record's header, and runs the dotask template once per record to fill the prepared
 * statement's parameters. The batch then executes in one transaction. The queue marks are
 * committed only after the database commit, and on other exits the finally block rolls back the
 * marks and the transaction.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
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
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaQ2DBTask extends AbstractTask {

	byte[] rbuf = new byte[1024 * 60]; // qread Max size per record
	IPCReader queue = null;

	/**
	 * Root data model handed to both templates; it is cleared and refilled with TASKNAME and m1
	 * before each template run, so no values carry over from one record to the next.
	 */
	Map mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	Template tmplSession = null;
	Template tmplDoTask = null;
	/**
	 * Pause in milliseconds, 30000 by default, taken in doTask's finally block when a connection
	 * is still open; the session template can override it, and zero or less skips the pause.
	 */
	long sleepOnSQLError = 1000 * 30;
	String sqlTask = "";
	String queryValidate = "";

	MSG_FWXHEADER hdr = new MSG_FWXHEADER();

	long totAcpt = 0;

	/**
	 * Copy of one queue record plus the transaction code and local sequence taken from its header,
	 * kept so the record can be logged after the read buffer is reused.
	 */
	class ReadData {
		String fcode = "";
		String msgid = "";
		int fsize = 0;
		byte[] data = null;

		@Override
		public String toString() {
			return "FCODE=" + fcode + " MSGID=" + msgid + " FSize=" + fsize + " Tot=" + data.length;
		}
	};

	/**
	 * Records read in the current doTask call; cleared before each read, so the duplicate
	 * handler's get(0) sees this call's first record.
	 */
	ArrayList<ReadData> readdata = new ArrayList<ReadData>();

	/**
	 * @param tag
	 *            태스크 별칭
	 */
	public VelaQ2DBTask(String tag) {
		super(tag);
		setConfig(tag);
	}

	/**
	 * 템플릿을 준비하고 session 템플릿을 실행하여 세션 설정과 큐를 초기화함.
	 */
	public void init() {
		VelaTemplates vtmpls = new VelaTemplates(getConfigTag());
		queryValidate = getProperty("queryValidate", queryValidate);

		// 템플릿 설정
		if (vtmpls.config() == false) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}
		tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}
		tmplDoTask = vtmpls.getEventTemplate("dotask");
		if (tmplDoTask == null) {
			FATAL(vtmpls.getAbsolutePath("dotask") + "가 존재하지 않습니다.");
			return;
		}
		// 세션 초기화처리
		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);
			Writer wout = nullOut;
			// Session template output goes to stdout only when the root logger level is DEBUG;
			// otherwise it is discarded.
			if (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))
				wout = sysOut; // debug 모드
			tmplSession.process(mapRootModel, wout);
			// The session template signals failure by setting return to false on the stack, with
			// an optional errorMsg; if return is absent, it counts as success.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if (rm == false) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}
			// 세션 템플릿에서 설정된 변수들 여기서 설정됨.
			countFetch = RuntimeContext.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);
			sqlTask = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlTask", "");
			sleepOnSQLError = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sleepOnSQLError", sleepOnSQLError);
			String fqNm = RuntimeContext.getIn(ctxRuntime.getMapSession(), "queue", "unknownq");
			queue = new IPCReader(fqNm);
			int r;
			// A non-negative result means the queue opened; a negative code is only logged, and
			// queue stays assigned.
			r = r = queue.open(1000);
			if (r >= 0)
				return;
			ERROR("큐 열기 실패." + fqNm + " code=" + r);
		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
		} finally {
			// The stack is cleared on every exit, success or failure.
			ctxRuntime.clearStack();
		}
	}

	/**
	 * Runs queryValidate on a fresh connection and discards its rows; returns 0 when the query is
	 * blank, when no connection is available or when the query succeeds, and -1 only when an
	 * exception is raised.
	 */
	public int validateConnection() {
		if (queryValidate.trim().equals(""))
			return 0;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// DB 테스트 로직 구현
			conn = SMSConnectionFactory.getConnectionEx();
			if (conn == null) {
				ERROR("validate DB연결오류");
				return 0;
			}		
			stmt = conn.createStatement();
			rs = stmt.executeQuery(queryValidate);
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			return 0;
		} catch (Exception e) {
			ERROR("SQL/Java 오류", e);
		} finally {
			// Reached with open resources only after an exception, since the success path nulls
			// each one; closes them in reverse order of opening.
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
		return -1;
	}

	public void close() {
	}

	/**
	 * 오류 발생시 return <= 0 이 발생되면 ROLL BACK된다.
	 * 
	 * @return  proc한 건수
	 */
	public int doTask() {
		// Number of queue records currently marked; while non-zero, the finally block rolls the
		// marks back so the records can be read again.
		int marked = 0; // rollback 용도
		Connection conn = null;
		PreparedStatement callTask = null;
		try {

			conn = SMSConnectionFactory.getConnectionEx();
			if (conn == null) {
				ERROR("DB연결오류");
				return 0;
			}

			// One transaction spans the whole batch, so a failure on any record undoes every
			// insert from this call.
			conn.setAutoCommit(false);

			Arrays.fill(rbuf, (byte) 0x20);
			// 파일큐 읽기
			int remains = (int) queue.getCount();
			if (remains == 0) {
				marked = queue.readMark(1, 1000);
			} else {
				int toFetch = remains > countFetch ? countFetch : remains; 
				marked = queue.readMark(toFetch, 0);
			}
			int rCnt = 0;
			int eCnt = 0;
			readdata.clear();

			if (marked > 0) {
				// 큐 데이타는 MSG_FWXHEADER 구조로 해석함
				for (int i = 0; i < marked; ++i) {
					// Blank-filling before each read means bytes past the record's length read as
					// spaces when the header is parsed.
					Arrays.fill(rbuf, (byte) 0x20);
					int r = queue.readMarked(i, rbuf, 0, rbuf.length);
					if (r > 0) {
						++rCnt;
						hdr.fromMessage(rbuf, 0);
						ReadData rd1 = new ReadData();
						rd1.fcode = hdr.getFTrnCd().trim();
						rd1.msgid = hdr.getSeqLocal();
						rd1.data = new byte[r];		
						rd1.fsize = r;
						System.arraycopy(rbuf, 0, rd1.data, 0, r);
						readdata.add(rd1);
					} else {
						// A failed read of a marked record releases all marks and ends the
						// process.
						queue.readRollback();
						FATAL("파일큐 읽기 오류. =" + r);
						System.exit(1);
					}
				}
				// 사전 준비 
				SQLSyntaxHelper sqlhTask = null;
				// With an empty sqlTask no statement is prepared, so records are counted and
				// skipped by the loop, yet their queue marks are still committed.
				if (sqlTask.equals("") == false) {
					sqlhTask = new SQLSyntaxHelper(sqlTask);
					callTask = conn.prepareStatement(sqlhTask.getJdbcSql());
				}
				// 건건 처리 로직
				Iterator<ReadData> itr = readdata.iterator();
				int acptCnt = 0;
				int rsltCnt = 0;
				while (itr.hasNext()) {
					ReadData rdi = itr.next();
					acptCnt++;
					if (callTask == null)
						continue;
					try {
						// Stack 초기화
						ctxRuntime.getMapStack().clear();
						mapRootModel.clear();
						mapRootModel.put("TASKNAME", getConfigTag());
						mapRootModel.put("m1", ctxRuntime);
						// Input설정처리
						ByteSequence bsmap = new ByteSequence(rdi.data, 0, rdi.fsize);
						mapRootModel.put("qsource", bsmap);
						mapRootModel.put("M1_INPUT", bsmap);
						// Only reached when the statement was prepared, so sqlhTask is set here.
						mapRootModel.put("dummyValues", sqlhTask.getDummyValueSet());
						Writer wout = nullOut;
						tmplDoTask.process(mapRootModel, wout);
						// 템플릿이 stack에 설정한 SQL 파라미터 값 추출
						Object p = ctxRuntime.getMapStack().get("values");
						if (p == null) {
							ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Accept)");
							return -4;
						}
						if (p instanceof TemplateHashModel == false) {
							ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Accept)");
							return -5;
						}
						TemplateHashModelEx phash = (TemplateHashModelEx) p;
						TObjSQL.setValueAll(sqlhTask, callTask, phash, true, true);
					} catch (TemplateException e1) {
						ERROR(rdi + " 처리중 오류(스크립트).", e1);
						return 0;
					} catch (IOException e1) {
						ERROR(rdi + " 처리중 오류(스크립트).", e1);
						return 0;
					} catch (Exception e) {
						ERROR(rdi + " 처리중 오류(스크립트).", e);
						return 0;
					} finally {
						ctxRuntime.clearStack();
					}
					// A record joins the batch only after its parameters were bound without error.
					callTask.addBatch();
					TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");
				}
				if (callTask != null)
					callTask.executeBatch(); //오류발생시 예외발생
				// DB commit
				conn.commit();
				// MARK된 큐 데이타 지워버림
				queue.readCommit(marked);
				marked = 0;
				TRACE("Q2FILE " + " EXE items=" + ("do " + acptCnt + " rslt " + rsltCnt) + " error=" + eCnt);
				if (callTask != null) {
					callTask.close();
					callTask = null;
				}
				conn.close();
				conn = null;
				// Returns the number of records read, including ones skipped when no statement is
				// prepared.
				return rCnt;
			} else if (marked == 0) {
				TRACE("접수된 건이 없습니다.");
				conn.close();
				conn = null;
				return 0;
			} else {
				FATAL("파일큐 접근 오류입니다. [" + marked + "]");
				return -1;
			}
		} catch (SQLException e1) {
			// Error code 1, logged as an integrity error, is ignored only when countFetch is 1:
			// the single marked record is dropped from the queue and -301 is returned. With larger
			// batches it falls through, and the whole batch is rolled back for retry.
			if (e1.getErrorCode() == 1) {
				ERROR("SQL 오류 무결성 ", e1);
				if (countFetch == 1) {
					// 건별 처리 형태에서만 중복오류 무시
					ReadData rd = readdata.get(0);
					WARN(" countFetch 1인 경우, 중복오류 무시함: " + new String(rd.data));
					if (marked == 1)
						queue.readCommit(marked); // 건별처리에서는 큐에서만 비워버림 
					marked = 0;
					return -301;
				}
			} else {
				ERROR("SQL 오류", e1);
			}
			// Exceptions chained to the batch failure are logged one by one.
			SQLException nextEx = e1.getNextException();
			while (nextEx != null) {
				ERROR("SQL 다음오류", nextEx);
				nextEx = nextEx.getNextException();
			}
			return 0;
		} finally {
			// 큐 레코드 다시 접수 대기상태로 돌려놓음
			if (marked != 0) {
				queue.readRollback();
				marked = 0;
			}
			if (callTask != null) {
				try {
					callTask.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				callTask = null;
			}
			// conn is still set only on exits that did not close it, namely errors and a negative
			// queue result; these roll back, release all factory connections and then pause before
			// returning.
			if (conn != null) {
				try {
					conn.rollback(); // 걸었던 tran 되돌림
					conn.close();
				} catch (SQLException se3) {
					ERROR("DB 오류", se3);
				} finally {
					com.rentavo.m1.db.SMSConnectionFactory.releaseAll();
					INFO("모든 DB연결 해제." + ((sleepOnSQLError > 0) ? " sleep for " + sleepOnSQLError + "ms" : ""));
					if (sleepOnSQLError > 0) {
						try {
							Thread.sleep(sleepOnSQLError);
						} catch (InterruptedException ie) {
						}
						;
					}
				}
				conn = null;
			}
		}
	}

	public int idle(long life) {
		return 0;
	}
}
