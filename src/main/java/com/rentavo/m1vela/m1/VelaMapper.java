/*
 * Turns a raw incoming message into an output byte buffer by running FreeMarker templates, then
 * copies what the templates decided back onto the XMessage. initialize must run first. It loads
 * the session, domap, dorecall and target templates and runs the session template once, which
 * fills the two handler maps and opens the nonstop queues. It then hands over to the base
 * initializer. mapMessage picks a handler template from the input bytes and processes it against
 * the shared root model and runtime context. It then reads the outcome from the context's map
 * stack, may check the sender phone against a registry, and passes a target context to VelaTarget.
 * mapRecallMessage runs the recall template and records the acceptable target names that
 * mapTargets returns; the root model, runtime context and recallAcceptables are instance fields
 * cleared and reused on every call, so overlapping calls on one instance would share them.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XMessageRecaller;
import com.rentavo.m1.frwx.xconn.mmapper.CBZEAIBaseMapper;
import com.rentavo.m1.frwx.xconn.target.IPCMultiSource;
import com.rentavo.m1.ipc.CachedProperties;
import com.rentavo.m1.ipc.NonstopQ;
import com.rentavo.m1.ipc.NonstopQNB;
import com.syrinex.m1.msggen.MappingResult;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.PhoneRegistry;
import com.rentavo.m1vela.csv.MessageTemplate;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.core.Environment;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Acts both as a framework mapper (mapMessage) and as a recaller (mapRecallMessage, mapTargets,
 * hasImplemented), with both paths driven by templates loaded in initialize.
 */
public class VelaMapper extends CBZEAIBaseMapper implements XMessageRecaller {

	// structure for dynamic handler for template of domap.ftl

	ClassProperties props = new ClassProperties(this, "");
	/**
	 * One data model shared by the session, domap, target and recall runs; each run clears it
	 * before filling it, so no values carry over between messages.
	 */
	RootModel mapRootModel = RootModel.create();
	/**
	 * Stays null until initialize; a mapMessage call before that throws inside the try and ends in
	 * the generic catch with errCode -9.
	 */
	VelaTemplateMap dynamicHandlers = null;
	VelaTemplateMap dynamicTargetHandlers = null;
	/**
	 * Published to templates as "m1"; templates leave results such as "return" and "mappedLength"
	 * in its map stack, which the Java side reads after processing and clears in every finally
	 * block.
	 */
	RuntimeContext ctxRuntime = new RuntimeContext();
	/**
	 * Template text output goes to sysOut only when the root logger level is DEBUG; otherwise it
	 * is written to nullOut and discarded.
	 */
	Writer nullOut = new java.io.OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new java.io.OutputStreamWriter(System.out);
	Template tmplSession = null, tmplDoMap = null, tmplDoRecall = null,
			tmplTarget = null;
	/**
	 * True when the system property m1.ftl.debugger is set to anything but "off"; each message
	 * then reloads its template by file name instead of using the cached one.
	 */
	boolean debugging = !System.getProperty("m1.ftl.debugger", "off").equals(
			"off");
	/**
	 * Filled by mapRecallMessage and returned by mapTargets; reset to null at the start of every
	 * recall so a failed or target-less recall never reports the previous list.
	 */
	String[] recallAcceptables = null;

	/**
	 * multimedia session base directory.
	 */
	private String mmsBasePath = "~/";
	CachedProperties cprops = CachedProperties.getInstance();

	/** maximum acceptable size of message in bytes */
	int mxMsgBytes = 88;

	/**
	 * Exposed to templates as "isDupKey"; with fewer than one argument it throws
	 * TemplateModelException, which aborts the running template and reaches the TemplateException
	 * catch in mapMessage.
	 */
	class MethodIsDupKey implements TemplateMethodModelEx {
		public Object exec(List params) throws TemplateModelException {
			if (params.size() < 1)
				throw new TemplateModelException(
						"isDupKey method needs  1 paramerter(key)");
			String key = params.get(0).toString();
			if (isDupLegacyKey(key)) {
				ERROR("레거시  키중복 !" + key + " \n");
				return new java.lang.Boolean(true);
			} else
				return new java.lang.Boolean(false);
		}
	}

	/**
	 * Set by initialize and published to templates as TASKNAME.
	 */
	String configTag = "";

	String getConfigTag() {
		return configTag;
	}

