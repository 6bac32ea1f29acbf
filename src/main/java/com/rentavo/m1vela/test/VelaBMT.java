/*
 * Benchmarks FreeMarker-driven handling of incoming fixed-format messages. bind must run first: it
 * loads templates for a config tag, runs the session template once and copies the header framing
 * settings from the resulting session map into fields. handleReceivedMsg then runs the received
 * template against a root model that holds the shared RuntimeContext, an ack method and the
 * message bytes, and returns the template's "return" value. getFullSizeByHeader uses the framing
 * settings to compute a message's full length, and mainTask is a separate standalone run of a
 * dotask template.
 */
package com.rentavo.m1vela.test;

import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ffd.FFDefinition;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 템플릿(FreeMarker) 기반 수신 메시지 처리 벤치마크
 */
public class VelaBMT {

	byte[] iBuffer = new byte[1024 * 20];
	byte[] oBuffer = new byte[1024 * 20];
	byte[] sBuffer = new byte[1024 * 20];

	/**
	 * These are loaded by bind: session and received are required there, while sendnext and
	 * keepalive are set only if their files exist.
	 */
	Template tmplSession = null;
	Template tmplReceived = null;
	Template tmplSendNext = null;
	Template tmplKeepAlive = null;

	/**
	 * One context and one root model are reused by every bind and handleReceivedMsg call on an
	 * instance, and each call clears them before refilling them.
	 */
	RuntimeContext ctxRuntime = new RuntimeContext();
	Map mapRootModel = new LinkedHashMap();

	/**
	 * Template output written here is discarded; bind switches to sysOut only when the root logger
	 * is at DEBUG.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	int dSize = 0;

	/**
	 * These are the framing defaults that bind may replace: the length field is szLength ASCII
	 * digits starting at posLengthStart, and when bLengthBodyOnly is true that number excludes the
	 * szHeader-byte header.
	 */
	private int szHeader = 8;
	private int szLength = 8;
	private int posLengthStart = 0;
	private boolean bLengthBodyOnly = true;

	/**
	 * Exposed to the received template as ack. It requires at least one argument whose first value
	 * is a ByteSequence, otherwise it throws TemplateModelException, and then it returns Long 0.
	 */
	class MethodAck implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException{
			if ( args.size() < 1 )	throw new TemplateModelException("ack method needs  1 or 2 paramerters(byteSequence,[size send])");
			if (!(args.get(0) instanceof ByteSequence))	throw new TemplateModelException("ack method (1st paramerter must be ByteSequence object)");

			ByteSequence bs = (ByteSequence) args.get(0);
			byte[] bytes = bs.getBaseBytes();

			Map map = null;
			String ffdMsgName = "";
			int sz = 0;
			Object o = args.get(0);
			// With three or more arguments, the one at index 2 is parsed as the size, and parseInt
			// throws NumberFormatException if it is not numeric; otherwise the size is the
			// ByteSequence's size().
			sz = (args.size() > 2) ? Integer.parseInt(args.get(2).toString()) : bs.size();

