/*
 * Moves messages from a file-backed queue into a database in batches. Each doTask call reads up to
 * countFetch records and parses a fixed header from each. FreeMarker scripts then turn each
 * record's bytes into parameter values for prepared SQL. init runs the session template once to
 * get the SQL texts, the fetch count and the queue name. doTaskAcptRslt prepares those statements
 * on one non-auto-commit connection and handles F_REQ records first, then F_ACK, then F_RSLT. The
 * database commit comes before the queue read commit, and a finally block rolls both back if that
 * point is not reached.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * <pre>
 * <b>DB에 REQ, ACK, RSLT 처리 </b>
 * 
 * # fq(File Queue)에서 최대 countFetch 건의 데이터를 읽어서 DB에 처리함,
 * 		DB commit 후 fq 읽기를 commit, 오류시 rollback 처리됨.
 * # 템플릿실행 루틴(session)은 init에서 1회만 실행, 읽은 건마다
 *         doAccept(F_REQ) 또는 doResult(F_ACK, F_RSLT) 를 실행함.
 * 
 * SQL 실행
 *  # session에서 설정되는 SQL
 *      - sqlAccept	REQ 경우 실행
 *      - sqlAck	ACK 경우 실행
 *      - sqlResult	RSLT 경우 실행
 * </pre>
 * 
 */
public class VelaDBX3MSql extends AbstractTask {

	/**
	 * Each queue read is capped at this buffer's length. The buffer is filled with spaces before
	 * every read, so bytes beyond the current message are spaces rather than leftovers from the
	 * previous record.
	 */
	byte[]						rbuf				= new byte[1024 * 60];																						// 60k
	String						procNameAcpt	= "";
	String						procNameRslt	= "";
	/**
	 * Assigned only at the very end of init, after the session template has produced the queue
	 * name.
	 */
	IPCFileQueue			fq						= null;																															// 파일시스템 Q
	/**
	 * Data model passed to every template run. It is cleared and refilled with TASKNAME and m1
	 * before each run, so nothing from one record stays visible to the next.
	 */
	Map				mapRootModel	= RootModel.create();
	/**
	 * Exposed to scripts as m1. Scripts return per-call results through its stack (return,
	 * errorMsg, ignore, values) and settings through its session map (countFetch, sqlAccept,
	 * sqlAck, sqlResult, fileq).
	 */
	RuntimeContext		ctxRuntime		= new RuntimeContext();
	/**
	 * Template text output is discarded here unless the root logger is at DEBUG, in which case
	 * sysOut is used instead.
	 */
	Writer						nullOut				= new OutputStreamWriter(new DevNullOutput());
	Writer						sysOut				= new OutputStreamWriter(System.out);
	Template	tmplSession		= null;
	Template	tmplDoAccept	= null;
	Template	tmplDoResult	= null;

	
	/**
	 * These three lists are filled once by init. On each doTask call every entry becomes one
	 * PreparedStatement, kept at the same index as its SQLSyntaxHelper.
	 */
	List<String> sqlResult = new ArrayList<String>();		// RESULT
	List<String> sqlAccept = new ArrayList<String>();		// REQ
	List<String> sqlAck = new ArrayList<String>();		// ACK
	
	/**
	 * One header object is reused for all records; fromMessage overwrites it from the start of
	 * rbuf on every read.
	 */
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();

	long	totAcpt			= 0;

	/**
	 * 
	 * @param tag
	 */
	public VelaDBX3MSql(String tag) {
		super(tag);
		setConfig(tag);
	}

	
	
	/**
	 * Names the template set to load. It comes from the velaTask property and defaults to the
	 * config tag.
	 */
	private String velaTask;
	