	/** real mapping here */
	public boolean mapMessage(XMessage xmsg) {
		mMsgNow = xmsg;
		byte input[] = xmsg.src;
		int start = xmsg.srcStart;
		MappingResult rst = xmsg.mmResult;
		// bs covers srcStart to srcStart+srcLength of the source; bsMapped is a new 20 * 1024 =
		// 20480-byte output buffer that templates fill.
		ByteSequence bs = new ByteSequence(input, start, xmsg.srcLength);
		ByteSequence bsMapped = new ByteSequence(20 * 1024);
		Template t;

		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		// The transaction key is the 20 bytes starting at srcStart; this runs before the try, so
		// input shorter than start+20 throws straight to the caller.
		mapRootModel.setTransactionKey(new String(input, start, 20));
		mapRootModel.put("SOURCEQ", xmsg.srcQ);

		Long sourceBackoffStart = (Long) IPCMultiSource.choosedSourceBackoffStart
				.get();
		// A missing backoff start is published as 0L so templates always see a number.
		mapRootModel.put("SOURCEQ_BACKOFF_START",
				(sourceBackoffStart == null) ? 0L : sourceBackoffStart);

		mapRootModel.put("TARGET_SELECTOR", xmsg.targetSelector);
		mapRootModel.put("TASKNAME", getConfigTag());
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);
		mapRootModel.put("mapped", bsMapped);
		mapRootModel.put("M1_OUTPUT", bsMapped);

		try {
			// Exposes the static compile method of MessageTemplate as m1_tmpl_compile; if lookup
			// fails, only a stack trace is printed and mapping continues without it.
			TemplateHashModel mt = (TemplateHashModel) BeansWrapper.getDefaultInstance().getStaticModels().get(MessageTemplate.class.getName());
			mapRootModel.put("m1_tmpl_compile", mt.get("compile"));
		} catch (TemplateModelException e1) {
			e1.printStackTrace();
		}

		boolean rm = false;
		String errmsg = "";
		Environment env = null;

