/*
 * Moves messages from a file queue into database tables, one JDBC transaction per batch. Each
 * message is run through a FreeMarker template, which leaves a "values" hash; those values are
 * bound to the parameters of a prepared SQL statement. init runs the session template once to get
 * the batch size, the SQL texts and the queue name, so it must succeed before doTask is called. In
 * doTaskAcptRslt, messages whose code starts with F_REQ go to the accept statement, F_ACK goes to
 * the ack statement when one is configured, and every other message goes to the result statement.
 * The queue read is committed only after the database commit, and on every other exit it is rolled
 * back.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * VelaDBX 모듈 3차버젼<br>
 * 
 * 파일큐에서 읽은 전문을 전문메시지 단위가 아닌 전용테이블에 해당칼럼단위로 binding하여 입력하는 모델<br>
 * <br>
 * 주요롤:<br>
 * 1. 전문데이타를 Freemarker스크립트 를 이용하여 테이블 칼럼에 바인딩<br>
 * <br>
 * 2. SQL에 정의된 더미값 집합을 스크립트에 dummyValues로 전달함.<br>
 */
public class VelaDBX3 extends AbstractTask {

	/**
	 * Reused for every read and filled with spaces first, so bytes past a short message are blanks
	 * rather than leftovers from an earlier message.
	 */
	byte rbuf[] = new byte[60 * 1024];

	String procNameAcpt = "";
	String procNameRslt = "";

	IPCFileQueue fq = null;
	/**
	 * Root data model handed to every template run; it is cleared and refilled with TASKNAME and
	 * m1 before each run.
	 */
	Map mapRootModel = RootModel.create();

	/**
	 * Exposed to templates as m1: templates leave results such as return, errorMsg, ignore and
	 * values on its stack, and settings in its session map.
	 */
	RuntimeContext ctxRuntime = new RuntimeContext();

	/**
	 * Template output goes here unless the root logger level is DEBUG, in which case sysOut is
	 * used.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	Template tmplSession = null;

	Template tmplDoAccept = null;
	Template tmplDoResult = null;

	/**
	 * Filled from the session template; an empty sqlAccept or sqlAck means that statement is never
	 * prepared.
	 */
	String sqlResult = "";
	String sqlAck = "";
	String sqlAccept = "";

	MSG_FWXHEADER hdr = new MSG_FWXHEADER();

	long totAcpt = 0;

	/**
	 * Messages of the current batch; cleared at the start of each doTaskAcptRslt call.
	 */
	java.util.ArrayList<ReadData> readdata = new java.util.ArrayList<ReadData>();

	/**
	 * One queued message: trimmed transaction code, local sequence, a copy of the bytes read, and
	 * fsize, the offset where the body starts.
	 */
	class ReadData {
		String fcode = "";
		String msgid = "";
		int fsize = 0;

		byte data[] = null;

		public String toString() {
			return "FCODE=" + fcode + " MSGID=" + msgid + " FSize=" + fsize + " Tot=" + data.length;
		}
	}

	public VelaDBX3(String tag) {
		super(tag);

		setConfig(tag);
	}

	private String velaTask;

	public void init() {

		// VelaTemplate Suit 생성
		velaTask = this.getProperty ("velaTask", this.getConfigTag ());
		VelaTemplates vtmpls = new VelaTemplates (velaTask);
		// Each failure logs FATAL and returns, leaving later fields such as the templates and fq
		// unset.
		if (vtmpls.config () ==  false) {
			FATAL ("템플릿 초기화에 실패했습니다.");
			return;
		}
		
		tmplSession = vtmpls.getEventTemplate ("session");
		if (tmplSession == null) {
			FATAL (vtmpls.getAbsolutePath ("session") + "가 존재하지 않습니다.");
			return;
		}
		tmplDoResult = vtmpls.getEventTemplate ("doresult");
		if (tmplDoResult == null) {
			FATAL (vtmpls.getAbsolutePath ("doresult") + "가 존재하지 않습니다.");
			return;
		}
		tmplDoAccept = vtmpls.getEventTemplate ("doaccept");
		if (tmplDoAccept == null) {
			FATAL (vtmpls.getAbsolutePath ("doaccept") + "가 존재하지 않습니다.");
			return;
		}

		try {
			
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);

			Writer wout = nullOut;
			if (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) {
				wout = sysOut;
			}
			tmplSession.process(mapRootModel, wout);
			// The default true means a session template that never sets return counts as a
			// success.
			boolean rm = ctxRuntime.getIn(ctxRuntime.getMapStack(), "return", true);
			if (rm != true) {
				String errmsg = ctxRuntime.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}
			 
			
			// countFetch keeps its current value when the session template does not set it.
			countFetch = ctxRuntime.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);
			
