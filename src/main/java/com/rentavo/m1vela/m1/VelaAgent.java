/*
 * Handles messages from an IPC queue with two FreeMarker templates: init runs the session template
 * once, and doTask runs the doagent template for each message and then writes an acknowledgement
 * record to a file queue. Both share one RuntimeContext and one root model map, which are cleared
 * before each run. The templates report back through values left on the context's stack, such as
 * return, ackResult and ackLength. Readers are cached per queue name in a static table shared by
 * all instances.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaAgent extends AbstractTask {

	/**
	 * Both buffers are filled with spaces (byte 32) before each use, so bytes past the data are
	 * blanks rather than leftovers from an earlier message.
	 */
	byte dataQ[] = new byte[20480], dataRslt[] = new byte[20480];

	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	MSG_FWXREQUEST req = new MSG_FWXREQUEST();
	MSG_FWXRESULT rrslt = new MSG_FWXRESULT();

	IPCReader rdr = null;
	IPCFileQueue fq = null;

	int ipcBufNum = 0;
	int ackChannelIdx = 15;
	int rsltChannelIdx = 16;

	Map mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	Template tmplSession = null;
	Template tmplAgent = null;

	private static Hashtable<String, IPCReader> htReaders = new Hashtable();

	/**
	 * Returns the cached reader for qname, or opens and caches a new one; if opening fails, it
	 * returns null and caches nothing, so a later call tries again.
	 */
	IPCReader getReaderAlways(String qname) {
		synchronized (htReaders) {
			IPCReader rdr = htReaders.get(qname);

			if (rdr != null)
				return rdr;

			rdr = new IPCReader(qname);

			int r = rdr.open(rdr.getTimeout());
			if (r < 0) {
				ERROR("ERR q.open(" + qname + ") =" + r);
				return null;
			}

			htReaders.put(qname, rdr);

			return rdr;
		}
	}

	public VelaAgent(String tag) {
		super(tag);

	}

	/**
	 * Any failed step is logged and ends init at once, and the steps after it are skipped.
	 */
	public void init() {

		int r = 0;

		rdr = getReaderAlways(getProperty("sendq", "unknownq"));

		ipcBufNum = getProperty("ipcBufNum", ipcBufNum);

		fq = new IPCFileQueue(getProperty("fileQueue", "unknownQ"));
		ackChannelIdx = getProperty("ackChannelIdx", ackChannelIdx);
		rsltChannelIdx = getProperty("rsltChannelIdx", rsltChannelIdx);

		moduleName = getConfigTag();

		String velaTask = getProperty("velaTask", getConfigTag());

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

		tmplAgent = vtmpls.getEventTemplate("doagent");
		if (tmplAgent == null) {
			FATAL(vtmpls.getAbsolutePath("doagent") + "가 존재하지 않습니다.");
			return;
		}

		try {

			ctxRuntime.getMapStack().clear();

			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", getConfigTag());

			// Template output goes to standard output only when the root logger level is DEBUG;
			// otherwise it is discarded.
			Writer wout = Logger.getRootLogger() == null ? nullOut : Logger
					.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut
					: nullOut;

			tmplSession.process(mapRootModel, wout);

			// The session template reports failure by leaving return set to false on the stack; a
			// missing value counts as success.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(),
					"return", true);
			if (!rm) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(),
						"errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}

		} catch (freemarker.template.TemplateException e) {

			ERROR("세션초기화  처리중 오류(스크립트).", e);
			return;

		} catch (java.io.IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;

		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;

		} finally {
			// Clearing here keeps values left by the session template out of the first doTask.
			ctxRuntime.clearStack();
		}
	}

	/**
	 * Removes the reader from the shared cache by value, so the next request for that queue opens
	 * a new one.
	 */
	public void close() {
		if (rdr != null) {
			synchronized (htReaders) {
				htReaders.values().remove(rdr);
			}
			rdr.close();
			rdr = null;
		}
	}

	public int doTask() {

		boolean bResend = false;
		// When statBuf returns 1, the message is treated as a resend, which only adds a debug log
		// line.
		if (1 == rdr.statBuf(ipcBufNum)) {
			bResend = true;
		} else {
			rdr.stat();
		}

		int r = 0;

		Arrays.fill(dataQ, (byte) 32);
		r = rdr.readBuf(dataQ, 0, dataQ.length, rdr.getTimeout(), ipcBufNum);
		if (r == -1) { // timeout
			DEBUG(rdr.getName() + " 큐에 데이터 없음tout. ");
			return 0;
		}

		// Any other negative result ends the call with that code, 0 means nothing was read, and a
		// positive result is the message length.
		if (r < 0) {
			FATAL("소스큐 읽기 오류. " + r);
			return r;
		}

		if (r == 0) {
			TRACE(rdr.getName() + " 큐에 데이터 없음. ");
			return 0;
		}

		int sz = r;

		hdr.fromMessage(dataQ, 0);

		if (bResend)
			DEBUG(" RESEND " + hdr.getSeqLocal());

		try {

			// inputdata covers only the bytes read, and ackdata gives the template 1024 bytes to
			// fill.
			ByteSequence inputdata = new ByteSequence(dataQ, 0, sz);
			ByteSequence ackdata = new ByteSequence(1024);

			ctxRuntime.getMapStack().clear();

			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("INPUTDATA", inputdata);
			mapRootModel.put("ACKDATA", ackdata);

			Writer wout = Logger.getRootLogger() == null ? nullOut : Logger
					.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut
					: nullOut;

			tmplAgent.process(mapRootModel, wout);

			// return defaults to 1; if the template sets it to 0 or less, the call ends with that
			// value before any acknowledgement is written and without clearing the IPC buffer.
			r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 1);

			int ackRslt = RuntimeContext.getIn(ctxRuntime.getMapStack(),
					"ackResult", 0);
			if (r <= 0)
				return r;

			ackdata.getBaseBytes();

			sz = RuntimeContext.getIn(ctxRuntime.getMapStack(), "ackLength", 220);

			hdr.setFTrnCd("F_ACK");
			hdr.setYmdHmsCrt(TimeTool.ymdhms());
			hdr.setCtntLen(rrslt.getSize() + "");
			rrslt.setSeqLocal(hdr.getSeqLocal());
			rrslt.setSmsRsultDstcd("01");
			// The template's ackResult, 0 by default, becomes the result code sent in the
			// acknowledgement.
			rrslt.setSmsRsultTelco("" + ackRslt);
			rrslt.setYmdHmsAck(hdr.getYmdHmsCrt());
			rrslt.setYmdHmsRslt(hdr.getYmdHmsCrt());
			rrslt.setYmdHmsDlvry(hdr.getYmdHmsCrt());
			rrslt.setECalIdnfiID("1");
			rrslt.setCoSndrSub(getConfigTag()); // 작업명
			rrslt.setCntrctSnd(rdr.getName());

			Arrays.fill(dataRslt, (byte) 32);
			hdr.toMessage(dataRslt, 0);
			// The result record is written right after the header, so the record sent is
			// hdr.getSize() + rrslt.getSize() bytes long.
			rrslt.toMessage(dataRslt, hdr.getSize());

			r = fq.write(ackChannelIdx, dataRslt, 0, hdr.getSize() + rrslt.getSize());
			// On a write error readBufClear is skipped, so the message stays in the IPC buffer.
			if (r < 0) {
				FATAL(fq.getName() + " 큐 쓰기 오류 r= " + r);
				return -1;
			}

			// 기록 성공 시, 청소한다
			rdr.readBufClear(ipcBufNum);

			return r;

		} catch (freemarker.template.TemplateException e) {
			// Exceptions are logged and return 0 without clearing the IPC buffer.
			ERROR(" 처리중(tmpl) 오류(스크립트).", e);
			return 0;
		} catch (java.io.IOException e) {
			ERROR(" 처리중 오류(io).", e);
			return 0;
		} catch (Exception e) {
			ERROR(" 처리중 오류(unknown).", e);
			return 0;
		} finally {
			// The stack is cleared after every message, whatever the outcome.
			ctxRuntime.clearStack();
		}
	}

	public int idle(long t) {

		return 0;
	}

}
