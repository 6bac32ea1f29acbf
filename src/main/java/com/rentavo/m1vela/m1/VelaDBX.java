/*
 * Moves messages from a file queue into a database by running FreeMarker templates that turn each
 * message into bound SQL parameters. init runs a session template once to get the fetch count, the
 * accept and result SQL and the queue name. doTask calls doTaskAcptRslt, which reads up to that
 * many messages in one queue transaction, feeds each to a template and adds the resulting values
 * to a JDBC batch. The database commit comes before the queue commit, and a failure rolls back the
 * queue read so the messages stay queued. Messages whose code starts with F_REQ use the accept
 * statement; all others use the result statement.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFileQueue;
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
import java.util.Comparator;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaDBX extends AbstractTask {

	/**
	 * Receive buffer for one queue message at a time; each read is limited to its 61440 bytes and
	 * the bytes read are copied out before the next read.
	 */
	byte[] rbuf = new byte[61440];
	String procNameAcpt = "";
	String procNameRslt = "";

	IPCFileQueue fq = null;
	/**
	 * Root model and runtime context are reused for every template run; each run clears both first
	 * and clears the context stack in a finally block, so values set for one message do not reach
	 * the next.
	 */
	RootModel mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();

	/**
	 * Template output goes here unless the root logger is at DEBUG, when it goes to standard
	 * output; accept templates always write here.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	Template tmplSession = null;
	Template tmplDoAccept = null;
	Template tmplDoResult = null;

	VelaTemplateMap dynamicHandlers = null;

	/**
	 * Used only as a switch: when positive, a failed connection in doTaskAcptRslt also raises an
	 * alert.
	 */
	int queryThreshold;
	String sqlResult = "";
	String sqlAccept = "";
	String queryValidate = "";
	String tagDB = "";
	String databaseCharset = "";
	/**
	 * Header parser reused for every message; fromMessage overwrites it from the start of rbuf
	 * before its fields are read.
	 */
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();

	/**
	 * Number of messages the current doTaskAcptRslt call may read; it equals countFetch except
	 * during the one-by-one retry in doTask.
	 */
	int countFetchToDo = 1;
	/**
	 * Vendor error code treated as a duplicate-key failure, set by the errorCodeSqlDupIndex
	 * property.
	 */
	int errorCodeSqlDupIndex = 1;
	/**
	 * Returned when a batch of more than one message hits the duplicate-key code, so doTask
	 * retries one message per call.
	 */
	final static int RETRY_SQLEXCEPTION = -1001;
	long totAcpt = 0;

	ArrayList<ReadData> readdata = new ArrayList<ReadData>();
	boolean sortAckRslt = false;
	/**
	 * A negative value leaves the driver's query timeout unset; only zero or more is applied to
	 * the statements.
	 */
	int queryTimeoutSecond = -1;

	/**
	 * One queued message: its transaction code and local sequence from the header, fsize as header
	 * size plus the header's content length, and a copy of the bytes read.
	 */
	class ReadData {
		String fcode = "";
		String msgid = "";
		int fsize = 0;
		byte[] data = null;

		@Override
		public String toString() {
			return "FCODE=" + fcode + " MSGID=" + msgid + " FSize=" + fsize
					+ " Tot=" + data.length;
		}
	}

	public VelaDBX(String tag) {
		super(tag);
		setConfig(tag);
	}

	/*
	 * property "velaTask", defaults to the config tag
	 */
	private String velaTask;

	public void init() {

		velaTask = getProperty("velaTask", getConfigTag());
		VelaTemplates vtmpls = new VelaTemplates(velaTask);
		dynamicHandlers = new VelaTemplateMap(vtmpls, this);

		// A non-empty tagDB replaces dataSourceName.
		tagDB = getProperty("tagDB", tagDB);
		if (!tagDB.equals("")) {
			dataSourceName = tagDB;
			WARN("tagDB설정은 권장되지 않습니다. dataSourceName 설정으로 변경하시기 바랍니다.");
		}
		databaseCharset = getProperty("databaseCharset", databaseCharset);
		queryValidate = getProperty("queryValidate", queryValidate);
		queryTimeoutSecond = getProperty("queryTimeoutSecond",
				queryTimeoutSecond);
		queryThreshold = getProperty("queryThreshold", 1000);

		sortAckRslt = getProperty("sortAckRslt", sortAckRslt);
		errorCodeSqlDupIndex = getProperty("errorCodeSqlDupIndex",
				errorCodeSqlDupIndex);

		// Each failure below is only logged and init returns without throwing, so later fields
		// such as fq and the SQL texts stay unset.
		if (!vtmpls.config()) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}
		tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}

		tmplDoResult = vtmpls.getEventTemplate("doresult");
		if (tmplDoResult == null) {
			FATAL(vtmpls.getAbsolutePath("doresult") + "가 존재하지 않습니다.");
			return;
		}

		tmplDoAccept = vtmpls.getEventTemplate("doaccept");
		if (tmplDoAccept == null) {
			FATAL(vtmpls.getAbsolutePath("doaccept") + "가 존재하지 않습니다.");
			return;
		}

		// run template for initializing

		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);
			Writer wout = Logger.getRootLogger() != null
					&& Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut
					: nullOut;
			tmplSession.process(mapRootModel, wout);

			// The session template reports failure by setting return to false in the stack; a
			// missing entry counts as success, and errorMsg gives the logged reason.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(),
					"return", true);
			if (!rm) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(),
						"errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}

			// Values the session template put in the session map override the fetch count, SQL
			// texts and queue name; fileq falls back to the fileq property, then to "unknown".
			countFetch = RuntimeContext.getIn(ctxRuntime.getMapSession(),
					"countFetch", countFetch);
			// With the system property m1.ftl.debugger set to console, each call handles a single
			// message.
			String debugger = System.getProperty("m1.ftl.debugger", "off");
			if (debugger.equals("console")) {
				System.out.println("##디버깅##  countFetch는 1로 강제조정. 설정="
						+ countFetch);
				countFetch = 1;
			}
			sqlAccept = RuntimeContext.getIn(ctxRuntime.getMapSession(),
					"sqlAccept", "");
			sqlResult = RuntimeContext.getIn(ctxRuntime.getMapSession(),
					"sqlResult", "");
			String fqNm = RuntimeContext.getIn(ctxRuntime.getMapSession(),
					"fileq", this.getProperty("fileq", "unknown"));
			fq = new IPCFileQueue(fqNm);

			dynamicHandlers.loadFromSession(ctxRuntime);
		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
			return;
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;
		} finally {
			// Runs in every case, so a failed session run leaves no stack values behind for the
			// first message.
			ctxRuntime.clearStack();
		}

	}

	/**
	 * Runs queryValidate on a fresh connection; returns -1 only when something throws, and 0 when
	 * no query is set, no connection is available or the query succeeds.
	 */
	public int validateConnection() {

		if (this.queryValidate.trim().equals("")) {
			return 0;
		}

		Connection conn = null;

		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			if (conn == null) {
				ERROR("validate DB연결오류");
				return 0;
			}
			stmt = conn.createStatement();
			// The result rows are not read; only that the query runs without an exception matters.
			rs = stmt.executeQuery(this.queryValidate);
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
		}

		return 0;
	}

	public void close() {

	}

	/**
	 * If a batch fails on a duplicate key, the loop below handles one message per call. Example:
	 * countFetch 10 and the batch fails; the next calls return 1 for each of three messages, then
	 * -301 for a fourth, which is committed off the queue and ends the loop; the rest wait for the
	 * next doTask.
	 */
	public int doTask() {
		countFetchToDo = countFetch;
		int r = doTaskAcptRslt();
		// after a duplicate-key failure, retry one message at a time
		if (r == RETRY_SQLEXCEPTION) {
			countFetchToDo = 1;
			for (int i = 0; i < countFetch; i++) {
				this.WARN("진단모드 실행 " + (i + 1) + "/" + countFetch);
				r = doTaskAcptRslt();
				// Only a stored message keeps the loop going; an empty queue, -301 or any error
				// ends it.
				if (r > 0 || r == RETRY_SQLEXCEPTION) {
					continue;
				}
				WARN("진단모드 종료 " + (i + 1) + "/" + countFetch);
				break;
			}
		}
		// Restored so the next call fetches full batches again.
		countFetchToDo = countFetch;
		return r;
	}

	/**
	 * Returns the number of messages read on success, 0 for an empty queue or a non-duplicate
	 * failure, -1 for a queue access error, RETRY_SQLEXCEPTION or -301 for duplicate keys, and -2
	 * to -5 for template failures.
	 */
	public int doTaskAcptRslt() {

		// Space padding makes bytes past a shorter message spaces rather than bytes left from the
		// previous one.
		Arrays.fill(rbuf, (byte) ' ');
		// Opens a queue read transaction: a positive value is its handle, 0 means empty and a
		// negative value is an error, as the branches at the end show.
		long trans = fq.read(rbuf, 0, rbuf.length);

		int rCnt = 0, eCnt = 0;
		int sz;
		readdata.clear();

		if (trans > 0) {
			rCnt++;
			sz = fq.readBytes(trans);
			hdr.fromMessage(rbuf, 0);
			ReadData rd = new ReadData();
			rd.fcode = hdr.getFTrnCd().trim();
			rd.msgid = hdr.getSeqLocal();
			rd.data = new byte[sz];
			try {
				// A non-numeric content length is logged and counted in eCnt; the message is left
				// out of the batch but still counted in rCnt and committed with the rest.
				rd.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());
				System.arraycopy(rbuf, 0, rd.data, 0, sz);
				readdata.add(rd);
			} catch (NumberFormatException nex) {
				ERROR(new String(rbuf, 0, sz), nex);
				eCnt++;
			}

			while (rCnt < countFetchToDo) {
				Arrays.fill(rbuf, (byte) ' ');
				// Further messages join the same queue transaction until countFetchToDo is reached
				// or the queue is empty; a negative result rolls it back and ends the process.
				long r = fq.readNext(trans, rbuf, 0, rbuf.length);
				if (r > 0) {
					rCnt++;
					sz = fq.readBytes(trans);
					hdr.fromMessage(rbuf, 0);
					ReadData rd2 = new ReadData();
					rd2.fcode = hdr.getFTrnCd().trim();
					rd2.msgid = hdr.getSeqLocal();
					rd2.data = new byte[sz];
					try {
						rd2.fsize = hdr.getSize()
								+ Integer.parseInt(hdr.getCtntLen());
						System.arraycopy(rbuf, 0, rd2.data, 0, sz);
						readdata.add(rd2);
					} catch (NumberFormatException nex) {
						ERROR(new String(rbuf, 0, sz), nex);
						eCnt++;
					}
					continue;
				}
				if (r == 0)
					break;

				// ERROR Block
				fq.readRollback(trans);
				FATAL("파일큐 읽기 오류. =" + r);
				System.exit(1);
			}

			Connection conn = null;
			PreparedStatement callAcpt = null;
			PreparedStatement callRslt = null;

			// Cleared only on a duplicate-key error, which keeps the pooled connections; other
			// failures release every connection after rollback.
			boolean releaseAllOnError = true;
			try {
				conn = getConnection();
				// Returning here still runs the finally block, which rolls back the queue read so
				// the messages stay queued.
				if (conn == null) {
					ERROR("DB연결오류");

					if (this.queryThreshold > 0) {
						IPCAlert.alertWithInterval(getConfigTag(), "DB연결 오류");
					}
					return 0;
				}
				conn.setAutoCommit(false);

				SQLSyntaxHelper sqlhAccept = null;

				// The accept statement is optional; with an empty sqlAccept, F_REQ messages are
				// counted but not stored.
				if (!sqlAccept.equals("")) {
					sqlhAccept = new SQLSyntaxHelper(sqlAccept, databaseCharset);
					callAcpt = conn.prepareStatement(sqlhAccept.getJdbcSql());

					if (this.queryTimeoutSecond >= 0) {
						callAcpt.setQueryTimeout(queryTimeoutSecond);
					}
				}

				SQLSyntaxHelper sqlhResult = new SQLSyntaxHelper(sqlResult,
						databaseCharset);
				callRslt = conn.prepareStatement(sqlhResult.getJdbcSql());
				if (this.queryTimeoutSecond >= 0) {
					callRslt.setQueryTimeout(queryTimeoutSecond);
				}

				// ARRAY SORT
				if (sortAckRslt) {
					// Arrays.sort on objects is stable, so messages keep queue order within a
					// rank: F_REQ first, then other codes, then F_RSLT. Example: RSLT1, REQ1, X,
					// REQ2 becomes REQ1, REQ2, X, RSLT1.
					ReadData[] arrdata = new ReadData[readdata.size()];
					readdata.toArray(arrdata);

					Arrays.sort(arrdata, new Comparator<ReadData>() {
						public int compare(ReadData o1, ReadData o2) {
							int r1 = sortRank(o1);
							int r2 = sortRank(o2);
							return r1 < r2 ? -1 : (r1 == r2 ? 0 : 1);
						}

						private int sortRank(ReadData d) {
							if (d.fcode.startsWith("F_REQ")) {
								return 0;
							}
							if (d.fcode.startsWith("F_RSLT")) {
								return 2;
							}
							return 1;
						}

					});

					readdata.clear();
					for (int i = 0; i < arrdata.length; i++)
						readdata.add(arrdata[i]);
				}

				Iterator<ReadData> itr = readdata.iterator();
				int acptCnt = 0;
				int rsltCnt = 0;
				while (itr.hasNext()) {
					ReadData rdi = itr.next();
					// Every code not starting with F_REQ is handled as a result.
					if (!rdi.fcode.startsWith("F_REQ")) {
						rsltCnt++;

						if (callRslt == null)
							continue;

						try {
							ctxRuntime.getMapStack().clear();
							mapRootModel.clear();
							// The first 20 bytes serve as the transaction key; errcd is only a log
							// label cut from fixed byte ranges, so a result message shorter than
							// 208 bytes ends in the generic catch and returns -5.
							String pk = new String(rdi.data, 0, 20);

							String errcd = new String(rdi.data, 198, 10) + ","
									+ rdi.fcode + ","
									+ new String(rdi.data, 196, 2) + ","
									+ new String(rdi.data, 191, 5);
							mapRootModel.setTransactionKey(pk);
							mapRootModel.put("TASKNAME", getConfigTag());
							mapRootModel.put("m1", ctxRuntime);
							ByteSequence bs = new ByteSequence(rdi.data, 0,
									rdi.data.length);
							mapRootModel.put("qmapped", bs);
							mapRootModel.put("M1_INPUT", bs);
							mapRootModel.put("dummyValues", sqlhResult.getDummyValueSet());
							Writer wout = Logger.getRootLogger() != null
									&& Logger.getRootLogger().getLevel()
											.equals(Level.DEBUG) ? sysOut
									: nullOut;

							mapRootModel.getTLogger().tlog(
									tmplDoResult.getName() + " r=" + errcd
											+ " 진입");
							tmplDoResult.process(mapRootModel, wout);

							// The template must leave a hash named values in the stack; its
							// entries are bound to the statement's parameters.
							Object p = ctxRuntime.getMapStack().get("values");
							if (p == null) {
								ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
								// These early returns leave the finally block to roll back the
								// database and the queue read and to release all connections, so
								// the whole batch is read again later.
								return -4;
							}
							if (!(p instanceof TemplateHashModel)) {
								ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");
								return -5;
							}

							TemplateHashModelEx phash = (TemplateHashModelEx) p;
							TObjSQL.setValueAll(sqlhResult, callRslt, phash,
									true, true);
						} catch (TemplateException e) {
							ERROR(rdi + " 처리중 오류(스크립트).", e);
							mapRootModel.tstackPrint();
							return -3;
						} catch (IOException e) {
							ERROR(rdi + " 처리중 오류(스크립트).", e);
							mapRootModel.tstackPrint();
							return -2;
						} catch (Exception e) {
							ERROR(rdi + " 처리중 오류(스크립트).", e);
							mapRootModel.tstackPrint();
							return -5;
						} finally {
							ctxRuntime.clearStack();
						}

						callRslt.addBatch();
						TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");

						continue;
					}
					if (rdi.fcode.startsWith("F_REQ")) {
						acptCnt++;

						if (callAcpt == null)
							continue;
						try {
							ctxRuntime.getMapStack().clear();
							mapRootModel.clear();

							String pk = new String(rdi.data, 0, 20);
							String errcd = rdi.fcode + ","
									+ new String(rdi.data, 66, 2);
							mapRootModel.setTransactionKey(pk);
							mapRootModel.put("TASKNAME", getConfigTag());
							mapRootModel.put("m1", ctxRuntime);

							// qmapped covers the first fsize bytes, the header plus its declared
							// content; qsource is the rest of the bytes read.
							ByteSequence bsmap = new ByteSequence(rdi.data, 0,
									rdi.fsize);
							mapRootModel.put("qmapped", bsmap);
							mapRootModel.put("M1_INPUT", bsmap);
							mapRootModel.put("dummyValues", sqlhAccept.getDummyValueSet());

							ByteSequence bssrc = new ByteSequence(rdi.data,
									rdi.fsize, rdi.data.length - rdi.fsize);
							mapRootModel.put("qsource", bssrc);
							mapRootModel.put("M1_INPUT_SRC", bssrc);

							Writer wout = nullOut;

							// A handler chosen from the message bytes replaces the default
							// doaccept template when one is found.
							Template t = dynamicHandlers.getHandler(rdi.data);
							if (t == null) {
								t = tmplDoAccept;
							}

							mapRootModel.getTLogger().tlog(
									t.getName() + " r=" + errcd + " 진입");

							t.process(mapRootModel, wout);

							// A template can set ignore to drop a message: it is logged, left out
							// of the batch and of acptCnt, and still removed from the queue when
							// the batch commits.
							boolean ignore = RuntimeContext.getIn(
									ctxRuntime.getMapStack(), "ignore", false);
							if (ignore) {
								ERROR(" SKIP [" + rdi + "],raw=["
										+ new String(rdi.data) + "]");
								acptCnt--;
								continue;
							}

							Object p = ctxRuntime.getMapStack().get("values");
							if (p == null) {
								ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Accept)");
								return -4;
							}
							if (!(p instanceof TemplateHashModel)) {
								ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Accept)");
								return -5;
							}

							TemplateHashModelEx phash = (TemplateHashModelEx) p;
							TObjSQL.setValueAll(sqlhAccept, callAcpt, phash,
									true, true);

						} catch (TemplateException e) {
							ERROR(rdi + " 처리중 오류(스크립트).", e);
							mapRootModel.tstackPrint();
							return -3;
						} catch (IOException e) {
							ERROR(rdi + " 처리중 오류(스크립트).", e);
							mapRootModel.tstackPrint();
							return -2;
						} catch (Exception e) {
							ERROR(rdi + " 처리중 오류(스크립트).", e);
							mapRootModel.tstackPrint();
							return -5;
						} finally {
							ctxRuntime.clearStack();
						}

						callAcpt.addBatch();
						TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");

						continue;
					}
					ERROR("Q2DB HEADER TYPE ERROR[" + rdi.fcode + " "
							+ rdi.msgid + "]"
							+ new String(rdi.data, 0, rdi.data.length));
				}
				// A statement with nothing added is not executed.
				if (callAcpt != null && acptCnt > 0)
					callAcpt.executeBatch();

				if (callRslt != null && rsltCnt > 0)
					callRslt.executeBatch();

				long transOld = trans;
				// The database commits first and the queue read only after it; trans is then
				// zeroed so the finally block does not roll the queue back.
				conn.commit();

				if (trans != 0) {
					fq.readCommit(trans);
				}
				trans = 0;
				TRACE("Q2FILE  EXE items=accept " + acptCnt + " rslt "
						+ rsltCnt + " error=" + eCnt);

				if(callAcpt != null){
					callAcpt.close();
					callAcpt = null;
				}
				if(callRslt != null){
					callRslt.close();
					callRslt = null;
				}
				conn.close();
				conn = null;
				
				return rCnt;

			} catch (SQLException e) {
				
				// With more than one message, a duplicate key returns RETRY_SQLEXCEPTION and the
				// finally block rolls back the queue read for the single-message retry.
				if(e.getErrorCode() == errorCodeSqlDupIndex){
					// duplicate key (unique constraint) error
					releaseAllOnError = false;
					ERROR("SQL 오류 무결성 ", e);
					
					// In a single-message call the duplicate message is committed off the queue
					// and skipped; the database work is still rolled back in finally.
					if(this.countFetchToDo == 1 ){
						ReadData rd1 = readdata.get(0);
						WARN(" countFetch:"+this.countFetch+"=>countFetchToDo:"+this.countFetchToDo
								+" 1인 경우, 중복오류 무시함: "+ new String(rd1.data));
						if (trans != 0) {
							fq.readCommit(trans);
						}
						trans = 0;
						return -301;
					}
				}else{
					ERROR("SQL 오류 코드=" + e.getErrorCode(), e);
				} 
				SQLException next = e.getNextException();
				while (next != null) {
					ERROR("SQL 다음오류", next);
					next = next.getNextException();
				}
				// Other SQL errors return 0 after rollback and release of all connections.
				return (e.getErrorCode() == errorCodeSqlDupIndex) 
						? RETRY_SQLEXCEPTION : 0;
			} catch (Exception ex) {
				ERROR("비 SQL오류", ex);
				return 0;
			} finally {
				// Still non-zero only when the batch was not committed, so those messages go back
				// to the queue.
				if (trans != 0) {
					fq.readRollback(trans);
					trans = 0;
				}

				if (callAcpt != null) {
					try {
						callAcpt.close();
					} catch (Exception e1) {
						ERROR("callAcpt close", e1);
					}
					callAcpt = null;
				}

				if (callRslt != null) {
					try {
						callRslt.close();
					} catch (Exception e1) {
						ERROR("callRslt close", e1);
					}
					callRslt = null;
				}
				// After a successful commit conn is already null; otherwise the rollback undoes
				// any partly executed batch.
				if (conn != null) {
					try {
						conn.rollback();
						conn.close();
					} catch (Exception e1) {
						ERROR("DB 오류", e1);
					} finally {
						if(releaseAllOnError){
							SMSConnectionFactory.releaseAll();
							INFO("모든 DB연결 해제.");
						}
					}

					conn = null;
				}
			}
		} else if (trans == 0) {
			TRACE("접수된 건이 없습니다.");
			// An empty queue is the moment to check the database with queryValidate; its result is
			// not used.
			validateConnection();
			return 0;
		} else {
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
			return -1;
		}
	}

	public int idle(long c) {
		return 0;
	}

}