			// 디버깅모드의 경우 , 1개로 조정 
			String debugger = System.getProperty("m1.ftl.debugger", "off");
			if (debugger.equals("console")) {
				System.out.println("##디버깅##  countFetch는 1로 강제조정. 설정=" + countFetch);
				countFetch = 1;
			}
			
			sqlAccept = ctxRuntime.getIn(ctxRuntime.getMapSession(), "sqlAccept", "");
			sqlResult = ctxRuntime.getIn(ctxRuntime.getMapSession(), "sqlResult", "");
			sqlAck = ctxRuntime.getIn(ctxRuntime.getMapSession(), "sqlAck", "");

			// Queue name comes from the session value fileq, then the fileq property, then
			// "unknown".
			String fqNm = ctxRuntime.getIn(ctxRuntime.getMapSession(), "fileq", getProperty("fileq","unknown"));
			fq = new IPCFileQueue(fqNm);

		} catch (TemplateException e) {
			this.ERROR("세션초기화  처리중 오류(스크립트).", e);
			return;

		} catch (IOException e) {
			this.ERROR("세션초기화  처리중 오류.", e);
			return;
		} catch (Exception e) {
			this.ERROR("세션초기화  처리중 오류.", e);
			return;
		} finally {
			// Clears the stack on every exit, after the needed values have been copied out of the
			// session map.
			ctxRuntime.clearStack();
		}

	}

	public void close() {
	}

	public int doTask() {

		return doTaskAcptRslt();
	}

	/**
	 * Returns the number of messages read on success, and 0 when nothing was read or on an SQL
	 * error. It returns -2, -3, -4 or -5 when a template step fails, -301 when an integrity error
	 * on a one-message batch is skipped, and -1 when the first read returns a negative value.
	 */
	public int doTaskAcptRslt() {

		Arrays.fill(rbuf, (byte) ' ');

		// A positive result is a queue transaction handle, and the whole batch is read and
		// committed under it; 0 means no message is waiting.
		long trans = fq.read(rbuf, 0, rbuf.length);
		int rCnt = 0;
		int eCnt = 0;
		readdata.clear();

		if (trans > 0) {
			rCnt++;
			int sz = fq.readBytes(trans);
			hdr.fromMessage(rbuf, 0);

			ReadData rd = new ReadData();
			rd.fcode = hdr.getFTrnCd().trim();
			rd.msgid = hdr.getSeqLocal();
			rd.data = new byte[sz];

			try {
				// For example, a header size of 100 and a CtntLen of "0250" give 350. If CtntLen
				// cannot be parsed, the message is logged, counted in eCnt and left out of the
				// batch, yet it stays in the queue transaction and is committed with the others.
				rd.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());

				System.arraycopy(rbuf, 0, rd.data, 0, sz);
				readdata.add(rd);

			} catch (NumberFormatException nex) {
				ERROR(new String(rbuf, 0, sz), nex);
				eCnt++;
			}

			// Reads further messages under the same handle until countFetch is reached. A result
			// of 0 ends the batch early; a negative result rolls back the read and exits the JVM.
			while (rCnt < countFetch) {
				Arrays.fill(rbuf, (byte) ' ');
				long r = fq.readNext(trans, rbuf, 0, rbuf.length);
				if (r > 0) {
					rCnt++;
					sz = fq.readBytes(trans);
					hdr.fromMessage(rbuf, 0);

					ReadData rdNext = new ReadData();
					rdNext.fcode = hdr.getFTrnCd().trim();
					rdNext.msgid = hdr.getSeqLocal();
					rdNext.data = new byte[sz];

					try {
						rdNext.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());

						System.arraycopy(rbuf, 0, rdNext.data, 0, sz);
						readdata.add(rdNext);

					} catch (NumberFormatException nex) {
						ERROR(new String(rbuf, 0, sz), nex);
						eCnt++;
					}
				} else if (r == 0) {
					break;
				} else {
					fq.readRollback(trans);
					FATAL("파일큐 읽기 오류. =" + r);
					System.exit(1);
				}
			}

			Connection conn = null;
			PreparedStatement callAcpt = null;
			PreparedStatement callRslt = null;
			PreparedStatement callAck = null;

			try {
				conn = getConnection();
				if (conn == null) {
					ERROR("DB연결오류");
					return 0;
				}
				// Autocommit is off so the rows of every statement commit together.
				conn.setAutoCommit(false);

				SQLSyntaxHelper sqlhAccept = null;
				// The accept and ack statements are optional, but the result statement is always
				// prepared.
				if (sqlAccept.equals("") == false) {
					sqlhAccept = new SQLSyntaxHelper(sqlAccept);
					callAcpt = conn.prepareStatement(sqlhAccept.getJdbcSql());
				}
				SQLSyntaxHelper sqlhResult = new SQLSyntaxHelper(sqlResult);
				callRslt = conn.prepareStatement(sqlhResult.getJdbcSql());

				SQLSyntaxHelper sqlhAck = null;
				if (sqlAck.equals("") == false) {
					sqlhAck = new SQLSyntaxHelper(sqlAck);
					callAck = conn.prepareStatement(sqlhAck.getJdbcSql());
				}

				Iterator<ReadData> itr = readdata.iterator();
				int acptCnt = 0;
				int ackCnt = 0;
				int rsltCnt = 0;

				while (itr.hasNext()) {
					ReadData item = itr.next();

					if (item.fcode.startsWith("F_REQ")) {
						acptCnt++;
						// With no accept SQL, F_REQ messages are counted but not stored, and they
						// are still consumed when the queue read commits.
						if (callAcpt == null) {
							continue;
						}

						try {
							ctxRuntime.getMapStack().clear();
							mapRootModel.clear();
							mapRootModel.put("TASKNAME", getConfigTag());
							mapRootModel.put("m1", ctxRuntime);

							// The header part is bytes 0 to fsize and the body is the rest; with
							// 400 bytes and fsize 350, qmapped covers 350 bytes and qsource covers
							// 50.
							ByteSequence bsmap = new ByteSequence(item.data, 0, item.fsize);
							mapRootModel.put("qmapped", bsmap);
							mapRootModel.put("M1_INPUT", bsmap);
							mapRootModel.put("dummyValues", sqlhAccept.getDummyValueSet());
							// 본문내용
							ByteSequence bssrc = new ByteSequence(item.data, item.fsize, item.data.length - item.fsize);
							mapRootModel.put("qsource", bssrc);
							mapRootModel.put("M1_INPUT_SRC", bssrc);

							Writer wout = nullOut;

							tmplDoAccept.process(mapRootModel, wout);

							// The template can set ignore to skip a message; acptCnt is lowered so
							// the message is not counted, but it is still consumed from the queue.
							boolean ignore = ctxRuntime.getIn(ctxRuntime.getMapStack(), "ignore", false);
							if (ignore) {
								ERROR(" SKIP [" + item + "],raw=[" + new String(item.data) + "]");
								acptCnt--;
								continue;
							}

							// The template must leave a hash named values on the stack.
							// TObjSQL.setValueAll binds its entries to the parameters that
							// SQLSyntaxHelper parsed out of the statement.
							Object valuesObj = ctxRuntime.getMapStack().get("values");
							if (valuesObj == null) {
								ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Accept)");
								// Returning here still passes through the outer finally, which
								// rolls back both the database and the queue read.
								return -4;
							}
							if (valuesObj instanceof TemplateHashModel == false) {
								ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Accept)");
								return -5;
							}

							TemplateHashModelEx valuesHash = (TemplateHashModelEx) valuesObj;

							TObjSQL.setValueAll(sqlhAccept, callAcpt, valuesHash, true, true);

						} catch (TemplateException e) {
							this.ERROR(item + " 처리중 오류(스크립트).", e);
							return -3;
						} catch (IOException e) {
							this.ERROR(item + " 처리중 오류(스크립트).", e);
							return -2;
						} catch (Exception e) {
							this.ERROR(item + " 처리중 오류(스크립트).", e);
							return -5;
						} finally {
							ctxRuntime.clearStack();
						}
						// addBatch is reached only after binding succeeded.
						callAcpt.addBatch();

						this.TRACE("Q2DB [" + item.fcode + " " + item.msgid + "]");

					} else if (!item.fcode.startsWith("F_REQ")) {
						if (callRslt == null) {
							continue;
						}
						try {
							ctxRuntime.getMapStack().clear();
							mapRootModel.clear();
							mapRootModel.put("TASKNAME", getConfigTag());
							mapRootModel.put("m1", ctxRuntime);

							// Non-request messages are mapped whole, with no separate body
							// sequence.
							ByteSequence bs = new ByteSequence(item.data, 0, item.data.length);
							mapRootModel.put("qmapped", bs);
							mapRootModel.put("M1_INPUT", bs);
							mapRootModel.put("dummyValues", sqlhResult.getDummyValueSet());

							Writer wout = nullOut;
							if (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) {
								wout = sysOut;
							}

							tmplDoResult.process(mapRootModel, wout);

							Object valuesObj = ctxRuntime.getMapStack().get("values");
							if (valuesObj == null) {
								ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
								return -4;
							}
							if (valuesObj instanceof TemplateHashModel == false) {
								ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");
								return -5;
							}

							TemplateHashModelEx valuesHash = (TemplateHashModelEx) valuesObj;

							// Only a trimmed code exactly equal to F_ACK uses the ack statement,
							// and only when one was prepared; otherwise the result statement is
							// used.
							if (callAck != null && item.fcode.equals("F_ACK")) {
								TObjSQL.setValueAll(sqlhAck, callAck, valuesHash, true, true);

							} else {

								TObjSQL.setValueAll(sqlhResult, callRslt, valuesHash, true, true);
							}

						} catch (TemplateException e) {
							this.ERROR(item + " 처리중 오류(스크립트).", e);
							return -3;
						} catch (IOException e) {
							this.ERROR(item + " 처리중 오류(스크립트).", e);
							return -2;
						} catch (Exception e) {
							this.ERROR(item + " 처리중 오류(스크립트).", e);
							return -5;
						} finally {
							ctxRuntime.clearStack();
						}

						if (callAck != null && item.fcode.equals("F_ACK")) {
							ackCnt++;
							callAck.addBatch();
							;
						} else {
							rsltCnt++;
							callRslt.addBatch();
						}

						this.TRACE("Q2DB [" + item.fcode + " " + item.msgid + "]");

					} else {
						ERROR("Q2DB HEADER TYPE ERROR[" + item.fcode + " " + item.msgid + "]"
								+ new String(item.data, 0, item.data.length));
					}

				}; // while at readdata

				// The counts keep empty batches from being executed.
				if (callAcpt != null && acptCnt > 0) {
					callAcpt.executeBatch();
				}
				if (callRslt != null && rsltCnt > 0) {
					callRslt.executeBatch();
				}
				if (callAck != null && ackCnt > 0) {
					callAck.executeBatch();
				}

				long transOld = trans;

				// The database commits first, then the queue read. Setting trans to 0 keeps the
				// finally block from rolling back the committed read.
				conn.commit();
				if (trans != 0) {
					fq.readCommit(trans);
				}
				trans = 0;

				this.TRACE("Q2FILE  EXE items=accept " + acptCnt + " rslt " + rsltCnt + " error=" + eCnt);

				// Closed and nulled here so the finally block skips them.
				if (callAcpt != null) {
					callAcpt.close();
					callAcpt = null;
				}
				if (callRslt != null) {
					callRslt.close();
					callRslt = null;
				}

				if (callAck != null) {
					callAck.close();
					callAck = null;
				}

				conn.close();
				conn = null;

				return rCnt;
			} catch (SQLException e) {
				// For error code 1 on a one-message batch, the queue read is committed anyway, so
				// the message is dropped and -301 is returned. For larger batches, the finally
				// block rolls back both transactions.
				if (e.getErrorCode() == 1) {
					ERROR("SQL 오류 무결성 ", e);
					if (countFetch == 1) {
						ReadData rd1 = readdata.get(0);
						WARN(" countFetch 1인 경우, 중복오류 무시함: " + new String(rd1.data));

						if (trans != 0) {
							fq.readCommit(trans);
						}
						trans = 0;
						return -301;
					}

				} else {
					ERROR("SQL 오류", e);
				}

				// The driver may chain further exceptions, and each one is logged.
				SQLException next = e.getNextException();
				while (next != null) {
					ERROR("SQL 다음오류", next);
					next = next.getNextException();
				}
				return 0;
			} finally {
				// Runs on every exit. It rolls back any queue read that was not committed, closes
				// whatever is still open, and rolls back the connection.
				if (trans != 0) {
					fq.readRollback(trans);
					trans = 0;
				}

				if (callAcpt != null) {
					try {
						callAcpt.close();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					callAcpt = null;
				}

				if (callRslt != null) {
					try {
						callRslt.close();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					callRslt = null;
				}

				if (callAck != null) {
					try {
						callAck.close();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					callAck = null;
				}

				if (conn != null) {
					try {
						conn.rollback();
						conn.close();
						if (trans != 0) {
							fq.readRollback(trans);
						}
						trans = 0;
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					conn = null;
				}

			}
		}

		// Reached only when the first read returned 0 or a negative value.
		if (trans == 0) {
			this.TRACE("접수된 건이 없습니다.");
			return 0;
		}

		FATAL("파일큐 접근 오류입니다. [" + trans + "]");
		return -1;
	}

	public int idle(long ticks) {
		return 0;
	}
}