	/**
	 * Loads the session, doresult and doaccept templates; if any is missing it logs FATAL and
	 * returns without running the session. The session script runs once, and its results are
	 * copied into fields so that later calls only read them.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void init() {
		
		velaTask = this.getProperty("velaTask", this.getConfigTag());
		
		VelaTemplates vtmpls = new VelaTemplates(velaTask);		
		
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


		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", this.getConfigTag());
			mapRootModel.put("m1", this.ctxRuntime);
			Writer wout =  (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
			
			tmplSession.process(mapRootModel, wout);
			// An unset return counts as true, so only an explicit false from the script stops
			// init.
			boolean ret = (Boolean) RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if (!ret) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + ret);
				return;
			}
			// Keeps the current countFetch when the script does not set one.
			countFetch = (Integer) RuntimeContext.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);
			// 콘솔 디버거 사용시 countFetch를 1로 강제조정.
			String debugger = System.getProperty("m1.ftl.debugger", "off");
			// The console debugger forces one record per batch, so each doTask call handles
			// exactly one message.
			if(debugger.equals("console")) {
				System.out.println("##디버깅##  countFetch는 1로 강제조정. 설정="+countFetch);
				countFetch = 1;
			}
			
			// A single string or a sequence of strings is accepted. Any other type, or no value,
			// leaves the list empty, and the REQ pass then counts records without running a script
			// or SQL. The same rule applies to sqlResult and sqlAck below.
			Object tmpSqlAccept = ctxRuntime.getMapSession().get("sqlAccept");
			if(tmpSqlAccept instanceof SimpleScalar) {
				sqlAccept.add(tmpSqlAccept.toString());
			} else if(tmpSqlAccept instanceof SimpleSequence) {
				SimpleSequence sseq = (SimpleSequence)tmpSqlAccept;
				int m = sseq.size();
				for (int i = 0; i < m; i++) {
					sqlAccept.add(sseq.get(i).toString());
				}
			}
			
			Object tmpSqlResult = ctxRuntime.getMapSession().get("sqlResult");
			if(tmpSqlResult instanceof SimpleScalar) {
				sqlResult.add(tmpSqlResult.toString());
			} else if(tmpSqlResult instanceof SimpleSequence) {
				SimpleSequence sseq = (SimpleSequence)tmpSqlResult;
				int m = sseq.size();
				for (int i = 0; i < m; i++) {
					sqlResult.add(sseq.get(i).toString());
				}
			}
			
			Object tmpSqlAck = ctxRuntime.getMapSession().get("sqlAck");
			if(tmpSqlAck instanceof SimpleScalar) {
				sqlAck.add(tmpSqlAck.toString());
			} else if(tmpSqlAck instanceof SimpleSequence) {
				SimpleSequence sseq = (SimpleSequence)tmpSqlAck;
				int m = sseq.size();
				for (int i = 0; i < m; i++) {
					sqlAck.add(sseq.get(i).toString());
				}
			}
			
			// The queue name is taken from the session value fileq, then the fileq property, then
			// "unknown".
			String fqNm = RuntimeContext.getIn(ctxRuntime.getMapSession(), "fileq", this.getProperty("fileq", "unknown"));

			fq = new IPCFileQueue(fqNm);

		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
		} catch (IOException e) {

			ERROR("세션초기화  처리중 오류.", e);
		} catch (Exception e) {

			ERROR("세션초기화  처리중 오류.", e);
		} finally {
			// Only the stack is cleared here; session map values set by the script stay in place
			// for later calls.
			ctxRuntime.clearStack();
		}

	}

	@Override
	public void close() {

	}

	/**
	 * Each call processes at most one batch; the result of doTaskAcptRslt is passed through
	 * unchanged.
	 */
	@Override
	public int doTask() {
		int rTemp = doTaskAcptRslt();
		return rTemp;
	}

	/**
	 * Holds one record copied out of rbuf. fsize is the header size plus the parsed content
	 * length, and marks where the mapped part ends and the source part begins. For example, a
	 * header size of 100 with content length "0250" gives fsize 350.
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
	}
	/**
	 * Cleared at the start of every doTaskAcptRslt call, so it holds only the current batch.
	 */
	ArrayList<ReadData> readdata = new ArrayList<ReadData>();
	
