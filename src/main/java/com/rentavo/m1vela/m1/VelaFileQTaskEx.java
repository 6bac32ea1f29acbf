/*
 * Batch form of the file queue task. init runs the session template to choose the queue and a
 * batch size, countFetch. Each doTask call then reads up to countFetch records under one read
 * handle and gives them to the dotask script together as RECEIVED_LIST. The whole batch is
 * committed or rolled back as one unit, depending on the script result. The template model and
 * runtime context are shared fields rebuilt on each run, and validateConnection probes the
 * database in validate mode or when the queue is empty.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaFileQTaskEx extends AbstractTask {

	/**
	 * Shared read buffer overwritten by every read and readNext call.
	 */
	byte[] rbuf = new byte[200 * 1024];

	IPCFileQueue fq = null;

	Map mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();

	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	freemarker.template.Template tmplSession = null;
	freemarker.template.Template tmplDoTask = null;

	/**
	 * Maximum records per doTask call; stays 1 unless the session script sets countFetch in the
	 * session map.
	 */
	int countFetch = 1;
	String tagDB = "";
	String queryValidate = "";
	boolean bValidateMode = false;
	int validateInterval = 0;

	private String velaTask;
	/**
	 * Records of the current batch, cleared at the start of each doTask and passed to the script.
	 */
	ArrayList<ByteSequence> readdata = new ArrayList<ByteSequence> ();

	public VelaFileQTaskEx(String tag) {
		super(tag);
		setConfig(tag);
	}

	@Override
	public void init() {
		velaTask = getProperty("velaTask", getConfigTag());
		VelaTemplates vtmpls = new VelaTemplates(velaTask);
		tagDB = getProperty("tagDB", tagDB);
		queryValidate = getProperty("queryValidate", queryValidate);
		validateInterval = getProperty("validateInterval", validateInterval);

		if (!vtmpls.config()) {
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

		try {

			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);

			// Template output is shown on stdout only at DEBUG level and discarded otherwise.
			Writer wout = (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;

			tmplSession.process(mapRootModel, wout);
			// A missing return value counts as success; only an explicit false stops init before
			// the queue is opened.
			boolean rm = ctxRuntime.getIn(ctxRuntime.getMapStack(), "return", true);

			if (rm != true) {
				String errmsg = ctxRuntime.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}

			// Queue name order: session map, then the fileq property, then the literal unknown.
			String fqNm = ctxRuntime.getIn(ctxRuntime.getMapSession(), "fileq", getProperty("fileq", "unknown"));
			fq = new IPCFileQueue(fqNm);
			countFetch = ctxRuntime.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);

		} catch (freemarker.template.TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
			return;
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;
		} finally {
			ctxRuntime.clearStack();
		}

	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		// While in validate mode, a failed probe sleeps validateInterval milliseconds if positive
		// and returns 0 without reading.
		if (bValidateMode) {
			int r = validateConnection();
			if (r > 0)
				bValidateMode = false;
			else if (r != 0) {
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
		Arrays.fill(rbuf, (byte) 0x20);
		// A positive handle names this read for readNext, readBytes, commit and rollback; 0 means
		// empty and a negative value is an access error.
		long trans = fq.read(rbuf, 0, rbuf.length);
		if (trans == 0) {
			TRACE("접수된 건이 없습니다.");
			validateConnection();
			return 0;
		} else if (trans < 0) {
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
			return -1;
		}
			// 최대 수신구간 만큼 1차 수신(스택배열)
		int rCnt = 0;
		int eCnt = 0;
		readdata.clear();//스택배열 사용 전 초기화 및 0번부터 사용
		rCnt++;
		int sz = fq.readBytes(trans);
		// Each record is copied into its own array because rbuf is overwritten by the next
		// readNext.
		byte[] data = new byte[sz];
		System.arraycopy(rbuf, 0, data, 0, sz);
		ByteSequence bs = new ByteSequence(data, 0, sz);

		readdata.add(bs);

		// Example: countFetch 3 with two records waiting gives one read, one successful readNext
		// (rCnt becomes 2), then readNext returns 0 and the batch holds two entries.
		while (rCnt < countFetch) {// 설정된 만큼 수신
			Arrays.fill(rbuf, (byte) 0x20);
			long r = fq.readNext(trans, rbuf, 0, rbuf.length);
			if(r > 0) {
				rCnt++;
				sz = fq.readBytes(trans);
				byte[] dataNext = new byte[sz];
				System.arraycopy(rbuf, 0, dataNext, 0, sz);
				ByteSequence bsNext = new ByteSequence(dataNext, 0, sz);
	
				readdata.add(bsNext);
			} else if(r == 0) {//데이터가 더 이상 없음
				break;
			}
			else {
				// A negative readNext result undoes the whole batch read before the process exits.
				fq.readRollback(trans);
				FATAL("파일큐 읽기 오류. ="+r);
				System.exit(1);
			}
		}

		try {

			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("RECEIVED_LIST", readdata);

			Writer wout = (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;

			tmplDoTask.process(mapRootModel, wout);
			// The return value defaults to 1; a negative value is returned as is, and the finally
			// block rolls back the whole batch because trans is still set.
			int r = ctxRuntime.getIn(ctxRuntime.getMapStack(), "return", 1);
			if (r < 0) {
				ERROR("스트립트 리턴 오류." + r);
				return r;
			}

			// One commit on the shared handle consumes every record in the batch.
			if (trans != 0)
				fq.readCommit(trans);
			trans = 0;
			return 1;
		} catch (freemarker.template.TemplateException e) {
			// A stop whose message starts with return is treated as the script finishing, so its
			// return value still decides commit or error.
			if (e instanceof freemarker.core.StopException && e.getMessageWithoutStackTop().startsWith("return")) {
				int r = ctxRuntime.getIn(ctxRuntime.getMapStack(), "return", 1);
				if (r < 0) {
					ERROR("스트립트 리턴 오류." + r);
					return r;
				}
				if (trans != 0)
					fq.readCommit(trans);
				trans = 0;
				return 1;
			}
			ERROR("세션초기화  처리중 오류(스크립트).", e);
			return 0;
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
			return 0;
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
			return 0;
		} finally {
			ctxRuntime.clearStack();
			// Exceptions and negative returns leave trans set, so every record in the batch goes
			// back to the queue.
			if (trans != 0) {
				fq.readRollback(trans);
				trans = 0;
			}
		}

	}

	@Override
	public int idle(long t) {
		return 0;
	}

	/**
	 * Returns 1 when no query is configured or the query runs, and -1 when no connection is
	 * obtained or anything throws.
	 */
	public int validateConnection() {
		if (queryValidate.trim().equals(""))
			return 1;

		java.sql.Connection conn = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;

		try {
			conn = SMSConnectionFactory.getConnectionEx(tagDB);
			if (conn == null) {
				ERROR("validate DB연결오류");
				return -1;
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(queryValidate);
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;

			INFO("validate DB연결성공");

			return 1;
		} catch (Exception e) {
			ERROR("SQL/Java 오류", e);
			return -1;
		} finally {
			// Releases resources the try block left open, each close guarded separately.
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

}
