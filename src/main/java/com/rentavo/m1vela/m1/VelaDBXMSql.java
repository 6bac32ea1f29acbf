/*
 * Moves messages from an IPC file queue into a database, using FreeMarker templates to turn each
 * message into SQL bind values. init runs the session template once to get the accept and result
 * SQL lists, the fetch count and the queue name, and it must succeed before doTask is called. Each
 * doTask reads a batch from the queue. Request records go through the doaccept template and
 * acknowledgement and result records through the doresult template. The configured statements then
 * run inside one JDBC transaction, and the database is committed before the queue read. The
 * template root map, runtime context and read buffer are per-instance state, cleared before each
 * template run. A duplicate-key SQL error rolls the batch back and makes doTask replay it one
 * message at a time.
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

import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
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
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * close and idle are no-ops; all queue and connection handling lives in doTaskAcptRslt.
 */
public class VelaDBXMSql extends AbstractTask {

	/**
	 * Receives one queue message per read, capped at its 60 KB length; it is refilled with spaces
	 * before every read, so bytes past a shorter message are blanks rather than leftovers.
	 */
	byte[] rbuf = new byte[60*1024];
	String procNameAcpt = "";
	String procNameRslt = "";

	/**
	 * Assigned only at the end of a successful init; doTaskAcptRslt uses it unchecked, so init
	 * must have succeeded first.
	 */
	IPCFileQueue fq = null;
	/**
	 * Root data model for every template run, cleared and refilled with TASKNAME and m1 before
	 * each run so no record sees another record's values.
	 */
	Map mapRootModel = RootModel.create();
	/**
	 * Templates report back through this context: its stack carries return, errorMsg, ignore and
	 * values, and its session map carries countFetch, sqlAccept, sqlResult and fileq.
	 */
	RuntimeContext ctxRuntime = new RuntimeContext();
	/**
	 * Template output is discarded unless the root logger level is DEBUG, in which case sysOut is
	 * used.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	Template tmplSession = null;
	Template tmplDoAccept = null;
	Template tmplDoResult = null;

	/**
	 * Only tested for being positive, which enables the interval-limited alert on a failed
	 * connection.
	 */
	int queryThreshold;

	/**
	 * Each SQL text becomes one PreparedStatement per batch, executed in list order for every
	 * record of the matching kind.
	 */
	List<String> sqlResult = new ArrayList<String>();
	List<String> sqlAccept = new ArrayList<String>();
	/**
	 * Blank disables validateConnection.
	 */
	String queryValidate = "";

	/**
	 * A non-empty value overrides dataSourceName in init.
	 */
	String tagDB = "";
	String  databaseCharset = "";

	MSG_FWXHEADER hdr = new MSG_FWXHEADER();

	/**
	 * Messages to read per batch; equals countFetch except while doTask replays a failed batch
	 * with 1.
	 */
	int countFetchToDo = 1;
	/**
	 * Vendor error code of an SQLException that is treated as a duplicate-key violation.
	 */
	int errorCodeSqlDupIndex = 1;
	/**
	 * Returned when a batch of more than one message hit the duplicate code, telling doTask to
	 * replay it one message at a time.
	 */
	static final int RETRY_SQLEXCEPTION = -1001;
	long  totAcpt = 0;

	/**
	 * One queue message: fsize is the header size plus the header's content length, marking where
	 * the mapped part of data ends and the trailing source bytes begin.
	 */
	class ReadData{
		String fcode = "";
		String msgid = "";
		int fsize = 0;
		byte data[] = null;

		@Override
		public String toString() {
			return "FCODE="+fcode+" MSGID="+msgid+" FSize="+fsize+" Tot="+data.length;
		}
	}
	ArrayList<ReadData> readdata = new ArrayList<ReadData>();
	/**
	 * At -1 no timeout is set; 0 or more is applied to every prepared statement.
	 */
	int queryTimeoutSecond = -1;
	private String velaTask;

	public VelaDBXMSql(String tag) {
		super(tag);
		setConfig(tag);
	}