	/**
	 * 
	 * <pre>
	 * 	수신처리 : 파일Q-> DB(REQ, ACK, RSLT)
	 * </pre>
	 * 
	 * @return 성공시 읽은 건수, 읽은 건이 없거나 DB연결/SQL 오류시 0, 무결성 오류 무시시 -301, 기타오류 음수
	 */
	public int doTaskAcptRslt() {

		Arrays.fill(rbuf, (byte) ' ');


		// A positive result is a read transaction handle covering this batch. Zero means the queue
		// is empty, and a negative value is a queue error; both are handled in the final else
		// branch.
		long trans = fq.read(rbuf, 0, rbuf.length);
		int rCnt = 0, eCnt = 0;
		int sz;

		readdata.clear();
		
		if (trans > 0) {

			rCnt++; // 읽음 카운터

			// The length of the record just read; it sets the size of the copy.
			sz = fq.readBytes(trans);

			hdr.fromMessage(rbuf, 0);

			ReadData rd = new ReadData();
			rd.fcode = hdr.getFTrnCd().trim();
			rd.msgid = hdr.getSeqLocal();
	        rd.data = new byte[sz];            
	        try {
	            // A content length that is not a number drops this record and counts it in eCnt.
	            // It still counts toward rCnt and is committed off the queue along with the batch.
	            rd.fsize = hdr.getSize()+Integer.parseInt(hdr.getCtntLen());
	            System.arraycopy(rbuf, 0, rd.data, 0, sz);            
	            readdata.add(rd);
	        } catch (NumberFormatException nex ) {
				ERROR(new String(rbuf, 0, sz), nex);
	            eCnt++;            
	        }

			// readNext joins the same transaction, so the whole batch is committed or rolled back
			// together. With countFetch 3 and two queued records, the second readNext returns 0,
			// the loop breaks and rCnt is 2.
			while (rCnt < countFetch) {

				Arrays.fill(rbuf, (byte) ' ');
				long readResult = fq.readNext(trans, rbuf, 0, rbuf.length);

				if (readResult > 0) {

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
		            } catch (NumberFormatException nex ) {
						ERROR(new String(rbuf, 0, sz), nex);
		                eCnt++;            
		            }
				} else if (readResult == 0) {
					break;
				} else {

					// The queue read is rolled back before the process exits; no database work has
					// started at this point.
					fq.readRollback(trans);
					FATAL("파일큐 읽기 오류. ="  + readResult);
					System.exit(1);	
				}

			}	// end of while
			
			Connection conn = null;
			List<PreparedStatement> callAcpt = new ArrayList<PreparedStatement>();
			List<PreparedStatement> callRslt = new ArrayList<PreparedStatement>();
			List<PreparedStatement> callAck = new ArrayList<PreparedStatement>();

			try {
				conn = getConnection();
				if (conn == null) {
					ERROR("DB연결오류");
					return 0;
				}
				// With auto-commit off, every statement for every record in the batch forms a
				// single database transaction.
				conn.setAutoCommit(false);

				List<SQLSyntaxHelper> sqlhAccept = new ArrayList<SQLSyntaxHelper>();
				
				// Statements are prepared on every call and closed in the finally block.
				for (String tSqlAccept: sqlAccept) {
					SQLSyntaxHelper sqlSyntaxHelper = new SQLSyntaxHelper(tSqlAccept);
					sqlhAccept.add(sqlSyntaxHelper);
					PreparedStatement prepareStatement = conn.prepareStatement(sqlSyntaxHelper.getJdbcSql());
					callAcpt.add(prepareStatement);
				}
				
				List<SQLSyntaxHelper> sqlhResult = new ArrayList<SQLSyntaxHelper>();
				
				for (String tSqlResult: sqlResult) {
					SQLSyntaxHelper sqlSyntaxHelper = new SQLSyntaxHelper(tSqlResult);
					sqlhResult.add(sqlSyntaxHelper);
					
					PreparedStatement prepareStatement = conn.prepareStatement(sqlSyntaxHelper.getJdbcSql());
	
					callRslt.add(prepareStatement);
				}

				List<SQLSyntaxHelper> sqlhAck = new ArrayList<SQLSyntaxHelper>();
				
				for (String tSqlAck: sqlAck) {
					SQLSyntaxHelper sqlSyntaxHelper = new SQLSyntaxHelper(tSqlAck);
					sqlhAck.add(sqlSyntaxHelper);
					
					PreparedStatement prepareStatement = conn.prepareStatement(sqlSyntaxHelper.getJdbcSql());
	
					callAck.add(prepareStatement);
				}
				int acptCnt=0;
				int ackCnt=0;
				int rsltCnt=0;

				Iterator<ReadData> itr = readdata.iterator();
				while(itr.hasNext()) {
					ReadData rdi = itr.next();

					// This pass handles REQ only. ACK and RSLT run in later passes, so within a
					// batch all REQ rows are written first, whatever the queue order.
					if (!(rdi.fcode.startsWith("F_REQ"))) {
						continue;
					}

					acptCnt++;
					
					// With no accept SQL configured, the record is counted but no script runs.
					if (callAcpt.size() == 0) {
						continue;
					}
					// doAccept 스크립트를 실행해야 함.
					try {

						ctxRuntime.getMapStack().clear();
						mapRootModel.clear();
						mapRootModel.put("TASKNAME", this.getConfigTag());
						mapRootModel.put("m1", this.ctxRuntime);

						// qmapped 맵처리
						ByteSequence bsmap = new ByteSequence(rdi.data, 0, rdi.fsize);

						mapRootModel.put("qmapped", bsmap);
						// $M1_INPUT 변수
						mapRootModel.put("M1_INPUT", bsmap);

						// dummy값 추가
						mapRootModel.put("dummyValues", sqlhAccept.get(0).getDummyValueSet());

						// 원거래 소스제공.
						ByteSequence bssrc = new ByteSequence(rdi.data, rdi.fsize, rdi.data.length - rdi.fsize);
						// The source part is whatever follows fsize. For data of 400 bytes with
						// fsize 350, qmapped covers bytes 0–349 and qsource the last 50.
						mapRootModel.put("qsource", bssrc);
						// $M1_INPUT_SRC 변수
						mapRootModel.put("M1_INPUT_SRC", bssrc);

						Writer wout =  (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
						tmplDoAccept.process(mapRootModel, wout);

						// 스크립트에서 ignore=true 설정시 건너뜀.
						boolean ignore = (Boolean) RuntimeContext.getIn(ctxRuntime.getMapStack(), "ignore", false);
						
						// An ignored record runs no SQL and is taken off acptCnt, but it is still
						// committed off the queue with the batch.
						if (ignore) {
							ERROR(" SKIP ["+rdi+"],raw=["+new String(rdi.data)+"]");
							acptCnt--;
							continue;
						}
						
						
						// values 를 SQL 파라미터로 설정해서 실행
						Object values = ctxRuntime.getMapStack().get("values");
						// Early returns here still run both finally blocks, which roll back the
						// queue read and the connection for the whole batch.
						if (values == null) {
							ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Accept)");
							return -4;
						}
						if (!(values instanceof TemplateHashModel)) {
							ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Accept)");
							return -5;
						}
						TemplateHashModelEx phash = (TemplateHashModelEx) values;
						// An empty values hash runs no SQL for the record and is not treated as an
						// error.
						if (phash.size() > 0) {

							int m = sqlhAccept.size();
							for (int i = 0; i < m; i++) {
								// Every configured statement gets its parameters from the same
								// hash and runs in list order.
								TObjSQL.setValueAll(sqlhAccept.get(i), callAcpt.get(i), phash, true, true);
								callAcpt.get(i).executeUpdate();
							}

						}

					} catch (TemplateException e) {
						ERROR(rdi +" 처리중 오류(스크립트).", e);
						return -3;
					} catch (IOException e) {
						
						ERROR(rdi+" 처리중 오류(스크립트).", e);
						return -2;
					} catch (Exception e) {						
						ERROR(rdi+" 처리중 오류(스크립트).", e);
						return -5;
					} finally {
						ctxRuntime.clearStack();
					}

					TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");
				}


				itr = readdata.iterator();
				while(itr.hasNext()) {
					ReadData rdi = itr.next();

					
					// The ACK pass uses the doresult template and exposes the whole record as
					// qmapped, with no source split.
					if (!(rdi.fcode.startsWith("F_ACK"))) {
						continue;
					}
					
					if (callAck.size() == 0) {
						continue;
					}
					
					// doResult 스크립트를 실행해야 함.
					try {

						ctxRuntime.getMapStack().clear();
						mapRootModel.clear();
						mapRootModel.put("TASKNAME", this.getConfigTag());
						mapRootModel.put("m1", this.ctxRuntime);

						// qmapped 맵처리					
						ByteSequence bs = new ByteSequence(rdi.data, 0, rdi.data.length);
						mapRootModel.put("qmapped", bs);
						// $M1_INPUT 변수
						mapRootModel.put("M1_INPUT", bs);

						// dummy값 추가
						mapRootModel.put("dummyValues", sqlhAck.get(0).getDummyValueSet());
						Writer wout =  (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
						tmplDoResult.process(mapRootModel, wout);

						// values 를 SQL 파라미터로 설정해서 실행
						Object values = ctxRuntime.getMapStack().get("values");
						if (values == null) {
							ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
							return -4;
						}
						if (!(values instanceof TemplateHashModel)) {
							ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");
							return -5;
						}
						TemplateHashModelEx phash = (TemplateHashModelEx) values;
						if (phash.size() > 0) {

							int m = sqlhAck.size();
							for (int i = 0; i < m; i++) {
								TObjSQL.setValueAll(sqlhAck.get(i), callAck.get(i), phash, true, true);								
								callAck.get(i).executeUpdate();
							}

						}

					} catch (TemplateException e) {
						ERROR(rdi +" 처리중 오류(스크립트).", e);
						return -3;
					} catch (IOException e) {						
						ERROR(rdi +" 처리중 오류(스크립트).", e);
						return -2;
					} catch (Exception e) {						
						ERROR(rdi +" 처리중 오류(스크립트).", e);
						return -5;
					} finally {
						ctxRuntime.clearStack();
					}
					
					TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");
				}
				
				itr = readdata.iterator();
				while(itr.hasNext()) {
					ReadData rdi = itr.next();
					
					// RSLT records use the same doresult template as ACK, but with the sqlResult
					// statements.
					if (!(rdi.fcode.startsWith("F_RSLT"))) {
						continue;
					}
					
					if (callRslt.size() == 0) {
						continue;
					}
					
					// doResult 스크립트를 실행해야 함.
					try {

						ctxRuntime.getMapStack().clear();
						mapRootModel.clear();
						mapRootModel.put("TASKNAME", this.getConfigTag());
						mapRootModel.put("m1", this.ctxRuntime);

						// qmapped 맵처리					
						ByteSequence bs = new ByteSequence(rdi.data, 0, rdi.data.length);
						mapRootModel.put("qmapped", bs);
						// $M1_INPUT 변수
						mapRootModel.put("M1_INPUT", bs);

						// dummy값 추가
						mapRootModel.put("dummyValues", sqlhResult.get(0).getDummyValueSet());

						Writer wout =  (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
						tmplDoResult.process(mapRootModel, wout);

						// values 를 SQL 파라미터로 설정해서 실행
						Object values = ctxRuntime.getMapStack().get("values");
						if (values == null) {
							ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
							return -4;
						}
						if (!(values instanceof TemplateHashModel)) {
							ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");
							return -5;
						}
						TemplateHashModelEx phash = (TemplateHashModelEx) values;
						if (phash.size() > 0) {

							int m = sqlhResult.size();
							for (int i = 0; i < m; i++) {
								TObjSQL.setValueAll(sqlhResult.get(i), callRslt.get(i), phash, true, true);								
								callRslt.get(i).executeUpdate();
							}

						}

					} catch (TemplateException e) {
						ERROR(rdi +" 처리중 오류(스크립트).", e);
						return -3;
					} catch (IOException e) {						
						ERROR(rdi +" 처리중 오류(스크립트).", e);
						return -2;
					} catch (Exception e) {						
						ERROR(rdi +" 처리중 오류(스크립트).", e);
						return -5;
					} finally {
						ctxRuntime.clearStack();
					}
					
					TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");
				}

				long transOld = trans;
				
				// The database is committed before the queue. Setting trans to 0 afterwards stops
				// the finally block from rolling back the queue read.
				conn.commit();

					if (trans != 0) {
						fq.readCommit(trans);
					}
					trans = 0;

				TRACE("Q2FILE  EXE items=accept " + acptCnt + " rslt " + rsltCnt + " error=" + eCnt);

				// The count includes records dropped for a bad length or skipped through ignore.
				return rCnt;

			} catch (SQLException e) {
				// Error code 1 is logged as an integrity error. Only when countFetch is 1 is the
				// single record committed off the queue and -301 returned, so the same message is
				// not read again. Larger batches fall through to return 0, and the finally block
				// rolls the whole read back for a retry.
				if (e.getErrorCode() == 1) {
					ERROR("SQL 오류 무결성 ", e);
					if(countFetch == 1) {
						ReadData rd1 = readdata.get(0);
						WARN(" countFetch 1인 경우, 중복오류 무시함: "+new String(rd1.data));
						if (trans != 0) {
							fq.readCommit(trans);
						}
						trans = 0;
						return -301;	// 무결성 무시값 리턴
					}
					
				} else {
					ERROR("SQL 오류", e);					
				}
				// JDBC can chain further exceptions; each one is logged.
				SQLException next = e.getNextException();
				while (next != null) {
					ERROR("SQL 다음오류", next);
					next = next.getNextException();
				}
				return 0;

			} finally {
				// 오류후에는 rollback처리.
				if (trans != 0) {
					// Reached with trans still set on any exit before the commit, so the records
					// stay in the queue.
					fq.readRollback(trans);
					trans = 0;
				}
				
			// Each statement is closed in its own try, so one failed close does not leave the rest
			// open.
			int idx=0, m=callAcpt.size();
			while(idx++ < m) {
				try {
					callAcpt.get(idx-1).close();
				} catch (Exception e1) {
					ERROR("callAcpt close", e1);
				}
			}

			idx=0; m=callRslt.size();
			while(idx++ < m) {
				try {
					callRslt.get(idx-1).close();
				} catch (Exception e1) {
					ERROR("callRslt close", e1);
				}
			}
			
			idx=0; m=callAck.size();
			while(idx++ < m) {
				try {
					callAck.get(idx-1).close();
				} catch (Exception e1) {
					ERROR("callAck close", e1);
				}
			}
				if (conn != null) {
					try {
						// After a successful commit this rollback has nothing pending. On an error
						// path it discards the batch's partial updates before the connection is
						// closed.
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

		} else {
			// Zero from the first read means the queue is empty; a negative value falls through to
			// FATAL and -1.
			if (trans == 0) {
				TRACE("접수된 건이 없습니다.");
				return 0;
			}
		
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
		}

		return -1;
	}

	
	/**
	 * No work is done between polls.
	 */
	@Override
	public int idle(long t) {
		
		return 0;
		
	}

}