			long r = 0;
			return new Long(r);
		}
	}

	/**
	 * 수신 데이터 핸들러
	 * 
	 * @param sockchnnl
	 * @param data
	 * @param count
	 */
	public int handleReceivedMsg(SocketChannel sockchnnl, byte[] data, int count) {

		// The stack and the root model are reset first so that nothing from an earlier message or
		// from bind's run carries into this one.
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("ack", new MethodAck());

		ByteSequence bs = new ByteSequence(data, 0, count);
		mapRootModel.put("received", bs);
		try {
			// This requires a successful bind so that tmplReceived is set. The output is
			// discarded, and the template reports its result by leaving a "return" entry on the
			// map stack, read below with 0 as the default argument. A template error yields -1 and
			// an I/O error yields -2.
			tmplReceived.process(mapRootModel, nullOut);
		} catch (TemplateException e) {
			return -1;
		} catch (IOException e) {
			return -2;
		}
		int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
		ctxRuntime.getMapStack().clear(); //즉시 청소
		return r;
	}
	
	public boolean writable() {
		return false;
	}

	public int checkSession(SocketChannel socketChannel) {
		return 0; // 성공 코드 반환
	}

	/**
	 * properties file과 session template file을 참조해서 실행환경을 설정한다.
	 * 
	 * @param configTag
	 */
	public int bind(String configTag, SocketChannel sockchnnl, XSource source, XTarget target) {

		ClassProperties cfg1 = new ClassProperties(this, configTag);

		int r = 0; //처리성공을 나타내는;

		freemarker.template.Configuration cfg = new freemarker.template.Configuration();

		// The home directory comes from the M1_HOME environment variable, then from the M1_HOME
		// system property; if both are missing or empty, m1home is the empty string.
		String m1home = System.getenv("M1_HOME");
		if (m1home == null || m1home.equals("")) {
			m1home = System.getProperty("M1_HOME", "").toString();
		}

		java.io.File fm1home = new java.io.File(m1home);

		java.io.File m1cfg = new java.io.File(fm1home, "config");
		java.io.File m1vela = new java.io.File(m1cfg, "vela");

		try {
			cfg.setDirectoryForTemplateLoading(m1vela);
			cfg.setObjectWrapper(new freemarker.template.DefaultObjectWrapper());

			// Names are relative to m1vela; for example, tag EAI_LSNR301 gives
			// EAI_LSNR301/session.EAI_LSNR301.ftl. Checking with File first turns a missing
			// required template into an error code instead of an exception.
			String ftl = configTag + File.separator + "session." + configTag + ".ftl";
			File fftl = new File(m1vela, ftl);
			if (!fftl.exists()) {
				System.out.println(fftl.getAbsolutePath() + "가 존재하지 않습니다.");
				return -1; //에러 코드 반환
			}
			tmplSession = cfg.getTemplate(ftl);

			String ftl1 = configTag + File.separator + "received." + configTag + ".ftl";
			File fftl1 = new File(m1vela, ftl1);
			if (!fftl1.exists()) {
				System.out.println(fftl1.getAbsolutePath() + "가 존재하지 않습니다.");
				// The code -2 is also returned for an IOException below, so this code alone does
				// not say which of the two happened.
				return -2; //에러 코드를 반환
			}
			tmplReceived = cfg.getTemplate(ftl1);

			String ftl2 = configTag + File.separator + "sendnext." + configTag + ".ftl";
			File fftl2 = new File(m1vela, ftl2);
			if (fftl2.exists()) {
				tmplSendNext = cfg.getTemplate(ftl2);
			}

			String ftl3 = configTag + File.separator + "keepalive." + configTag + ".ftl";
			File fftl3 = new File(m1vela, ftl3);
			if (fftl3.exists()) {
				tmplKeepAlive = cfg.getTemplate(ftl3);
			}

			if (tmplSession == null)
				return -3; //에러 코드를 반환

			// The session map is cleared as well as the stack, so the framing values read below
			// come only from this session run.
			mapRootModel.clear();
			ctxRuntime.getMapSession().clear();
			ctxRuntime.getMapStack().clear();

			mapRootModel.put("m1", ctxRuntime);

			Writer wout = nullOut;
			if (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) {
				wout = sysOut;
			}

			tmplSession.process(mapRootModel, wout);
			//session문서 처리 결과로 얻는 속성들...
			Map mapSess = ctxRuntime.getMapSession();
			// Each setting is looked up in the session map with the current field value passed as
			// the default argument.
			bLengthBodyOnly = RuntimeContext.getIn(mapSess, "bLengthBodyOnly", bLengthBodyOnly);

			szHeader = RuntimeContext.getIn(mapSess, "szHeader", szHeader);

			szLength = RuntimeContext.getIn(mapSess, "szLength", szLength);

			posLengthStart = RuntimeContext.getIn(mapSess, "posLengthStart", posLengthStart);

		} catch (TemplateException e) {
			return -3;
		} catch (IOException e) {
			return -2;
		}
		return r;
	}

	/**
	 * full size of message, read from the length field of the header
	 */
	public int getFullSizeByHeader(byte[] data,int offset, int length) {
		// The length field is read as platform-charset text and parsed as a decimal, starting at
		// posLengthStart from the beginning of data. For example, with defaults and header bytes
		// "00000120", sz is 120, and bLengthBodyOnly adds the 8 header bytes for 128. Spaces or
		// other non-digits make parseInt throw NumberFormatException.
		int sz = Integer.parseInt(new String(data, posLengthStart, szLength));
		if (bLengthBodyOnly)
			sz += getHeaderSize();
		return sz;
	}

	public int getHeaderSize() {
		return szHeader;
	}

	/**
	 * Binds tag EAI_LSNR301 with no channel, source or target and times that step. It then feeds
	 * one fixed sample message through handleReceivedMsg loop × loop2 times, printing elapsed time
	 * and the drop in free memory after each outer pass.
	 */
	public static void mainLsnrAdapter(String[] args) {
		VelaBMT vela = new VelaBMT();

		byte[] bs =
			"00001438020110512vasapp2 1725010313777301                           TEBSEAI00000SA20110512172501030TGT_SVR00001                            EBSUMSON30022011051217250103001000             D10KR    000 0                                                  19999    EAIVAS_001           1            990400                                                                 00000N17250103100                  0N0N              1                                                                                              1000000922VAS2011051217250115001                  VARR000000SMVARR001001          2011051217250120110512172501                   1           9001011234567\ud64d\uae38\ub3d9                                                      0808                                          01000000000                                                 15880000                                                    00009615080808                                                                                                                                                                                                                                                                                                                                                                                                                       [\uc218\ud611\uc740\ud589]\uac00\uc0c1\uacc4\uc88c\n[20110512]\n[\ub9c8\uac10\uc804]\n\uc77c\uc77c\uc815\uc0b0\n\uc791\uc5c5\uc804\uc785\ub2c8\ub2e4\n                                                                     @@".getBytes();
		long t = System.currentTimeMillis();
		vela.bind("EAI_LSNR301", null, null, null);
		long t2 = System.currentTimeMillis();
		System.out.println("config " + (t2-t) + "ms ");
		t = t2;
		int loop = 1, loop2 = 1;
		// The memory figure is free memory before minus free memory after, so a garbage collection
		// in between can make it negative.
		long mem = Runtime.getRuntime().freeMemory();
		for (int i=0; i<loop; i++) {
			for (int j=0; j<loop2; j++)
				vela.handleReceivedMsg(null, bs, bs.length);
			t2 = System.currentTimeMillis();
			System.out.println(i + "x1000 th receive " + (t2-t) + "ms " + (mem - Runtime.getRuntime().freeMemory()));
			t = t2;
		}
		// The root model still holds m1, ack and received from the last message, because
		// handleReceivedMsg clears only the stack afterwards.
		FFDefinition.printMap(vela.mapRootModel, 0, vela.sysOut);
	}

	/**
	 * Processes the dotask template for tag VELA_TASK against a fixed message, using a local model
	 * and context instead of instance fields, and writes the output to standard output.
	 */
	public static void mainTask(String[] args) {
		byte[] bs = "XXXX00000131220110430KC0KBGSFEA00320110430161114302969002S199991231   200                           KC0CBZ0501000     KBG00001                              USSFEAAD003 1 D 101                                     1879104    0201  00KOR001H51016001             11    2011043016111430296900                                                                                                0                                  0                                                                                                                                                                                             KBG0600161                                                                                  KC0K000141124193282000007512201442633       \ud14c\uc2a4\ud2b8\uc131\uba85                              2400499999999999TEST052011050818111023110430161113110098010 00000000    15880000                                                                                        201105081611130                                                                                                              540926012403708020110508161113101100          170000000000000020KB GIFT\uce74\ub4dc         00                                        00000000                                                                                                   ZZ".getBytes();

		String configTag = "VELA_TASK";
		Configuration cfg = new Configuration();

		String m1home = System.getenv("M1_HOME");
		if (m1home == null || m1home.equals("")) {
			m1home = System.getProperty("M1_HOME", "").toString();
		}
		java.io.File fm1home = new java.io.File(m1home);
		java.io.File m1cfg = new java.io.File(fm1home, "config");
		java.io.File m1vela = new java.io.File(m1cfg, "vela");

		Map mapRootModel = new LinkedHashMap();
		RuntimeContext ctxRuntime = new RuntimeContext();

		try {

			cfg.setDirectoryForTemplateLoading(m1vela);
			cfg.setObjectWrapper(new DefaultObjectWrapper());
			Template task = null;
			{
				String ftl = configTag + File.separator + "dotask." + configTag + ".ftl";
				File fftl = new File(m1vela, ftl);
				if (!fftl.exists()) {
					System.out.println(fftl.getAbsolutePath() + "가 존재하지 않습니다.");
					return;
				}
				task = cfg.getTemplate(ftl);
			}

			if (task == null)
				return;
			mapRootModel.clear();
			ctxRuntime.getMapSession().clear();
			ctxRuntime.getMapStack().clear();

			mapRootModel.put("m1", ctxRuntime);

			ByteSequence bs2 = new ByteSequence(bs, 0, bs.length);
			mapRootModel.put("received", bs2);

			Writer wout = new OutputStreamWriter(System.out);
			task.process(mapRootModel, wout);

		} catch (TemplateException e) {
		} catch (IOException e) {
		} finally {
			// The stack is cleared in finally, so it is emptied whether or not processing
			// succeeded; template and I/O errors are caught with no further action.
			ctxRuntime.clearStack();
		}
	}

	public static void main(String[] args) {

		// log4j is configured before the run, since bind checks the root logger's level to pick
		// the session output writer; only mainLsnrAdapter is run.
		Log4jConf.config("");
		Logger log = Logger.getLogger("VELA");
		mainLsnrAdapter(args);
	}
}
