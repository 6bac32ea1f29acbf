/*
 * Runs each connection's protocol through FreeMarker templates loaded for a task. bind runs the
 * "session" template once and reads framing settings (header size, length field position and size,
 * extra bytes, delimiter) from the session map. After that, received packets, write chances,
 * garbage input and close each run their own template. Before every template run the shared root
 * model is refilled and the runtime stack is cleared. Results such as "return", "errorMsg" and
 * "sleepNext" are read back from the stack. When the header size equals DELIMETER_HEADER, input is
 * split on a delimiter instead of a length header.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.eai.adapter.HeaderSocketHandlerNio;
import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.util.ClassProperties;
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
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaListenAdapter extends HeaderSocketHandlerNio {

	/**
	 * Marker value for szHeader that switches handleInput into delimiter mode; compared in bind
	 * and handleInput.
	 */
	public static final int DELIMETER_HEADER = -12346;

	byte[] iBuffer = new byte[30720];

	Template tmplSession = null;

	protected Template tmplReceived = null;

	Template tmplSendNext = null;

	Template tmplKeepAlive = null;

	Template tmplGarbage = null;

	Template tmplOnClose = null;

	VelaTemplateMap dynamicHandlers = null;

	RuntimeContext ctxRuntime = new RuntimeContext();

	/**
	 * Shared by every template run and cleared and refilled before each one, so entries from one
	 * event do not reach the next; only the session map inside ctxRuntime carries state across
	 * events.
	 */
	Map mapRootModel = RootModel.create();

	Writer nullOut = new OutputStreamWriter(new DevNullOutput());

	Writer sysOut = new OutputStreamWriter(System.out);

	/**
	 * Set by chanceWrite: 0 when the sendnext template returned true, otherwise the "sleepNext"
	 * value from the stack.
	 */
	private long nOutputParamLong;

	int dSize = 0;

	/**
	 * These framing defaults are kept only when the session template leaves the matching session
	 * keys unset.
	 */
	private int szHeader = 8 /* default */;

	private int szLength = 8;

	private int szExtra = 0;

	private int posLengthStart = 0;

	private boolean bLengthBodyOnly = true;

	long timeLastIO = 0;

	/**
	 * Holds delimiter-mode input across calls; its position is the count of buffered bytes, up to
	 * 30 KB.
	 */
	ByteBuffer payload = ByteBuffer.allocate(1024 * 30);
	
	/**
	 * Replaced only when szHeader is DELIMETER_HEADER and the session map sets "DELIMETER".
	 */
	String delim = "\r\nEND\r\n";

	private String velaTask;

	public String getVelaTask() {
		return velaTask;
	}

	String configTag = "";

	public String getConfigTag() {
		return configTag;
	}

	/**
	 * Template method that queues bytes for sending. Its first argument must be a ByteSequence,
	 * and an optional second gives the byte count. For example, ack(received, 10) sends 10 bytes
	 * starting at received's start offset. It always returns 0.
	 */
	class MethodAck implements TemplateMethodModelEx {

		@Override
		public Object exec(List args) throws TemplateModelException {

			if (args.size() < 1)
				throw new TemplateModelException(
						"ack method needs  1 or 2 paramerters(byteSequence,[size send])");
			if (!(args.get(0) instanceof ByteSequence))
				throw new TemplateModelException(
						"ack method (1st paramerter must be ByteSequence object)");

			ByteSequence bs = (ByteSequence) args.get(0);
			byte[] toSend = bs.getBaseBytes();

			Map map = null;
			String ffdMsgName = "";

			int sz = 0;
			Object ary0 = args.get(0);

			// The second argument's string form is parsed with Integer.parseInt, so a non-numeric
			// value throws NumberFormatException rather than TemplateModelException.
			sz = args.size() > 1 ? Integer.parseInt(args.get(1).toString()) : bs.size();

			VelaListenAdapter.this.sendMessage(toSend, bs.start(), sz,
					/* bUseQueue */true);

			return new Long(0);
		}
	}

	/**
	 * Template method that passes the argument's string form to the static isDupKey check, logging
	 * an error and returning true when the key is a duplicate.
	 */
	protected class MethodIsDupKey implements TemplateMethodModelEx {

		public MethodIsDupKey() {
			super();
		}

		public Object exec(List args) throws TemplateModelException {

			if (args.size() < 1)
				throw new TemplateModelException(
						"isDupKey method needs  1 paramerter(key)");

			String key = args.get(0).toString();

			if (HeaderSocketHandlerNio.isDupKey(key)) {
				VelaListenAdapter.this.ERROR("레거시  키중복 !" + key + " \n");
				return new Boolean(true);
			}
			return new Boolean(false);
		}
	}

	/**
	 * Runs the dynamic handler chosen from the raw bytes, or the "received" template when none
	 * matches. It returns the stack's "return" value (default 0). A negative value logs "errorMsg"
	 * and prints the template stack. A template error gives -1 and an I/O error gives -2. The
	 * stack is cleared in every case.
	 */
	@Override
	public int handleReceivedMsg(SocketChannel socketChannel, byte[] data,
			int count) {
		TRACE("RCV:" + new String(data, 0, count));
		ctxRuntime.getMapStack().clear();
		
		mapRootModel.clear();
		mapRootModel.put("TASKNAME", this.getConfigTag());
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("ack", new MethodAck());
		mapRootModel.put("M1_ACK", new MethodAck());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		mapRootModel.put("M1_ISDUPKEY", new MethodIsDupKey());
		ByteSequence bs = new ByteSequence(data, 0, count);
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);

		int r = 0;
		String errmsg = "";
		Template t;
		try {
			
			t = dynamicHandlers.getHandler(data);
			// Template output goes to standard output only when the root logger's level equals
			// DEBUG; otherwise it is discarded.
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel()
					.equals( Level.DEBUG )) ? sysOut : nullOut;
			if (t != null) {
				t.process(mapRootModel, wout);
			} else {
				tmplReceived.process(mapRootModel, wout);
			}

			r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return",
					/* dflt */0);

			if (r < 0) {
				errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(),
						"errorMsg", /* dflt */"no-message");
				ERROR("수신패킷 처리오류:" + errmsg + " r=" + r);
				((RootModel) mapRootModel).tstackPrint();
			}
			return r;
		} catch (TemplateException e) {

			ERROR("읽기 처리중 오류(스크립트).", e);
			((RootModel) mapRootModel).tstackPrint();
			return -1;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류.", e);
			((RootModel) mapRootModel).tstackPrint();
			return -2;
		} finally {
			this.ctxRuntime.clearStack();
		}

	}

	/**
	 * Returns false without running anything when there is no sendnext template. Otherwise it
	 * returns the boolean "return" from the stack (default false), and any template or I/O error
	 * also gives false.
	 */
	public boolean chanceWrite(SocketChannel socketChannel) {
		if (this.tmplSendNext == null)
			return false;

		ctxRuntime.getMapStack().clear();
		
		mapRootModel.clear();
		mapRootModel.put("TASKNAME", this.getConfigTag());
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("send", new MethodAck());
		mapRootModel.put("M1_ACK", new MethodAck());

		try {
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel()
					.equals( Level.DEBUG)) ? sysOut : nullOut;
			this.tmplSendNext.process(mapRootModel, wout);
			boolean r = RuntimeContext.getIn(ctxRuntime.getMapStack(),
					"return", /* dflt */false);
			// When the template reports false, "sleepNext" is kept for the caller; for example,
			// sleepNext=500 makes getOutputParamLong return 500 until the next call.
			if (!r) {
				nOutputParamLong = RuntimeContext.getIn(ctxRuntime.getMapStack(),
						"sleepNext", /* dflt */0);
			} else {
				nOutputParamLong = 0;
			}

			return r;

		} catch (TemplateException e) {
			ERROR("SendNext 처리중 오류(스크립트).", e);
			
			return false;
		} catch (IOException e) {
			ERROR("SendNext 처리중 오류.", e);
			return false;

		}finally{
			this.ctxRuntime.clearStack();
		}

	}

	/**
	 * Runs the optional onclose template; errors are only printed and never reach the caller.
	 */
	public void onClose() {
		if (tmplOnClose == null)
			return;
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("TASKNAME", this.getConfigTag());
		mapRootModel.put("m1", ctxRuntime);
		try {
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel()
					.equals( Level.DEBUG )) ? sysOut : nullOut;
			tmplOnClose.process(mapRootModel, wout);

		} catch (TemplateException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
		
			e.printStackTrace();
		}finally{
			this.ctxRuntime.clearStack();
		}

	}

	public long getOutputParamLong() {
		return nOutputParamLong;
	}

	/**
	 * True exactly when a sendnext template was loaded in bind.
	 */
	public boolean writable() {
		if (this.tmplSendNext == null)
			return false;

		return true;
	}

	public int checkSession(SocketChannel socketChannel) {

		return 0;
	}

	/**
	 * Loads the task's templates and runs the session template. It returns -4 if template setup
	 * fails, -1 if the session or received template is missing or the session template fails, -2
	 * on an I/O error, and 0 on success. The sendnext, keepalive, garbage and onclose templates
	 * are optional and may stay null.
	 */
	@Override
	public int bind(String configTag, SocketChannel socketChannel,
			XSource source, XTarget target) {
		this.configTag = configTag;

		ClassProperties props = new ClassProperties(this, configTag);

		super.bind(configTag, socketChannel, source, target);

		// The velaTask property defaults to the config tag itself.
		velaTask = props.getProperty("velaTask", configTag);
		VelaTemplates vtmpls = VelaTemplates.getGlobal(velaTask,
				Integer.MAX_VALUE);
		dynamicHandlers = new VelaTemplateMap(vtmpls, log);
		

		if (!vtmpls.config()) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return -4;
		}

		this.tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return -1;
		}
		this.tmplReceived = vtmpls.getEventTemplate("received");
		if (tmplReceived == null) {
			FATAL(vtmpls.getAbsolutePath("received") + "가 존재하지 않습니다.");
			return -1;
		}
		this.tmplSendNext = vtmpls.getEventTemplate("sendnext");
		this.tmplKeepAlive = vtmpls.getEventTemplate("keepalive");
		this.tmplGarbage = vtmpls.getEventTemplate("garbage");
		this.tmplOnClose = vtmpls.getEventTemplate("onclose");

		// The session map is emptied here, so each bind starts from a fresh session.
		mapRootModel.clear();
		ctxRuntime.getMapSession().clear();
		ctxRuntime.getMapStack().clear();
		mapRootModel.put("TASKNAME", this.getConfigTag());
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("DELIMETER_HEADER", DELIMETER_HEADER);

		Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger()
				.getLevel().equals(  Level.DEBUG )) ? sysOut
				: nullOut;
		try {
			tmplSession.process(mapRootModel, wout);
		} catch (TemplateException e) {
			ERROR("", e);
			return -1;
		} catch (IOException e) {
			ERROR("", e);
			return -2;
		}finally{
			this.ctxRuntime.clearStack();
		}

		// Settings are read from the session map rather than the stack because the stack was
		// cleared in the finally block above; each lookup uses the current field value as its
		// default.
		Map mapSess = ctxRuntime.getMapSession();

		this.bLengthBodyOnly = RuntimeContext.getIn(mapSess,
				"bLengthBodyOnly", this.bLengthBodyOnly);

		szHeader = RuntimeContext.getIn(mapSess, "szHeader", szHeader);
		if(szHeader == DELIMETER_HEADER) 
			delim = RuntimeContext.getIn(mapSess, "DELIMETER", delim);

		szLength = RuntimeContext.getIn(mapSess, "szLength", szLength);
		posLengthStart = RuntimeContext.getIn(mapSess, "posLengthStart",
				posLengthStart);

		this.szExtra = RuntimeContext.getIn(mapSess, "szExtra", szExtra);

		// Dynamic handlers are loaded only after the session template has filled the context.
		dynamicHandlers.loadFromSession(ctxRuntime);
		INFO(" session started(bLengthBodyOnly=" + bLengthBodyOnly
				+ ",szHeader=" + szHeader + ",posLengthStart="
				+ posLengthStart + ",szLength=" + szLength + ")");

		return 0;
	}

	/**
	 * Parses a decimal length of szLength bytes at index posLengthStart of data. For example,
	 * header "00000120" with szHeader 8 and bLengthBodyOnly true gives 120 + 8 = 128, plus
	 * szExtra. Non-digit characters, including spaces, throw NumberFormatException.
	 */
	@Override
	public int getFullSizeByHeader(byte[] data, int offset, int length) {
		int sz = Integer.parseInt(new String(data, posLengthStart, szLength));
		if (bLengthBodyOnly)
			sz += this.getHeaderSize();
		return sz + this.szExtra;
	}

	@Override
	public int getHeaderSize() {
		return szHeader;
	}

	/**
	 * Scans from fromIndex for the first full match of Search and returns its start, or -1. For
	 * example, Search "\r\nEND\r\n" in "AB\r\nEND\r\nC" gives 2.
	 */
	private int bytesIndexOf(byte[] Source, byte[] Search, int fromIndex)
	{
		boolean Find = false;
		int i = fromIndex;
		
		for (; i <= Source.length - Search.length; i++)
		{
			if (Source[i] == Search[0])
			{
				Find = true;
				for (int j = 0; j < Search.length; j++)
				{
					if (Source[i + j] != Search[j])
					{
						Find = false;
						break;
					}
				}
			}
			if (Find) break;
		}
		
		if (!Find)
			return -1;
		else
			return i;
	}
	
	/**
	 * Falls back to the superclass when there is no garbage template. It exposes REMOTE_ADDRESS
	 * but not TASKNAME, and returns the same codes as handleReceivedMsg.
	 */
	@Override
	public int handleGarbage(SocketChannel socketChannel, byte[] data,
			int count) {
		if (tmplGarbage == null)
			return super.handleGarbage(socketChannel, data, count);
		TRACE("RCV GARBAGE:" + new String(data, 0, count));
		ctxRuntime.getMapStack().clear();

		mapRootModel.clear();
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("ack", new MethodAck());
		mapRootModel.put("M1_ACK", new MethodAck());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		mapRootModel.put("M1_ISDUPKEY", new MethodIsDupKey());
		SocketAddress remoteAddress = socketChannel.socket().getRemoteSocketAddress();

		mapRootModel.put("REMOTE_ADDRESS", remoteAddress.toString());
		ByteSequence bs = new ByteSequence(data, 0, count);
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);

		int r = 0;
		String errmsg = "";
		try {
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel()
					.equals( Level.DEBUG)) ? sysOut : nullOut;

			this.tmplGarbage.process(mapRootModel, wout);

			r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return",
					/* dflt */0);

			if (r < 0) {
				errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(),
						"errorMsg", /* dflt */"no-message");
				ERROR("수신패킷 처리오류:" + errmsg + " r=" + r);
			}
			return r;
		} catch (TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트).", e);
			return -1;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류.", e);
			return -2;
		}finally{
			this.ctxRuntime.clearStack();
		}

	}

	// In delimiter mode, packets are split on the session-defined delimiter
	// and any remainder is kept in payload for the next round.
	@Override
	public int handleInput(SocketChannel socketChannel, ByteBuffer byteBuffer) {
		// Length-header mode is handled entirely by the superclass.
		if (this.getHeaderSize() != DELIMETER_HEADER)
			return super.handleInput(socketChannel, byteBuffer);

		timeLastIO = System.currentTimeMillis();

		// A null buffer comes from the recursive call below and means: scan the bytes already held
		// for another packet.
		if (byteBuffer != null) {
			DEBUG("curBuf_new:" + payload.position() + " newInput:" + byteBuffer.limit() );
			// Input that would overflow the buffer drops everything held and returns -1.
			if (byteBuffer.remaining() > payload.remaining()) {
				ERROR("수신 버퍼 초과: buffered=" + payload.position()
						+ " newInput=" + byteBuffer.remaining()
						+ " capacity=" + payload.capacity());
				payload.clear();
				return -1;
			}
			payload.put(byteBuffer);
		} else {
			DEBUG("curBuf_rec:" + payload.position() + " newInput:null");
		}

		int bufCnt = payload.position();
		int posNull = -2;
		// Rewinding reads the held bytes from the start; the position is restored or reset on
		// every normal path below.
		payload.rewind();

		byte[] bdelim = delim.getBytes();
		byte[] input = new byte[bufCnt];
		payload.get(input, 0, input.length);
		
		posNull = bytesIndexOf(input, bdelim, 0 );
		// The packet includes the delimiter. For "AB\r\nEND\r\nCD" (11 bytes), posNull is 2,
		// szFull is 9 and 2 bytes remain.
		int szFull = posNull + bdelim.length;

		if (posNull >= 0) {
			byte[] bufPacket = new byte[szFull];
			payload.rewind();
			Arrays.fill(bufPacket, (byte) ' ');
			payload.get(bufPacket, 0, bufPacket.length);

			int ret = handleReceivedMsg(socketChannel, bufPacket, szFull);

			if (ret < 0) {
				return ret;
			}
			// Leftover bytes are moved to the front, and the recursion handles one further
			// complete packet per call until none remains.
			int rms = bufCnt - szFull;
			if (rms > 0) {
				byte[] brms = new byte[rms];
				payload.get(brms, 0, rms);
				payload.rewind();
				payload.put(brms, 0, rms);
				return handleInput(socketChannel, null);
			} else {
				// Buffer emptied, so the method returns 0.
				payload.clear();
				return payload.position();
			}
		} else {
			// No delimiter yet, so the position is restored and the next input is appended after
			// the held bytes.
			payload.position(bufCnt);
			return payload.position();
		}
	}

	public RuntimeContext getVelaRuntime() {
		return ctxRuntime;
	}
}
