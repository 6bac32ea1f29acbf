/*
 * Connects a socket session to FreeMarker templates. bind reads properties, loads the session,
 * received, sendnext and keepalive templates, and runs the session template once so it can set
 * framing values (header size, length field position and width, delimiter) in the session map.
 * Incoming bytes either use the superclass's length-based framing or, when the header size equals
 * DELIMETER_HEADER, are split here on the delimiter and passed to handleReceivedMsg. sendNext
 * pulls queued records from the XSource, renders them through the sendnext template, and commits
 * or rolls back each read by the template's result. Every template run shares one root model map
 * and one RuntimeContext, which each entry point clears and refills, so overlapping calls would
 * overwrite each other's model.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.eai.adapter.HeaderSocketHandlerNio;
import com.rentavo.m1.eai.adapter.SyncSocketHandlerNio;
import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 템플릿(session, received, sendnext, keepalive)으로 전문 송수신을 처리하는 동기 소켓 어댑터.
 */
public class VelaSyncReportAdapter extends SyncSocketHandlerNio {
	/**
	 * Sentinel header size: if the session template sets szHeader to this value, handleInput
	 * switches to delimiter framing; bind also exposes it to templates.
	 */
	public static final int DELIMETER_HEADER = -12346;
	/**
	 * Accumulates delimiter-framed input across reads; one unfinished message plus trailing data
	 * must fit in 25600 bytes, or handleInput drops everything buffered.
	 */
	ByteBuffer payload = ByteBuffer.allocate(25600);
	/**
	 * Replaced by the session map's DELIMETER only in sentinel mode; the delimiter bytes stay at
	 * the end of the message handed to the received template.
	 */
	String delim = "\r\nEND\r\n";
	private int szHeader = 8; // DELIMETER_HEADER이면 구분자(delim)로 전문을 나눈다.
	/**
	 * Width and start offset of the ASCII decimal length field read by getFullSizeByHeader; both
	 * can be overridden by the session template.
	 */
	private int szLength = 8;
	private int posLengthStart = 0;
	// 전문에 길이값을 보고, 먼저 받은 길이(헤더크기만큼)도 포함시킨다.
	private boolean bLengthBodyOnly = true;
	// 헤더(8)+전문내용(100) = 108이고, 실제는 100만 저장된경우.
	// 전문은 108바이트를 모두 읽을수 있어야 한다.
	byte[] srcQ = new byte[20480]; // 20K정도되려나.
	/**
	 * bind fills both from the workBetween property split on a hyphen; a value with no hyphen
	 * leaves no second element and bind throws ArrayIndexOutOfBoundsException.
	 */
	String workTimeStart = "00"; // 시간정보. 안오면 항상 O.K
	String workTimeEnd = "60"; // 시간정보. 안오면 항상 O.K
	/**
	 * checkSession fails the session when an outstanding ACK is older than this many milliseconds.
	 */
	int timeoutAck = 10000; // Ack를 10초이내에 받아야함
	/**
	 * bind forces this to 0 when no keepalive template exists.
	 */
	int intervalKeepAlive = 30000; // IDLE시 keepalive 발동 기준
	int waitOnNoData = 5000; // Q비었을때 데이터 올때까지 대기. //5초정도.
	int guidTermNo = 0;
	String reqSendSevrRceptIdnfr = "";
	Template tmplSession = null; // 데몬 신규연결.
	protected Template tmplReceived = null; // 메시지 수신
	Template tmplSendNext = null; // 다음 전문 발송
	Template tmplKeepAlive = null; // 유휴시 keepalive 발송
	Template tmplGarbage = null;
	String configTag = "RPT000";
	/**
	 * The stack map carries per-run results back from a template (return, syncKey, errorMsg); the
	 * session map keeps the framing values set by the session template.
	 */
	RuntimeContext ctxRuntime = new RuntimeContext();
	Map mapRootModel = RootModel.create();
	/**
	 * Template text output goes to standard output only when the root logger level is DEBUG;
	 * otherwise it is discarded.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	/**
	 * Exposed to templates as send, ack and M1_ACK; sends bytes without waiting for an
	 * acknowledgement and returns 0.
	 */
	class MethodSend implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1) {
				throw new TemplateModelException(
						"send method needs  1 or 2 paramerters(byteSequence,[size send])");
			}
			if (args.get(0) instanceof ByteSequence == false) {
				throw new TemplateModelException(
						"send method (1st paramerter must be ByteSequence object)");
			}
			ByteSequence bs = (ByteSequence) args.get(0);
			byte[] toSend = bs.getBaseBytes();
			int sz = 0;
			if (args.size() > 1) {
				// The optional byte count is parsed from its string form, so send(bs, 10) sends 10
				// bytes; a non-numeric value throws NumberFormatException.
				sz = Integer.parseInt(args.get(1).toString());
			} else {
				sz = bs.size();
			}

			// The bytes sent start at the sequence's own offset within its backing array, not at
			// index 0.
			sendMessage(toSend, bs.start(), sz, false);
			return new Long(0);
		}
	}

	/**
	 * Sends with a sync key that handleReceivedMsg later matches against the pending ACK state;
	 * returns 0 on success, -1 otherwise.
	 */
	class MethodSendSync implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 2) {
				throw new TemplateModelException(
						"sendSync method needs   2 paramerters(byteSequence,syncKey)");
			}
			if (args.get(0) instanceof ByteSequence == false) {
				throw new TemplateModelException(
						"sendSync method (1st paramerter must be ByteSequence object)");
			}
			ByteSequence bs = (ByteSequence) args.get(0);
			byte[] toSend = bs.getBaseBytes();
			String key = args.get(1).toString();
			byte[] payload = toSend;
			// Copies the slice only when the sequence is shorter than its backing array, e.g. a
			// 100-byte sequence at start 8 in a 108-byte array becomes a new 100-byte array; equal
			// lengths send the array as is.
			if (toSend.length != bs.size()) {
				payload = new byte[bs.size()];
			}
			if (payload != toSend) {
				System.arraycopy(toSend, bs.start(), payload, 0, bs.size());
			}
			boolean ok = sendSyncMessage(sockBound, payload, key);
			return new Long(ok ? 0 : -1);
		}
	}
	/**
	 * Lets templates reject a repeated key; a duplicate is logged as an error and reported as
	 * true.
	 */
	protected class MethodIsDupKey implements TemplateMethodModelEx {
		public MethodIsDupKey() {
		}

		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1) {
				throw new TemplateModelException(
						"isDupKey method needs  1 paramerter(key)");
			}
			String key = args.get(0).toString();
			if(isDupKey(key)){
				ERROR("레거시  키중복 !" + key + " \n");
				return new Boolean(true);
			}
			return new Boolean(false);
		}
	}
	/**
	 * 다 읽었다. 헤더포함 전체를 가지고 있는 data는 리소스이기때문에 보관하지 말아야 한다. 복사해서 사용한다.
	 */
	public int handleReceivedMsg(SocketChannel sc, byte[] data, int count) {
		TRACE("[정보]	 수신데이타=" + new String(data, 0, count));

		SyncSocketHandlerNio.AckStat sack = getAckStat();

		// Resets the stack and root model so no value from an earlier template run leaks in; the
		// same model is rebuilt in sendReportFromSrouce and keepAlive.
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("TASKNAME", configTag);
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("ack", new MethodSend());
		mapRootModel.put("M1_ACK", new MethodSend());
		mapRootModel.put("send", new MethodSend());
		mapRootModel.put("sendSync", new MethodSendSync());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		ByteSequence bs = new ByteSequence(data, 0, count);
		
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);


		int r = 0;
		String errmsg = "";
		try {
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut
					: nullOut;
			tmplReceived.process(mapRootModel, wout);
			// While a sendSync is pending, the received template is expected to store syncKey on
			// the stack. A match completes the transaction; a mismatch is logged and the pending
			// key is finished anyway, so the wait ends either way.
			if (sack.waiting()) {
				String syncKey = RuntimeContext.getIn(ctxRuntime.getMapStack(),
						"syncKey", "");
				if (sack.finishTrans(syncKey) >= 0) {
					TRACE("[정보]	 ACK 수신=" + syncKey);
				} else {
					INFO("[정보]	 기대하지 않은 ACK 수신:" + syncKey + "!= 대기"
							+ sack.getKey() + " cleared");
					sack.finishTrans(sack.getKey());
				}
			}
			// The template's return defaults to 0; a negative value is logged with errorMsg and
			// passed to the caller, while script errors give -1 and I/O errors -2.
			r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
			if (r < 0) {
				errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(),
						"errorMsg", "no-message");
				ERROR("수신패킷 처리오류:" + errmsg + " r=" + r);
			}
			return r;
		} catch (freemarker.template.TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트).", e);
			return -1;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류.", e);
			return -2;
		} finally {
			// Clears the stack after return and syncKey have been read, in every exit path.
			ctxRuntime.clearStack();
		}
	}

	/**
	 * Brute-force search from fromIndex for the first full match of Search, or -1; with source
	 * "ab\r\nEND\r\nx" and the default delimiter the result is 2. Search must be non-empty.
	 */
	private int bytesIndexOf(byte[] Source, byte[] Search, int fromIndex) 
	{
		boolean Find = false;
		int i = fromIndex;
		for (i = fromIndex; i <= Source.length - Search.length; i++) {
			if (Source[i] == Search[0]) {
				Find = true;
				for (int j = 0; j < Search.length; j++) {
					if (Source[i + j] != Search[j]) {
						Find = false;
						break;
					}
				}
			}
			if (Find)
				break;
		}
		if (!Find)
			return -1;
		return i;
	}

	/**
	 * 
	 * @param sockchnnl
	 * @param bytebuf
	 * @return payload(내부버퍼)에 남은 데이터개수, 처리 오류시 음수
	 */
	@Override
	public int handleInput(SocketChannel sockchnnl, ByteBuffer bytebuf) {
		// Any header size other than the sentinel uses the superclass's length-based framing.
		if (getHeaderSize() != DELIMETER_HEADER) {

			return super.handleInput(sockchnnl, bytebuf);
		}
		// 구분자(delim)로 전문을 나누어 처리한다.
		timeLastIO = System.currentTimeMillis();

		if (bytebuf != null) {
			DEBUG("curBuf_new:" + payload.position() + " newInput:"
					+ bytebuf.limit());
			// Overflow discards the whole buffer, including any partial message, and reports -1.
			if (bytebuf.remaining() > payload.remaining()) {
				ERROR("수신버퍼 초과: 버퍼=" + payload.position() + " 입력="
						+ bytebuf.remaining() + " 용량=" + payload.capacity());
				payload.clear();
				return -1;
			}
			payload.put(bytebuf);
		} else {
			DEBUG("curBuf_rec:" + payload.position() + " newInput:null");
		}

		int bufCnt = payload.position();
		int posNull = -2;
		// rewind resets position to 0 but keeps the limit at capacity, so the buffer stays in
		// write mode and bufCnt bytes can be read from the start.
		payload.rewind();
		byte[] bdelim = delim.getBytes();
		byte[] input = new byte[bufCnt];
		payload.get(input, 0, bufCnt);
		posNull = bytesIndexOf(input, bdelim, 0);
		// Message length includes the delimiter: with the 7-byte default delimiter found at 93,
		// szFull is 100; when no delimiter is found the value is not used.
		int szFull = posNull + bdelim.length;
		if (posNull >= 0) {
			byte[] bufPacket = new byte[szFull];
			payload.rewind();
			java.util.Arrays.fill(bufPacket, (byte) ' ');
			payload.get(bufPacket, 0, szFull);
			// The message passed on ends with the delimiter; an error from the template stops
			// processing and leaves the buffer unchanged.
			int ret = handleReceivedMsg(sockchnnl, bufPacket, szFull);
			if (ret < 0) {
				return ret; // 오류.
			}
			// 남은 데이터를 버퍼 앞으로 다시 담는다.
			int rms = bufCnt - szFull;
			// Reading szFull bytes left the position at szFull, so the next get reads the
			// remainder; e.g. 130 buffered minus 100 moves 30 bytes to the front. The call with
			// null then handles any further complete messages, recursing once per message.
			if (rms > 0) {
				byte[] brms = new byte[rms];
				payload.get(brms, 0, rms);
				payload.rewind();
				payload.put(brms, 0, rms);
				// 한번더 처리해야한다. 버퍼가 이미 데이터를 가지고 있다면.
				return handleInput(sockchnnl, null);
			} else {
				// Nothing left over, so the buffer is emptied and 0 returned.
				payload.clear();
				return payload.position(); // remain...
			}
		} else {
			// No complete message yet: restores the position to the end of buffered data so the
			// next put appends, and returns that count.
			payload.position(bufCnt);
			return payload.position();
		}
	}

	/**
	 * Handles at most one queued record per call; a negative mark or read result ends the process
	 * through System.exit.
	 */
	public boolean sendNext(SocketChannel socketChannel) {
		XSource src = getSource();
		if (src == null) {
			FATAL("[에러]	 발송큐 NULL.");
			System.exit(-1);
			return false;
		}
		// Outside working hours the source is touched, the thread sleeps 5 seconds and nothing is
		// sent.
		if (TimeTool.isInTime(workTimeStart, workTimeEnd) == false) {
			DEBUG("[정보]	 발송시간대 아님	 설정=" + workTimeStart + "-" + workTimeEnd);
			src.touch();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
		int r = src.readMark(1, 100);
		if (r < 0) {
			FATAL("[에러]	 발송큐 접근오류=" + r);
			System.exit(-1);
		} else if (r == 0) {
			// An empty queue sleeps waitOnNoData milliseconds before returning false.
			try {
				Thread.sleep(waitOnNoData);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			DEBUG("발송할 데이터가 없습니다.");
			return false;
		}
		// A record is read into srcQ, so it can be at most 20480 bytes.
		r = src.readMarked(0, srcQ, 0, srcQ.length);
		if (r <= 0) {
			FATAL("[에러]	 발송큐가 읽기오류=" + r);
			src.readRollback();
			System.exit(-1);
		}
		boolean sent = sendReportFromSrouce(socketChannel, srcQ, r);
		// Commits only when the template reports success; otherwise the read is rolled back so the
		// record stays queued.
		if (sent) src.readCommit(1, false);
		else src.readRollback();
		return sent;

	}
	/**
	 * Runs the sendnext template with the record exposed as received and M1_INPUT; success is the
	 * template's boolean return, false if absent, missing template or on any error.
	 */
	public boolean sendReportFromSrouce(SocketChannel socketChannel,byte[] req, int count) {
		if (tmplSendNext == null)
			return false;
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("TASKNAME", configTag);
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("ack", new MethodSend());
		mapRootModel.put("M1_ACK", new MethodSend());
		mapRootModel.put("send", new MethodSend());
		mapRootModel.put("sendSync", new MethodSendSync());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		
		ByteSequence bs = new ByteSequence(req, 0, count);
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);

		boolean br = false;
		long sleepOnError = 5000;
		try {
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut
					: nullOut;
			tmplSendNext.process(mapRootModel, wout);
			br = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return",
					false);

			return br;
		} catch (freemarker.template.TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트). sleep=" + sleepOnError, e);
			return false;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류. sleep=" + sleepOnError, e);
			return false;
		}
	}
	@Override
	public int bind(String configTag, SocketChannel sockchnnl, XSource source,
			XTarget target) {
		// Order matters: properties, template loading, the session template, then framing values,
		// and only then super.bind. Returns -4 when templates fail to configure, -1 for a missing
		// session or received template or a script error, -2 for I/O.
		this.configTag = configTag;
		ClassProperties props = new ClassProperties(this, configTag);
		String[] times = props.getProperty("workBetween", "00-60").split("\\-");
		workTimeStart = times[0];
		workTimeEnd = times[1];
		timeoutAck = props.getProperty("timeoutAck", timeoutAck);
		intervalKeepAlive = props.getProperty("intervalKeepAlive",
				intervalKeepAlive);
		waitOnNoData = props.getProperty("waitOnNoData", waitOnNoData);
		String velaTask = props.getProperty("velaTask", configTag);
		VelaTemplates vtmpls = VelaTemplates.getGlobal(velaTask,
				Integer.MAX_VALUE);
		if (vtmpls.config() == false) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return -4;
		}
		tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return -1;
		}
		tmplReceived = vtmpls.getEventTemplate("received");
		if (tmplReceived == null) {
			FATAL(vtmpls.getAbsolutePath("received") + "가 존재하지 않습니다.");
			return -1;
		}
		// sendnext is optional; without it every queued record is rolled back by sendNext.
		tmplSendNext = vtmpls.getEventTemplate("sendnext");
		tmplKeepAlive = vtmpls.getEventTemplate("keepalive");
		if (tmplKeepAlive == null && intervalKeepAlive > 0) {
			INFO("intervalKeepAlive="
					+ intervalKeepAlive
					+ "가 설정되었지만.keepalive.ftl이 존재하지 않아 강제로 0(off)로 설정됩니다.");
			intervalKeepAlive = 0;
		}
		mapRootModel.put("DELIMETER_HEADER", DELIMETER_HEADER);

		// The session template sees only TASKNAME, m1 and DELIMETER_HEADER, not the send methods;
		// the session map is cleared first so only values set in this run apply.
		mapRootModel.clear();
		ctxRuntime.getMapSession().clear();
		ctxRuntime.getMapStack().clear();
		mapRootModel.put("TASKNAME", configTag);
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("DELIMETER_HEADER", DELIMETER_HEADER);

		Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger()
				.getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;

		try {
			tmplSession.process(mapRootModel, wout);
		} catch (freemarker.template.TemplateException e) {
			ERROR("", e);
			return -1;
		} catch (IOException e) {
			ERROR("", e);
			return -2;
		} finally {
			ctxRuntime.clearStack();
		}
		Map mapSess = ctxRuntime.getMapSession();
		// Each framing value keeps its current field value when the session template leaves it
		// unset; the delimiter is read only in sentinel mode.
		bLengthBodyOnly = RuntimeContext.getIn(mapSess, "bLengthBodyOnly",
				bLengthBodyOnly);
		szHeader = RuntimeContext.getIn(mapSess, "szHeader", szHeader);
		if (szHeader == DELIMETER_HEADER) {
			delim = RuntimeContext.getIn(mapSess, "DELIMETER", delim);
		}
		szLength = RuntimeContext.getIn(mapSess, "szLength", szLength);
		posLengthStart = RuntimeContext.getIn(mapSess, "posLengthStart",
				posLengthStart);
		INFO(" session started(bLengthBodyOnly=" + bLengthBodyOnly
				+ ",szHeader=" + szHeader + ",posLengthStart="
				+ posLengthStart + ",szLength=" + szLength + ")");

		return super.bind(configTag, sockchnnl, source, target);
	}

	/**
	 * Runs the keepalive template and returns its boolean return. If idle time still exceeds the
	 * interval afterwards, timeLastIO is reset to now.
	 */
	public boolean keepAlive(SocketChannel socketChannel) {
		if (tmplKeepAlive == null)
			return false;
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("TASKNAME", configTag);
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("ack", new MethodSend());
		mapRootModel.put("M1_ACK", new MethodSend());
		mapRootModel.put("send", new MethodSend());
		mapRootModel.put("sendSync", new MethodSendSync());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		boolean br = false;
		try {
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut
					: nullOut;
			tmplKeepAlive.process(mapRootModel, wout);
			br = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return",
					false);
			if (getIntervalLastIO() > intervalKeepAlive) {
				INFO("keepalive.ftl파일은 실행됐으나, 전문을 발송(send,sendSync..호출없음)하지 않았습니다. LastIO 시간을 강제 업데이트합니다. ");
				timeLastIO = System.currentTimeMillis();
			}
			return br;
		} catch (freemarker.template.TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트).", e);
			return false;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류.", e);
			return false;
		} finally {
			ctxRuntime.clearStack();
		}
	}

	public int getHeaderSize() {
		return this.szHeader;
	}

	/**
	 * Parses the ASCII decimal field at posLengthStart, szLength wide, from the start of data
	 * regardless of offset; e.g. "00000100" with an 8-byte header and body-only length gives 108.
	 * Non-numeric or negative values throw NumberFormatException.
	 */
	public int getFullSizeByHeader(byte[] data, int offset, int length) {
		int sz = Integer.parseInt(new String(data, posLengthStart, szLength));
		if (sz < 0) {
			throw new NumberFormatException("invalid length: " + sz);
		}
		if (bLengthBodyOnly)
			sz += getHeaderSize(); // 길이값이 본문만이면 헤더크기를 더한다.
		return sz;
	}

	public int getAckTimeout() {
		return timeoutAck;
	}

	public int getKeepAliveInterval() {
		return intervalKeepAlive;
	}

	/**
	 * Returns -1 when an ACK is outstanding longer than timeoutAck, else 0.
	 */
	public int checkSession(SocketChannel socketChannel) {
		if (!getAckStat().writable()) {
			if (getAckStat().elapsed() > timeoutAck) {
				ERROR("[에러]	 ACK 타임아웃=" + timeoutAck + "ms");
				return -1;
			}
		}
		return 0;
	}

}