		try {
			Writer wout = null;

			// When start is nonzero the lookup bytes come from bs rather than the raw array; a
			// null handler falls back to the domap template below.
			t = dynamicHandlers.getHandler(start == 0 ? input : bs.extractBytes());
			wout = (Logger.getRootLogger() != null && Logger.getRootLogger()
					.getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;

			if (t != null) {

				if (debugging) {
					DEBUG("##디버깅##  이 모드에서는 템플릿 캐싱이 중지됩니다. 재로딩 합니다. handler:"
							+ t.getName());
					t = dynamicHandlers.vtmpls
							.getTemplate(new File(t.getName()).getName());

					// A failed debug reload sets errCode -10, the same code the retryOnError path
					// uses to request reprocessing.
					if (t == null) {
						ERROR("메시지 재처리 활성화.");
						xmsg.errCode = -10;
						return false;
					}

				}

				DEBUG(new String(input, 0, 20) + " domap-handler is "
						+ t.getName());
				// A processing environment is created rather than calling process directly so env
				// stays available afterwards, for breakEnvironment and for copying variables into
				// the target context.
				env = t.createProcessingEnvironment(mapRootModel, wout);
			} else {
				if (debugging) {
					DEBUG("##디버깅## 이 모드에서는 템플릿 캐싱이 중지됩니다. 재로딩 합니다."
							+ tmplDoMap.getName());
					t = dynamicHandlers.vtmpls.getTemplate(new File(tmplDoMap
							.getName()).getName());
					if (t == null) {
						ERROR("메시지 재처리 활성화.");
						xmsg.errCode = -10;
						return false;
					}

				} else {
					t = tmplDoMap;
				}
				env = t.createProcessingEnvironment(mapRootModel, wout);
			}

			mapRootModel.getTLogger().tlog(t.getName() + "진입");
			env.process();

			// The default is false, so a domap template must set return to true for the message to
			// count as mapped; in initialize the default is true instead.
			rm = ctxRuntime.getIn(ctxRuntime.getMapStack(), "return", false);

			if (rm == false) {
				errmsg = ctxRuntime.getIn(ctxRuntime.getMapStack(),
						"errorMsg", "no-message");
				// errorCode defaults to -1 when the template sets return false but gives no code.
				xmsg.errCode = (Integer) ctxRuntime.getIn(
						ctxRuntime.getMapStack(), "errorCode", -1);
				ERROR("분배메시지 처리오류:" + errmsg + " r=" + rm);
				if (debugging)
					ctxRuntime.breakEnvironment(env);
			}

			byte ndata[] = bsMapped.getBaseBytes();
			// mappedLength defaults to 430 when the template leaves it unset.
			int sz = (Integer) ctxRuntime.getIn(ctxRuntime.getMapStack(),
					"mappedLength", 430);
			xmsg.selectKey = ctxRuntime.getIn(ctxRuntime.getMapStack(),
					"selectKey", "");
			// The second key gets a "#" prefix, for example "A1" becomes "#A1"; when it is unset
			// the result is "#" alone and is reset to empty below.
			xmsg.selectKey2nd = "#"
					+ ctxRuntime.getIn(ctxRuntime.getMapStack(),
							"selectKey2nd", "");
			if (xmsg.selectKey2nd.equals("#"))
				xmsg.selectKey2nd = "";

			xmsg.mapped = ndata;
			xmsg.mapStart = bsMapped.start();
			xmsg.mapLength = sz;
			xmsg.specifiedTarget = ctxRuntime.getIn(
					ctxRuntime.getMapStack(), "specifiedTarget", "");

			PhoneRegistry.revalidate();

			// The phone check runs only on success and a nonzero policy. queryPhone answers
			// "MATCH" to keep the number or "NOMATCH" to fail with errCode -9 and header error
			// "XR"; any other answer is taken as a replacement number written into the sender and
			// reply fields.
			if (rm && PhoneRegistry.getPolicy() != 0) {
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST req = new MSG_FWXREQUEST();
				// The sequence is the first 20 bytes of the mapped output; the sender number is
				// read just past the header, at mapStart + hdr2.getSize().
				String seqLocal = new String(xmsg.mapped, xmsg.mapStart, 20)
						.trim();
				String telnoSndReq = req
						.getTelnoSnd(xmsg.mapped,
								xmsg.mapStart + hdr2.getSize()).trim();
				String telnoSnd = PhoneRegistry.queryPhone(telnoSndReq);

				if (telnoSnd.equals("MATCH")) {
					rm = true;
				} else if (telnoSnd.equals("NOMATCH")) {
					log.error("미등록발신번호  msgid=" + seqLocal + " telnosnd="
							+ telnoSndReq);
					xmsg.errCode = -9;
					MSG_FWXHEADER.setErrCd("XR", xmsg.mapped, xmsg.mapStart);
					rm = false;
				} else {
					log.info("발신번호변경  msgid=" + seqLocal + " telnosnd="
							+ telnoSndReq + " -> " + telnoSnd);
					req.setTelnoSnd(xmsg.mapped, xmsg.mapStart + 100,
							telnoSnd);
					req.setTelnoRply(xmsg.mapped,
							xmsg.mapStart + 100,
							telnoSnd);
					rm = true;
				}
			}

			// acceptableTargets is passed on as found, null included.
			Object accTargets = ctxRuntime.getMapStack()
					.get("acceptableTargets");
			VelaTarget.setSessionAcceptableTargets(accTargets);

			// supported message-type
			Object mtype = ctxRuntime.getMapStack().get("mappedMsgType");
			// The codes map SM to 0, LM to 1, MM to 2, UL to 3 and PM to 5; any other value leaves
			// msgType unchanged.
			if (mtype != null) {
				if (mtype.toString().equals("SM"))
					xmsg.msgType = 0;
				if (mtype.toString().equals("LM"))
					xmsg.msgType = 1;
				if (mtype.toString().equals("MM"))
					xmsg.msgType = 2;
				if (mtype.toString().equals("UL"))
					xmsg.msgType = 3;
				if (mtype.toString().equals("PM"))
					xmsg.msgType = 5;
			}

			// With no target template the context is set to null, so VelaTarget sees no target
			// context left from an earlier message.
			if (tmplTarget != null) {

				if (debugging) {
					DEBUG("##디버깅## 이 모드에서는 템플릿 캐싱이 중지됩니다. 재로딩 합니다.target:"
							+ tmplTarget.getName());
					// In debug mode this reassigns the field, so later messages reuse the freshly
					// loaded target template.
					tmplTarget = dynamicTargetHandlers.vtmpls
							.getTemplate(new File(tmplTarget.getName())
									.getName());
				}
				VelaTarget.TargetContext tctx = new VelaTarget.TargetContext();
				tctx.ctxRuntime = ctxRuntime;
				tctx.mapRootModel = mapRootModel;

				// collect all template variables from the processed environment
				Iterator<String> itr = env.getKnownVariableNames().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					// Copying every variable known to the processed environment lets the target
					// template see values that the domap template assigned.
					mapRootModel.put(key, env.getVariable(key));
				}
				tctx.tmpl = tmplTarget;
				tctx.dynamicHandlers = dynamicTargetHandlers;
				tctx.out = wout;

				VelaTarget.setTargetContext(tctx);
			} else
				VelaTarget.setTargetContext(null);

			if (rm == false) {
				mapRootModel.tstackPrint();
				mapRootModel.getTLogger().terr("분배오류");
			}

			return rm;

		} catch (TemplateException e) {
			ERROR("변환  처리중 오류(스크립트).", e);
			mapRootModel.tstackPrint();
			// A script error becomes errCode -10 (reprocess) when the template had set
			// retryOnError before failing, and -9 otherwise.
			Boolean retryOnError = (Boolean) ctxRuntime.getIn(
					ctxRuntime.getMapStack(), "retryOnError", false);
			if (retryOnError) {
				ERROR("메시지 재처리 활성화.");
				xmsg.errCode = -10;
				return false;
			}
			xmsg.errCode = -9;
			return false;
		} catch (java.io.IOException e) {
			xmsg.errCode = -9;
			ERROR("변환  처리중 오류.", e);
			mapRootModel.tstackPrint();
			return false;
		} catch (Exception e) {
			xmsg.errCode = -9;
			ERROR("변환  처리중 오류.", e);
			mapRootModel.tstackPrint();
			return false;
		} finally {
			// Clearing here covers every exit path, including the early -10 returns inside the
			// try.
			ctxRuntime.clearStack();
		}
	}

	/**
	 * Builds a from-to time string. Null or blank gives "090000200000". The text is split at "~",
	 * or at "-" if there is no "~", and each side is right-padded with zeros to six characters.
	 * For example "09~18" becomes "090000" + "180000" = "090000180000", and "0930-" becomes
	 * "093000000000". A side longer than six is kept whole, and text with no separator is returned
	 * trimmed but otherwise unchanged.
	 */
	public String normalizeServiceTime(String validSvcTime) {
		validSvcTime = (validSvcTime == null) ? "" : validSvcTime.trim();
		if ("".equals(validSvcTime)) {
			validSvcTime = "090000200000";
			return validSvcTime;
		}

		int pos = validSvcTime.indexOf("~");
		if (pos < 0)
			pos = validSvcTime.indexOf("-");
		if (pos >= 0) {
			String from = validSvcTime.substring(0, pos);
			String to = "";
			if (pos < validSvcTime.length() - 1) {
				to = validSvcTime.substring(pos + 1);
			}

			while (from.length() < 6)
				from = from + "0";
			while (to.length() < 6)
				to = to + "0";

			validSvcTime = from + to;

		}

		return validSvcTime;
	}

	@Override
	public boolean initialize(String configTag) {
		this.configTag = configTag;

		props = new ClassProperties(this, configTag);
		// velaTask defaults to the config tag; both handler maps share the one VelaTemplates built
		// from it.
		String velaTask = props.getProperty("velaTask", getConfigTag());
		mmsBasePath = props.getProperty("mmsBasePath", mmsBasePath);
		mxMsgBytes = props.getProperty("mxMsgBytes", mxMsgBytes);

		VelaTemplates vtmpls = new VelaTemplates(velaTask);

		dynamicHandlers = new VelaTemplateMap(vtmpls, log);
		dynamicTargetHandlers = new VelaTemplateMap(vtmpls, log);

		if (vtmpls.config() == false) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return false;
		}

		tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return false;
		}

		tmplDoMap = vtmpls.getEventTemplate("domap");
		if (tmplDoMap == null) {
			FATAL(vtmpls.getAbsolutePath("domap") + "가 존재하지 않습니다.");
			return false;
		}

		tmplDoRecall = vtmpls.getEventTemplate("dorecall");
		if (tmplDoRecall == null) {
			System.out.println(vtmpls.getAbsolutePath("dorecall")
					+ " 리콜템플릿 없음(기능OFF).");
		}

		tmplTarget = vtmpls.getEventTemplate("target");

		if (tmplTarget == null) {
			System.out
					.println(vtmpls.getAbsolutePath("target")
							+ " 타겟별 메시지 변환 템플릿 없음(기능OFF).");
		}

		// process session-template
		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);

			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut
					: nullOut;
			tmplSession.process(mapRootModel, wout);
			// The default here is true, so a session template that never sets return still counts
			// as successful.
			boolean rm = ctxRuntime.getIn(ctxRuntime.getMapStack(), "return",
					true);

			if (rm == false) {
				String errmsg = ctxRuntime.getIn(ctxRuntime.getMapStack(),
						"errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return rm;
			}

			if (dynamicHandlers.loadFromSession(ctxRuntime) < 0) {
				return false;
			}

			if (dynamicTargetHandlers.loadFromSession(ctxRuntime,
					"targetHandlers") < 0) {
				return false;
			}

			// The plain nonstopQ list is comma-separated and used only when nonstopQ-non-block is
			// absent.
			String fqnms[] = ctxRuntime.getIn(
					ctxRuntime.getMapSession(), "nonstopQ", "").split(",");
			// non-blocking queues given as "fileQueue:messageQueue" pairs
			Object nnb = ctxRuntime.getMapSession().get("nonstopQ-non-block");
			if (nnb != null) {
				String fq2mqs[] = nnb.toString().split(",");
				for (String fq2mq : fq2mqs) {
					// Each entry is "fileQueue:messageQueue"; a missing second part reuses the
					// first name and a blank first part is skipped, so "a:b,c" opens (a,b) and
					// (c,c).
					String[] qs = fq2mq.split(":");
					String fqnm = qs[0].trim();
					String mqnm = (qs.length > 1) ? qs[1].trim() : fqnm;
					if (fqnm.equals(""))
						continue;
					NonstopQ nstpQ = new NonstopQNB(fqnm, mqnm);
					nstpQ.setSleepOnNoData(300);
					int r = nstpQ.open();
					// The first queue that fails to open, with a negative result, stops initialize
					// with false.
					if (r < 0) {
						Logger.getRootLogger().fatal(
								" NonstopQ open error " + fqnm + "x" + mqnm
										+ " r=" + r);
						return false;
					}
					Logger.getRootLogger().info(
							" NonstopQ service started for Q:" + fqnm + "x"
									+ mqnm + " r=");
				}

			} else {
				for (String fqnm : fqnms) {
					fqnm = fqnm.trim();
					if (fqnm.equals(""))
						continue;
					NonstopQ nstpQ = new NonstopQ(fqnm);
					nstpQ.setSleepOnNoData(300);
					int r = nstpQ.open();
					if (r < 0) {
						Logger.getRootLogger().fatal(
								" NonstopQ open error " + fqnm + " " + r);
						return false;
					}
					Logger.getRootLogger().info(
							" NonstopQ service started for Q:" + fqnm);
				}
			}

			// The base initializer runs with an empty tag, and only after the session template and
			// all queues succeeded.
			return super.initialize("");
		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
			return false;
		} catch (java.io.IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
			return false;
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
			return false;
		} finally {
			ctxRuntime.clearStack();
		}
	}

	public void DEBUG(Object o) {
		ERROR(o, null);
	}

	public void DEBUG(Object o, Exception e) {
		if (e != null)
			e.printStackTrace();
		System.out.println(o);
	}

	public void ERROR(Object o) {
		ERROR(o, null);
	}

	/**
	 * Each logging helper prints the stack trace first when an exception is given, then the
	 * message on standard output.
	 */
	public void ERROR(Object o, Exception e) {
		if (e != null)
			e.printStackTrace();
		System.out.println(o);
	}

	public void FATAL(Object o) {
		FATAL(o, null);
	}

	public void FATAL(Object o, Exception e) {
		{
			if (e != null)
				e.printStackTrace();
			System.out.println(o);
		}
	}

	/**
	 * Returns false at once when no dorecall template was loaded. Unlike mapMessage, mappedLength
	 * defaults to 0 here, and xmsg's mapped fields are replaced only when it is nonzero.
	 */
	public boolean mapRecallMessage(String sourceQueue, XMessage xmsg) {
		if (tmplDoRecall == null) {
			return false;
		}

		recallAcceptables = null;
		mMsgNow = xmsg;

		byte input[] = xmsg.src;
		int start = xmsg.srcStart;
		MappingResult rst = xmsg.mmResult;
		ByteSequence bs = new ByteSequence(input, xmsg.srcStart,
				xmsg.srcLength);
		ByteSequence bsMapped = new ByteSequence(20 * 1024);

		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();

		mapRootModel.put("TASKNAME", getConfigTag());
		mapRootModel.put("SOURCEQUEUE", sourceQueue);
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);
		mapRootModel.put("mapped", bsMapped);
		mapRootModel.put("M1_OUTPUT", bsMapped);

		boolean rm = false;
		String errmsg = "";

		try {
			Writer wout = (Logger.getRootLogger() != null && Logger
					.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut
					: nullOut;

			tmplDoRecall.process(mapRootModel, wout);

			rm = ctxRuntime.getIn(ctxRuntime.getMapStack(), "return", false);

			if (rm == false) {
				errmsg = ctxRuntime.getIn(ctxRuntime.getMapStack(),
						"errorMsg", "no-message");
				xmsg.errCode = (Integer) ctxRuntime.getIn(
						ctxRuntime.getMapStack(), "errorCode", -1);
				ERROR("수신패킷 처리오류:" + errmsg + " r=" + rm);
			}

			byte ndata[] = bsMapped.getBaseBytes();
			int sz = (Integer) ctxRuntime.getIn(ctxRuntime.getMapStack(),
					"mappedLength", 0);

			if (sz != 0) {
				xmsg.mapped = ndata;
				xmsg.mapStart = bsMapped.start();
				xmsg.mapLength = sz;
			}

			Object map = ctxRuntime.getMapStack().get("acceptableTargets");

			if (map == null)
				recallAcceptables = null;
			// A Map yields its keys' string forms. A TemplateHashModelEx yields at most size()
			// keys from its iterator, and any other type leaves the list null.
			if (map instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> aMap = (Map<Object, Object>) map;
				Object keys[] = aMap.keySet().toArray();
				recallAcceptables = new String[keys.length];
				for (int ei = 0; ei < recallAcceptables.length; ei++)
					recallAcceptables[ei] = keys[ei].toString();
			} else if (map instanceof TemplateHashModelEx) {
				TemplateHashModelEx aMap = (TemplateHashModelEx) map;
				recallAcceptables = new String[aMap.size()];
				TemplateModelIterator itr = aMap.keys().iterator();
				for (int ei = 0; ei < recallAcceptables.length && itr.hasNext(); ei++)
					recallAcceptables[ei] = itr.next().toString();
			}

			return rm;

		} catch (TemplateException e) {
			ERROR("변환  처리중 오류(스크립트).", e);
			return false;
		} catch (java.io.IOException e) {
			ERROR("변화  처리중 오류.", e);
			return false;
		} catch (Exception e) {
			ERROR("변환  처리중 오류.", e);
			return false;
		} finally {
			ctxRuntime.clearStack();
		}
	}

	/**
	 * Returns the targets from the most recent recall, or null if it set none.
	 */
	public String[] mapTargets() {
		return recallAcceptables;
	}

	/**
	 * True only when initialize found a dorecall template.
	 */
	public boolean hasImplemented() {
		return tmplDoRecall != null;
	}

	/**
	 * Command-line run: args[0] is the config tag, and mapMessage runs on the fixed sample bytes
	 * even if initialize failed; with no argument it throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String args[]) {
		VelaMapper mapper = new VelaMapper();
		boolean b = mapper.initialize(args[0]);
		XMessage xmsg = new XMessage();
		byte bs[] = "00000000034156000221LREQ_LSNR 20EAI_LSNR  UMS816    2011051117165900                           0182300001815020110511BANCSBTM2011051117170403                           TFRWEAI00000SA20110511171704796000816                                  EBIUMSON2002                 01000             D10KRERIB000 0                                                           ERIB000000                00010083008300                                            9200SC00  EBI71000200     N171711650                     Y0                                                                                                              100000129905227INTN   100000815        20110511171711NO-RES                                                                        8001011234567103379816 0083                                                                                                                                                             201105110000000221                      EBIR816000SMCRDR816000          2011051117171120110511171711                      1033798168001011234567홍길동                                                      0026                          4567030223626122018 2744515                                                 0215880000                                                  99999999990233CE020000000010000000000한빛ARS                                                                    0000000271000000                                                                                                                                                                                                                                                                                                                                                                                                               \u615f                                                                        ?##<c333333C0@@"
				.getBytes();
		xmsg.src = bs;
		xmsg.srcStart = 0;
		xmsg.srcLength = bs.length;
		boolean m = mapper.mapMessage(xmsg);
		System.out.println("init=" + b + " mapping=" + m);

	}
}