	/**
	 * A missing template or a failed session step logs and returns early, leaving fq null.
	 */
	public void init() {
		velaTask = this.getProperty("velaTask", getConfigTag());		
		VelaTemplates vtmpls = new VelaTemplates(velaTask);

		tagDB = this.getProperty("tagDB", tagDB);
		if( !tagDB.equals("")) {
			this.dataSourceName = tagDB;
			WARN("tagDB설정은 권장되지 않습니다. dataSourceName 설정으로 변경하시기 바랍니다.");
		}
		databaseCharset = this.getProperty("databaseCharset", databaseCharset);
		queryValidate = this.getProperty("queryValidate", queryValidate);
		queryTimeoutSecond = this.getProperty("queryTimeoutSecond", queryTimeoutSecond);
		queryThreshold = this.getProperty("queryThreshold", 1000);
		errorCodeSqlDupIndex = this.getProperty("errorCodeSqlDupIndex", errorCodeSqlDupIndex);

		if( !vtmpls.config() ) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}

		tmplSession = vtmpls.getEventTemplate("session");
		if( tmplSession == null ) {
			FATAL(vtmpls.getAbsolutePath("session")+"가 존재하지 않습니다.");
			return;
		}
		tmplDoResult = vtmpls.getEventTemplate("doresult");
		if( tmplDoResult == null ) {
			FATAL(vtmpls.getAbsolutePath("doresult")+"가 존재하지 않습니다.");
			return;
		}
		tmplDoAccept = vtmpls.getEventTemplate("doaccept");
		if( tmplDoAccept == null ) {
			FATAL(vtmpls.getAbsolutePath("doaccept")+"가 존재하지 않습니다.");
			return;
		}

		try {

			// Start from an empty stack and model so the session template sees only TASKNAME and
			// m1.
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime );

			// 세션초기화.
			java.io.Writer wout = nullOut;
			if(Logger.getRootLogger() != null) {
				if(Logger.getRootLogger().getLevel().equals(Level.DEBUG))
					wout = sysOut;
			}
			tmplSession.process(mapRootModel, wout);

			// A missing return counts as success; only an explicit false aborts with errorMsg.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);

			if(!rm) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:"+errmsg+" r="+rm);
				return ;
			}
			countFetch = RuntimeContext.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);

			//  SQL구문
			{
				// Accepts a single string or a sequence; any other type or absence leaves the list
				// empty, so request records are then counted but run no SQL.
				Object tmpSqlAccept = ctxRuntime.getMapSession().get("sqlAccept");
				if( tmpSqlAccept instanceof SimpleScalar) {
					sqlAccept.add(tmpSqlAccept.toString());
				}else if( tmpSqlAccept instanceof SimpleSequence) {
					SimpleSequence sseq = (SimpleSequence)tmpSqlAccept;
					int m = sseq.size();
					for( int i = 0; i < m; i++ ) {
						sqlAccept.add(sseq.get(i).toString());
					}
				}
			}
			{
				Object tmpSqlResult = ctxRuntime.getMapSession().get("sqlResult");
				if( tmpSqlResult instanceof SimpleScalar) {
					sqlResult.add(tmpSqlResult.toString());
				}else if( tmpSqlResult instanceof SimpleSequence) {
					SimpleSequence sseq = (SimpleSequence)tmpSqlResult;
					int m = sseq.size();
					for( int i = 0; i < m; i++ ) {
						sqlResult.add(sseq.get(i).toString());
					}
				}
			}

			// Queue name comes from the session map, falling back to the fileq property and then
			// to unknown.
			String fqNm = RuntimeContext.getIn(ctxRuntime.getMapSession(), "fileq", this.getProperty("fileq","unknown"));
			fq = new IPCFileQueue(fqNm);

		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).",e);
			return;
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.",e);
			return;
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.",e);
			return;
		}finally {
			// Runs on every exit path so stack values from the session template don't reach the
			// first record.
			ctxRuntime.clearStack();
		}

	}

	
	/**
	 * Runs queryValidate and discards its rows while the queue is empty. Returns 0 when disabled,
	 * on success and also when no connection is available; -1 only when JDBC throws.
	 */
	public int validateConnection() {
		if(queryValidate.trim().equals("")) return 0;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			if(conn == null) {
				ERROR("validate DB연결오류");
				return 0;
			}
			stmt = conn.createStatement();
			rs = stmt.executeQuery(queryValidate);
			rs.close(); rs = null;
			stmt.close(); stmt = null;
			conn.close(); conn = null;
			return 0 ;
		}catch(Exception e) {
			ERROR("SQL/Java 오류",e);
			return -1;
		}finally {
			if( rs != null) {
				try {
					rs.close();
				} catch (Exception e1) { e1.printStackTrace();}
				rs = null;
			}
			if( stmt != null) {
				try {
					stmt.close();
				} catch (Exception e1) { e1.printStackTrace();}
				stmt = null;
			}
			if(conn != null) {
				try { conn.close(); } catch (Exception e1) { e1.printStackTrace();}
				conn = null;
			}
		}
	}

	public void close() {}

	/**
	 * The first call's batch was already rolled back to the queue, so each replay call reads one
	 * message. Example with countFetch 5 and message 3 a duplicate: the first call returns -1001;
	 * replay calls one and two return 1; call three returns -301 and the loop stops, leaving
	 * messages 4 and 5 queued for the next doTask.
	 */
	public int doTask() {
		countFetchToDo = countFetch;
		int r = doTaskAcptRslt();
		if(r == RETRY_SQLEXCEPTION) {
			// 중복오류 발생.
			{
				// 단건씩 처리해야 한다.
				countFetchToDo = 1;
				for( int i = 0 ; i < this.countFetch; i++ ) {
					this.WARN("진단모드 실행 "+(i+1)+"/"+countFetch);
					r = doTaskAcptRslt();
					if( r<= 0 && r != RETRY_SQLEXCEPTION) {
						this.WARN("진단모드 종료 "+(i+1)+"/"+countFetch);
						break;
					}
				}
			}
		}
		countFetchToDo = countFetch;
		return r;
	}

	/**
	 * Returns the number of messages read, 0 for an empty queue or an SQL/connection failure
	 * (queue rolled back), -2 to -5 for template or values errors, -1 for a queue access error,
	 * and -301 or RETRY_SQLEXCEPTION for duplicates.
	 */
	public int doTaskAcptRslt() {

		Arrays.fill(rbuf, (byte)0x20);
		// A positive result is the queue transaction handle; 0 means the queue is empty, negative
		// an access error.
		long trans = fq.read(rbuf, 0, rbuf.length);
		int sz;
		int eCnt = 0;

		int rCnt = 0;
		readdata.clear();

		if( trans > 0) {
			rCnt++;
			sz = fq.readBytes(trans);

			hdr.fromMessage(rbuf, 0);

			ReadData rd = new ReadData();
			rd.fcode = hdr.getFTrnCd().trim();
			rd.msgid = hdr.getSeqLocal();
			rd.data = new byte[sz];
			try {
				// Example: header size 100 and content length 250 give fsize 350, so bytes 350 up
				// to sz form the source part. A non-numeric length keeps the message out of
				// readdata but still counts it in rCnt and eCnt.
				rd.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());
				System.arraycopy(rbuf, 0, rd.data, 0, sz);
				readdata.add(rd);
			}catch( NumberFormatException nex) {
				ERROR(new String( rbuf, 0, sz), nex);
				eCnt++;
			}
			// read all
			while(rCnt < countFetchToDo) {
				Arrays.fill(rbuf, (byte)0x20);
				long r = fq.readNext(trans, rbuf, 0, rbuf.length);
				if( r > 0) {

					rCnt++;
					sz = fq.readBytes(trans);

					hdr.fromMessage(rbuf, 0);

					ReadData rd2 = new ReadData();
					rd2 .fcode = hdr.getFTrnCd().trim();
					rd2 .msgid = hdr.getSeqLocal();
					rd2 .data = new byte[sz];
					try {
						rd2 .fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());
						System.arraycopy(rbuf, 0, rd2 .data, 0, sz);
						readdata.add(rd2);
					}catch( NumberFormatException nex) {
						ERROR(new String( rbuf, 0, sz), nex);
						eCnt++;
					}

				}else if(r == 0) {
					// 더이상 읽을 메시지가  없음.
					break;
				}else {
					// A negative read rolls back everything read so far and ends the process.
					fq.readRollback(trans);
					FATAL("파일큐 읽기 오류. ="+r);
					System.exit(1);
				}
			}

			Connection conn = null;
			List<PreparedStatement> callAcpt = new ArrayList<PreparedStatement>();
			List<PreparedStatement> callRslt = new ArrayList<PreparedStatement>();
			// Cleared only for the duplicate code, so finally then closes this connection without
			// releasing every DB connection.
			boolean releaseAllOnError = true;
			try {
				conn = getConnection();
				// The finally block still rolls back trans, so the batch returns to the queue.
				if(conn == null) {
					ERROR("DB연결오류");
					if( queryThreshold > 0 ) {
						IPCAlert.alertWithInterval(this.getConfigTag(), "DB연결 오류");
					}
					return 0;
				}
				conn.setAutoCommit(false);
				{ // PrepareStatements
					List<SQLSyntaxHelper> sqlhAccept = new ArrayList<SQLSyntaxHelper>();
					for( String tSqlAccept : sqlAccept ) {
						SQLSyntaxHelper sqlSyntaxHelper = new SQLSyntaxHelper(tSqlAccept, databaseCharset);
						sqlhAccept.add(sqlSyntaxHelper);
						// Statements stay in the same order as their helpers, so index i pairs
						// sqlhAccept.get(i) with callAcpt.get(i) when binding.
						PreparedStatement prepareStatement = conn.prepareStatement(sqlSyntaxHelper.getJdbcSql());
						callAcpt.add(prepareStatement);
						if( queryTimeoutSecond >= 0) {
							prepareStatement.setQueryTimeout(queryTimeoutSecond);
						}
					}

					List<SQLSyntaxHelper> sqlhResult = new ArrayList<SQLSyntaxHelper>();
					for( String tSqlResult : sqlResult ) {
						SQLSyntaxHelper sqlSyntaxHelper = new SQLSyntaxHelper(tSqlResult, databaseCharset);
						sqlhResult.add(sqlSyntaxHelper);
						PreparedStatement prepareStatement = conn.prepareStatement(sqlSyntaxHelper.getJdbcSql());
						callRslt.add(prepareStatement);
						if( queryTimeoutSecond >= 0) {
							prepareStatement.setQueryTimeout(queryTimeoutSecond);
						}
					}
					int acptCnt = 0;
					int rsltCnt = 0;

					// 요청 처리하기.
					for( Iterator<ReadData> itr = readdata.iterator() ; itr.hasNext() ; ) {
						// Records run by kind, all F_REQ first and then F_ACK and F_RSLT,
						// regardless of queue order; any other code runs no SQL.
						ReadData rdi = itr.next();
						if( ! rdi.fcode.startsWith("F_REQ")) continue;
						acptCnt++;
						// Counted but skipped without accept SQL; this also keeps
						// sqlhAccept.get(0) below from running on an empty list.
						if( callAcpt.size() == 0 ) {
							continue;
						}
						try {
							ctxRuntime.getMapStack().clear();
							mapRootModel.clear();
							mapRootModel.put("TASKNAME", getConfigTag());
							mapRootModel.put("m1", ctxRuntime );

							// The template gets the mapped bytes 0 to fsize and, separately, the
							// bytes from fsize to the end of data.
							ByteSequence bsmap =  new ByteSequence(rdi.data, 0, rdi.fsize);
							mapRootModel.put("qmapped",bsmap);
							mapRootModel.put("M1_INPUT",bsmap);
							mapRootModel.put("dummyValues",sqlhAccept.get(0).getDummyValueSet());
							ByteSequence bssrc = new ByteSequence(rdi.data,rdi.fsize,rdi.data.length-rdi.fsize);
							mapRootModel.put("qsource",bssrc);
							mapRootModel.put("M1_INPUT_SRC",bssrc);
							Writer wout = nullOut;
							tmplDoAccept.process(mapRootModel, wout);

							// The template can set ignore to log and skip a record; it is
							// uncounted and runs no SQL, but stays under trans.
							boolean ignore = RuntimeContext.getIn(ctxRuntime.getMapStack(), "ignore", false);
							if( ignore ) {
								ERROR(" SKIP ["+rdi+"],raw=["+new String( rdi.data) +"]");
								acptCnt--;
								continue;
							}
							Object p = ctxRuntime.getMapStack().get("values");
							if(p == null ) {
								ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Accept)");
								return -4;
							}
							if( !(p instanceof TemplateHashModel)) {
								ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Accept)");
								return -5;
							}
							TemplateHashModelEx phash = (TemplateHashModelEx)p;
							// An empty values hash runs no statement; otherwise every accept
							// statement is bound from the same hash and executed.
							if( phash.size() > 0 ) {
								// SQL질의하기.
								int m = sqlhAccept.size();
								for( int i = 0 ; i < m ; i++ ) {
									TObjSQL.setValueAll(sqlhAccept.get(i), callAcpt.get(i), phash, true, true);
									callAcpt.get(i).executeUpdate();
								}
							}

						} catch (TemplateException e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -3;
						} catch (IOException e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -2;
						} catch (SQLException e) {
							// Rethrown so the outer handler can choose between replay and discard;
							// other failures return a code and the finally blocks roll back both
							// queue and database.
							throw e;
						} catch (Exception e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -5;
						}finally {
							ctxRuntime.clearStack();
						}
						TRACE("Q2DB ["+rdi.fcode +" "+rdi.msgid+"]");
					}
					// ack 처리하기...
					for( Iterator<ReadData> itr = readdata.iterator() ; itr.hasNext() ; ) {
						// Acknowledgements use the doresult template and result SQL on the whole
						// message, without the mapped/source split, and count with results.
						ReadData rdi = itr.next();
						if( ! rdi.fcode.startsWith("F_ACK")) continue;
						rsltCnt++;

						if( callRslt.size() == 0 ) continue;

						try {
							ctxRuntime.getMapStack().clear();
							mapRootModel.clear();
							mapRootModel.put("TASKNAME", getConfigTag());
							mapRootModel.put("m1", ctxRuntime );

							ByteSequence bs = new ByteSequence(rdi.data,0, rdi.data.length);
							mapRootModel.put("qmapped",bs);
							mapRootModel.put("M1_INPUT",bs);

							mapRootModel.put("dummyValues",sqlhResult.get(0).getDummyValueSet());
							java.io.Writer wout = this.nullOut;
							if(Logger.getRootLogger() != null) {
								if(Logger.getRootLogger().getLevel().equals(Level.DEBUG))
									wout = sysOut;
							}
							tmplDoResult.process(mapRootModel, wout);

							Object p = ctxRuntime.getMapStack().get("values");
							if(p == null ) {
								ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
								return -4;
							}
							if( !(p instanceof TemplateHashModel)) {
								ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");
								return -5;
							}
							TemplateHashModelEx phash = (TemplateHashModelEx)p;
							if(phash.size()>0) {
								// SQL질의하기.
								int m = sqlhResult.size();
								for( int i = 0 ; i < m ; i++ ) {
									TObjSQL.setValueAll(sqlhResult.get(i), callRslt.get(i), phash, true, true);
									callRslt.get(i).executeUpdate();
								}
							}

						} catch (TemplateException e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -3;
						} catch (IOException e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -2;
						} catch (SQLException e) {
							throw e;
						}catch (Exception e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -5;
						}finally {
							ctxRuntime.clearStack();
						}
						TRACE("Q2DB ["+rdi.fcode +" "+rdi.msgid+"]");
					}
					// 결과 처리하기...
					for( Iterator<ReadData> itr = readdata.iterator() ; itr.hasNext() ; ) {
						// Handled like acknowledgements; only the order of the two passes differs.
						ReadData rdi = itr.next();
						if( ! rdi.fcode.startsWith("F_RSLT")) continue;
						rsltCnt++;

						if( callRslt.size() == 0 ) continue;

						try {
							ctxRuntime.getMapStack().clear();
							mapRootModel.clear();
							mapRootModel.put("TASKNAME", getConfigTag());
							mapRootModel.put("m1", ctxRuntime );

							ByteSequence bs = new ByteSequence(rdi.data,0, rdi.data.length);
							mapRootModel.put("qmapped",bs);
							mapRootModel.put("M1_INPUT",bs);
							mapRootModel.put("dummyValues",sqlhResult.get(0).getDummyValueSet());
							Writer wout = this.nullOut;
							if(Logger.getRootLogger() != null) {
								if(Logger.getRootLogger().getLevel().equals(Level.DEBUG))
									wout = sysOut;
							}
							tmplDoResult.process(mapRootModel, wout);

							Object p = ctxRuntime.getMapStack().get("values");
							if(p == null ) {
								ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
								return -4;
							}
							if( !(p instanceof TemplateHashModel)) {
								ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");
								return -5;
							}
							TemplateHashModelEx phash = (TemplateHashModelEx)p;
							if(phash.size()>0) {
								// SQL질의하기.
								int m = sqlhResult.size();
								for( int i = 0 ; i < m ; i++ ) {
									TObjSQL.setValueAll(sqlhResult.get(i), callRslt.get(i), phash, true, true);
									callRslt.get(i).executeUpdate();
								}
							}

						} catch (TemplateException e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -3;
						} catch (IOException e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -2;
						} catch (SQLException e) {
							throw e;
						}catch (Exception e) {
							ERROR(rdi+" 처리중 오류(스크립트).",e);
							return -5;
						}finally {
							ctxRuntime.clearStack();
						}
						TRACE("Q2DB ["+rdi.fcode +" "+rdi.msgid+"]");
					}

					long transOld = trans;
					// If commit throws, trans is still set and finally returns the messages to the
					// queue.
					conn.commit();
					if(trans != 0) fq.readCommit(trans);
					// Clearing trans and conn tells finally there is nothing left to roll back or
					// close.
					trans = 0;
					conn.close();
					conn = null;

					TRACE("Q2FILE  EXE items=accept "+acptCnt+" rslt "+rsltCnt+" error="+eCnt);
				}
			}
			catch(SQLException e) {
				//   should rollback all....
				if(  e.getErrorCode() == errorCodeSqlDupIndex ) {
					releaseAllOnError = false; // dup index 는 Connection 을 release하지 않는다.
					ERROR("SQL 오류 무결성 ",e);
					// A single-message batch consumes the duplicate: the queue read is committed,
					// finally rolls back the database work, and -301 ends doTask's replay loop.
					if( countFetchToDo == 1 ) {
						// 1일 때는 별도로 처리하지 말고, 이 메시지만 경고하고  바로 커밋 후 버린다.
						ReadData rd1 = readdata.get(0);
						WARN(" countFetch:"+countFetch+"=>countFetchToDo:"+countFetchToDo+" 1인 경우, 중복오류 무시함: "+ new String(rd1.data));
						if(trans != 0)fq.readCommit(trans);
						trans = 0;
						return -301;
					}
				}else {
					ERROR("SQL 오류 코드="+e.getErrorCode(),e);
				}
				// Logs every exception chained onto the first one.
				SQLException next = e.getNextException();
				while(next != null) {
					ERROR("SQL 다음오류",next);
					next = next.getNextException();
				}
				// A duplicate in a larger batch yields RETRY_SQLEXCEPTION; any other SQL error
				// yields 0, leaving the messages in the queue.
				return e.getErrorCode() == errorCodeSqlDupIndex ? RETRY_SQLEXCEPTION :  0;
			}
			catch(Exception ex) {
				ERROR("비 SQL오류",ex);
				return 0;
			}
			finally {
				// Reached with trans still set on every early return or exception, returning the
				// whole batch to the queue.
				if(trans != 0) {
					fq.readRollback(trans);
					trans = 0;
				}
				for( int i = 0 , m = callAcpt.size() ; i < m ; i++  ) {
					try {
						callAcpt.get(i).close();
					}catch( Exception e1 ) { ERROR("callAcpt close", e1); }
				}
				for( int i = 0 , m = callRslt.size() ; i < m ; i++  ) {
					try {
						callRslt.get(i).close();
					}catch( Exception e1 ) { ERROR("callRslt close", e1); }
				}
				// A connection still held here means the batch failed: its work is rolled back,
				// and unless it was a duplicate all DB connections are released.
				if(conn != null) {
					try {conn.rollback(); conn.close(); }catch( Exception e1 ) { ERROR("DB 오류",e1);}
					finally {
						if( releaseAllOnError) {
							SMSConnectionFactory.releaseAll();
							INFO("모든 DB연결 해제.");
						}
					}
					conn = null;
				}
			}
		}else {
			// An empty queue triggers the validation query to keep the connection checked.
			if(trans == 0) {
				TRACE("접수된 건이 없습니다.");
				validateConnection();
				return 0;
			}else {
				FATAL("파일큐 접근 오류입니다. ["+trans+"]");
				return -1;
			}
		}
		// Counts every message read, including ones dropped for a bad content length.
		return rCnt;
	}

	public int idle(long t) {
		return 0;
	}
}
