/*
 * Takes one inbound mobile message at a time from an input file queue, matches it to a stored
 * transaction and flow definition, forwards copies to per-channel output file queues, and records
 * the outcome through one database call. doTask decodes a header and request from the shared
 * buffer rbuf. It then takes one of five branches: ZLO/KBB group restart, send-count refusal,
 * routing to the next steps by channel, KBF result relay, or nothing. Output writes stay staged
 * until the database commit succeeds, and only then is the input read committed; otherwise the
 * staged writes and the read are rolled back. init must run before doTask, because it opens the
 * queues, loads the SQL and starts the flow registry.
 */
package com.syrinex.mo.task;

import com.syrinex.eai.message.MSG_KBF75194R0;
import com.syrinex.mo.message.MSG_FWXREQUESTMO;
import com.syrinex.mo.task.flow.FlowDefinition;
import com.syrinex.mo.task.flow.FlowDefinitionRegistry;
import com.syrinex.mo.task.flow.FlowStep;
import com.syrinex.mo.task.flow.TelephoneNo;
import com.syrinex.mo.task.flow.Transaction;
import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.CVSTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

public class Vela1588FlowTaskOld extends AbstractTask {

	/**
	 * Directory that getSQL puts in front of a .sql file name; empty means the name is used as
	 * given.
	 */
	String sqlDir = "";

	/**
	 * Raw value of the "procedure" property, used as the procedure name when isProcedure is true.
	 */
	String procName = "";

	/**
	 * False when the "procedure" property names a .sql file; sqlTask then holds that file's text.
	 */
	boolean isProcedure = true;

	String sqlTask = "";

	int[] posToks = new int[6];
	String bizCode = "XXXXXXXXXX";

	// 입력 파일큐
	IPCFileQueue fq = null;

	// 출력 파일큐
	IPCFileQueue fqSMS = null;
	IPCFileQueue fqWEB = null;
	IPCFileQueue fqEML = null;
	IPCFileQueue fqTLM = null;
	IPCFileQueue fqZLO = null;
	IPCFileQueue fqKBB = null;
	IPCFileQueue fqKAE = null;
	IPCFileQueue fqRTMKT = null;
	IPCFileQueue fqKBF = null;

	/**
	 * Folder that receives MMS attachment copies in the KBF branch; can be overridden by
	 * "mmsPath4Web".
	 */
	String mmsPath4Web = "/nfsimg2/img2/upload/cdscreensys/rightdoc";
	String mmsPath = "/fsfile/data/CXU/16440000";

	/**
	 * Group part of the receiving number that sends the message to the ZLO queue; the next field
	 * does the same for the KBB queue.
	 */
	String groupTelnoZLO = "59";
	String groupTelnoKBB = "78";
	/**
	 * Master number that selects the KBF branch when no transaction group was found.
	 */
	String telnoKBF = "16440000";

	/**
	 * A known transaction whose send count is at or above this value is refused with error "05".
	 */
	int maxSendCount = 10;

	/**
	 * One 20 KB buffer reused by every doTask call. It holds the message read from fq and is
	 * rewritten in place before each output write, and every write sends its first sz bytes.
	 */
	byte[] rbuf = new byte[20 * 1024];

	public Vela1588FlowTaskOld(String cfgtag) {
		super(cfgtag);
		setConfig(cfgtag);
	}

	/**
	 * Returns true unless the value ends in ".SQL", in any case: "PKG.PROC" gives true, "task.sql"
	 * gives false.
	 */
	public boolean isSQLProcedure(String key, String defval) {
		String sql = this.getProperty(key, defval);

		boolean isProc = !sql.toUpperCase().endsWith(".SQL");
		return isProc;
	}

	/**
	 * Returns the property unchanged unless it ends in .sql. In that case the whole file is read,
	 * relative to sqlDir when that is set, and its text is returned. If the file can't be read,
	 * the stack trace is printed and the file name itself is returned.
	 */
	public String getSQL(String key, String defval) {
		String sql = this.getProperty(key, defval);

		if (sql.toUpperCase().endsWith(".SQL") == false) {
			return sql;
		}

		File f = new File(sql);

		if (!sqlDir.equals("")) {
			f = new File(new File(sqlDir), sql);
		}

		try {
			FileInputStream fi = new FileInputStream(f);
			byte b[] = new byte[fi.available()];
			fi.read(b);
			sql = new String(b);

			fi.close();

			// Carriage returns are stripped so the statement text keeps only LF line breaks.
			sql = sql.replace("\r", "");

			INFO("LOAD SQL=" + f.getAbsolutePath());
			DEBUG("SQL " + key + "=" + sql);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sql;
	}

	/**
	 * sqlTask is loaded only in file mode. Queues without a configured name fall back to
	 * "unknownq", but KBF has its own default name. The flow registry is started last; the find
	 * calls in doTask depend on it.
	 */
	public void init() {
		procName = this.getProperty("procedure", "");
		isProcedure = isSQLProcedure("procedure", "");
		if (!isProcedure) {
			sqlTask = getSQL("procedure", "");
		}

		fq = new IPCFileQueue(this.getProperty("fileq", "unknownq"));

		fqSMS = new IPCFileQueue(this.getProperty("fileqSMS", "unknownq"));
		fqWEB = new IPCFileQueue(this.getProperty("fileqWEB", "unknownq"));
		fqEML = new IPCFileQueue(this.getProperty("fileqEML", "unknownq"));
		fqTLM = new IPCFileQueue(this.getProperty("fileqTLM", "unknownq"));
		fqZLO = new IPCFileQueue(this.getProperty("fileqZLO", "unknownq"));
		fqKBB = new IPCFileQueue(this.getProperty("fileqKBB", "unknownq"));
		fqKAE = new IPCFileQueue(this.getProperty("fileqKAE", "unknownq"));
		fqKBF = new IPCFileQueue(this.getProperty("fileqKBF", "XMO_1661KBF"));
		moduleName = this.getConfigTag();
		bizCode = this.getProperty("bizCode", "CDSO000001");

		// Each setting keeps the field's initial value when its property is absent.
		maxSendCount = this.getProperty("maxSendCount", maxSendCount);
		groupTelnoZLO = this.getProperty("groupTelnoZLO", groupTelnoZLO);
		groupTelnoKBB = this.getProperty("groupTelnoKBB", groupTelnoKBB);
		telnoKBF = this.getProperty("telnoKBF", telnoKBF);
		
		mmsPath4Web = this.getProperty("mmsPath4Web", mmsPath4Web);
		FlowDefinitionRegistry.startRegistry();
	}

	public void close() {

	}

	/**
	 * Returns 0 when the queue is empty, after a database error or after an MMS copy failure, -1
	 * on a queue access error, and 1 once everything is committed.
	 */
	public int doTask() {
		// Zeroing keeps bytes from a longer earlier message from trailing this one.
		Arrays.fill(rbuf, (byte) (0x00));

		// trans is the read handle: 0 means nothing is waiting, a negative value is an error, and
		// any other value stays pending until readCommit or readRollback.
		long trans = fq.read(rbuf, 0, rbuf.length);

		if (trans == 0) {
			TRACE("접수된 건이 없습니다.");
			return 0;
		}

		if (trans < 0) {
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
			return -1;
		}

		// sz is this message's length; all output writes and the SQL text parameter use this many
		// bytes of rbuf.
		int sz = fq.readBytes(trans);

		MSG_FWXHEADER header = new MSG_FWXHEADER();
		MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO();
		header.fromMessage(rbuf, 0);
		req.fromMessage(rbuf, header.getSize());

		// The branches below overwrite the sequence and sender for each forwarded copy, so the
		// originals are saved here and restored before the final record.
		String seqLocalCurrent = header.getSeqLocal();
		String sndrCurrent = header.getSndr();

		TelephoneNo tphnNo = TelephoneNo.parse(req.getTelnoRcv());

		Transaction moTrans = null;
		FlowDefinition flow = null;
		FlowStep step = null;

		// A message whose text starts with charAsSMS is looked up by master and reply number only;
		// any other message also uses the group part.
		boolean bAsSMS = req.getMsgCtnt().trim()
				.startsWith(FlowDefinition.charAsSMS);

		if (bAsSMS) {
			moTrans = Transaction.lookup(tphnNo.getNoMaster(),
					req.getTelnoRply());
		} else {
			moTrans = Transaction.lookup(tphnNo.getNoMaster(),
					tphnNo.getNoGroup(), req.getTelnoRply());
		}

		// Group id 0 means no transaction matched. Error "09" is set, and the flow is searched by
		// a "master/group" key, e.g. "<master>/59", which lets a first ZLO message still find its
		// flow.
		if (moTrans.getGroupId() == 0) {
			INFO("거래마스터 없음. " + mask(tphnNo.getNoMaster()) + ","
					+ mask(tphnNo.getNoGroup()) + " <- "
					+ mask(req.getTelnoSnd()));
			moTrans.setErrNew("09");
			flow = FlowDefinitionRegistry.getRegistry().find(
					tphnNo.getNoMaster() + "/" + tphnNo.getNoGroup());
		} else {
			flow = FlowDefinitionRegistry.getRegistry().find(
					moTrans.getGroupId());
		}

		// Error "07" is set only when a transaction existed, so an unmatched message keeps its
		// "09".
		if ((flow == null) || (flow.getGroupId() == 0L)) {
			if (moTrans.getGroupId() != 0) {
				ERROR("절차정의가 없음. " + moTrans.getGroupId());
				moTrans.setErrNew("07");
			}
		} else {
			if (bAsSMS) {
				step = flow.findInbound(moTrans, "SMS", tphnNo.getNoMaster()
						.trim(), moTrans.getTelnoGroup(), "",
						FlowDefinition.charAsSMS);
			} else {
				// CR and LF become spaces so a multi-line reply can match a single-line step
				// pattern.
				String rescnt = req.getMsgCtnt().trim();
				rescnt = rescnt.replace('\r', ' ');
				rescnt = rescnt.replace('\n', ' ');

				step = flow.findInboundByPattern(moTrans, "SMS", tphnNo
						.getNoMaster().trim(), tphnNo.getNoGroup().trim(),
						tphnNo.getNoStep().trim(), rescnt);
			}
		}

		header.setTrnCd(moTrans.getTrnCd());

		// Count of staged, uncommitted writes per output queue. A nonzero count tells the commit
		// and rollback code which queues to finish.
		int smsOut = 0;
		int webOut = 0;
		int emlOut = 0;
		int tlmOut = 0;
		int zloOut = 0;
		int kbbOut = 0;
		int kaeOut = 0;
		int kbfOut = 0;

		if (((tphnNo.getNoGroup().equals(this.groupTelnoZLO) || tphnNo
				.getNoGroup().equals(this.groupTelnoKBB)))
				&& (flow != null) && (flow.getGroupId() != 0L)) {
			// ZLO/KBB 그룹번호 접수는 거래를 새로 시작한다
			moTrans.setGroupId(flow.getGroupId());
			moTrans.setOrgRcptIdfr(req.getSeqLocal());
			moTrans.setPhnNo(req.getTelnoRply());
			moTrans.setCustUniqNo("");
			moTrans.setCertDst("");
			moTrans.setCertYn("N");

			req.setIoDstCd("I");
			req.setSeqBatch("" + moTrans.getGroupId());
			req.setGuidTrace(moTrans.getOrgRcptIdfr());

			// Next steps marked "O" each get a new sequence number and a copy. The target queue
			// follows the group number, not the step's channel.
			ArrayList<FlowStep> nsteps = flow.nextsOf(step);

			if (nsteps.size() == 0) {
				DEBUG("후처리절차가  없음. " + mask(tphnNo.getNoMaster()) + ","
						+ tphnNo.getNoGroup() + " <- " + mask(req.getTelnoSnd()));
			}

			Iterator<FlowStep> itr = nsteps.iterator();

			while (itr.hasNext()) {
				FlowStep nstep = itr.next();
				DEBUG("Next Step:" + nstep);

				if (nstep.getIoDstCd().equals("O")) {
					String seqLocalNew = "" + SMSSequence.nextSequence();
					header.setSeqLocal(seqLocalNew);
					req.setSeqLocal(seqLocalNew);
					req.setStepId("" + nstep.getStepId());
					req.setStepIdPrev("" + step.getStepId());
					req.setTemplateId("" + nstep.getOutputTemplateId());

					header.toMessage(rbuf, 0);
					req.toMessage(rbuf, header.getSize());

					int r = -2;
					if (tphnNo.getNoGroup().equals(this.groupTelnoZLO)) {
						// writeBuf only stages the copy; a negative result ends the process with
						// exit code -1.
						r = fqZLO.writeBuf(0, rbuf, 0, sz, true);
						if (r < 0) {
							FATAL("ZLO FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							zloOut += 1;
						}
					} else if (tphnNo.getNoGroup().equals(this.groupTelnoKBB)) {
						r = fqKBB.writeBuf(0, rbuf, 0, sz, true);
						if (r < 0) {
							FATAL("KBB FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							kbbOut += 1;
						}
					}
				}
			}

			// Puts back the inbound sequence and current step for the final record; with no
			// matched step, all three ids become 0.
			header.setSeqLocal(seqLocalCurrent);
			req.setSeqLocal(seqLocalCurrent);
			req.setStepId("" + (step == null ? 0L : step.getStepId()));
			req.setStepIdPrev("" + (step == null ? 0L : flow.previousOf(step).getStepId()));
			req.setTemplateId("" + (step == null ? 0L : step.getOutputTemplateId()));
		} else if ((moTrans.getGroupId() > 0L)
				&& (moTrans.getSendCount() >= this.maxSendCount)) {
			// Example: sendCount 10 with the default maximum of 10 sets "05", sends nothing and
			// zeroes the step ids. The ZLO/KBB branch is tested first, so it never reaches this
			// count check.
			moTrans.setErrNew("05");
			INFO("발송건수 초과 . " + mask(tphnNo.getNoMaster()) + ","
					+ tphnNo.getNoGroup() + "," + tphnNo.getNoStep() + ","
					+ req.getMsgCtnt() + " <- " + mask(req.getTelnoSnd())
					+ " " + moTrans.getSendCount() + " 건");

			req.setStepId("0");
			req.setStepIdPrev("0");
			req.setTemplateId("0");
		} else if ((moTrans.getGroupId() > 0L) && (step != null)) {
			req.setIoDstCd("I");
			req.setSeqBatch("" + moTrans.getGroupId());
			req.setGuidTrace(moTrans.getOrgRcptIdfr());

			ArrayList<FlowStep> nsteps = flow.nextsOf(step);

			if (nsteps.size() == 0) {
				DEBUG("후처리절차가  없음. " + tphnNo.getNoMaster() + ","
						+ tphnNo.getNoGroup() + " <- " + req.getTelnoSnd());
			}

			Iterator<FlowStep> itr = nsteps.iterator();

			while (itr.hasNext()) {
				FlowStep nstep = itr.next();
				DEBUG("Next Step:" + nstep);

				if (nstep.getIoDstCd().equals("O")) {
					String seqLocalNew = "" + SMSSequence.nextSequence();
					header.setSeqLocal(seqLocalNew);
					req.setSeqLocal(seqLocalNew);
					req.setStepId("" + nstep.getStepId());
					req.setStepIdPrev("" + step.getStepId());
					req.setTemplateId("" + nstep.getOutputTemplateId());

					header.toMessage(rbuf, 0);
					req.toMessage(rbuf, header.getSize());

					int r = 0;
					if (nstep.getIoChannel().equals("SMS")) {
						DEBUG(" TO SMS BY " + nstep);

						r = fqSMS.writeBuf(0, rbuf, 0, sz, true);
						if (r < 0) {
							FATAL("SMS FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							smsOut += 1;
						}

					} else if (nstep.getIoChannel().equals("WEB")) {
						r = fqWEB.writeBuf(0, rbuf, 0, sz, true);
						if (r < 0) {
							FATAL("WEB FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							webOut += 1;
						}
					} else if (nstep.getIoChannel().equals("EML")) {
						r = fqEML.writeBuf(0, rbuf, 0, sz, true);
						if (r < 0) {
							FATAL("EML FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							emlOut += 1;
						}
					} else if (nstep.getIoChannel().equals("TLM")) {
						r = fqTLM.writeBuf(0, rbuf, 0, sz, true);
						if (r < 0) {
							FATAL("TM FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							tlmOut += 1;
						}
					}
				}
			}

			// 첫 응답 접수 시 KAE 큐로 추가 발송
			if ((step != null)
					&& step.getFlowDstCd().equals("응답")
					&& (moTrans.getStepIdLastInbound() == 0)) {
				// Runs only when no earlier inbound step is recorded. The sender is set to
				// "1588KAE" for this copy and restored after the hook.
				String seqLocalNew = "" + SMSSequence.nextSequence();
				header.setSeqLocal(seqLocalNew);
				req.setSeqLocal(seqLocalNew);
				header.setSndr("1588KAE");
				req.setStepId("" + step.getStepId());
				req.setStepIdPrev("" + flow.previousOf(step).getStepId());
				req.setTemplateId("" + step.getOutputTemplateId());
				header.toMessage(rbuf, 0);
				req.toMessage(rbuf, header.getSize());

				int r = fqKAE.writeBuf(0, rbuf, 0, sz, true);
				if (r < 0) {
					FATAL("KAE FILEQUEUE WRITE ERROR(" + r + ")");
					System.exit(-1);
				} else {
					kaeOut += 1;
				}
			}
			// The hook sees header and request as last rewritten for a forwarded copy, before any
			// restore and before the database call.
			doMoFinalResponse(header, req, moTrans);
			
			header.setSeqLocal(seqLocalCurrent);
			header.setSndr(sndrCurrent);
			req.setSeqLocal(seqLocalCurrent);
			req.setStepId("" + step.getStepId());
			req.setStepIdPrev("" + flow.previousOf(step).getStepId());
			req.setTemplateId("" + step.getOutputTemplateId());

		} else if ((moTrans.getGroupId() == 0L)
				&& tphnNo.getNoMaster().equals(this.telnoKBF)) {
			// With no transaction and a master number equal to telnoKBF, the transaction is
			// reloaded by lookupKBF. A KBF75194R0 result message is then built from its variables.
			moTrans = Transaction.lookupKBF(tphnNo.getNoMaster(), req
					.getTelnoRply());
			String vars = moTrans.getVariables();

			Hashtable<String, String> dic = new Hashtable<String, String>(10);
			CVSTool.parseNVPairs(vars, dic);
			String issueAndOrder = dic.get("$발송이력식별자");
			String issueNo = "";
			String orderNo = "";

			// 끝 3자리는 발송순번
			if ((issueAndOrder != null) && (issueAndOrder.length() > 3)) {
				// Example: "ABC123001" gives issueNo "ABC123" and orderNo "001". A value of three
				// characters or fewer leaves both empty.
				issueNo = issueAndOrder.substring(0, issueAndOrder.length() - 3);
				orderNo = issueAndOrder.substring(issueAndOrder.length() - 3);
			}

			MSG_FWXREQUEST_MMS reqmms = new MSG_FWXREQUEST_MMS();
			MSG_KBF75194R0 kbf = new MSG_KBF75194R0();

			// Header code and length now describe the KBF body, not the inbound request; the
			// header's sequence becomes the receipt identifier.
			header.setTrnCd("KBF75194R0");
			header.setCtntLen("" + kbf.getSize());

			kbf.setSendSevrRceptIdnfr(header.getSeqLocal());
			kbf.setChnlDstic("01");
			kbf.setCphnNo(req.getTelnoRply());
			kbf.setMsgGbn(req.getCodeMsgType() + "M");// SM, MM, LM
			kbf.setRsultDstcd("01");
			kbf.setMsgTitle(req.getMsgCtnt().trim());
			kbf.setIssueNo(issueNo);
			kbf.setSendRankNo(orderNo);
			// Timestamps split at position 8: the first 8 characters are the date, the rest the
			// time.
			kbf.setSendYmd(req.getYmdHmsReq().substring(0, 8));
			kbf.setSendHMS(req.getYmdHmsReq().substring(8));
			kbf.setRsultRegiYmd(req.getYmdHmsRcv().substring(0, 8));
			kbf.setRsultRegiHMS(req.getYmdHmsRcv().substring(8));
			kbf.setFileCount("0");

			if (req.getCodeMsgType().equals("M")
					|| req.getCodeMsgType().equals("L")) {
				// For types M and L, the same rbuf bytes are re-read as an MMS request to get the
				// body and up to three attachment paths.
				reqmms.fromMessage(rbuf, header.getSize());
				kbf.setMsgCtnt(reqmms.getMMSMsgCtnt().trim());

				int files = 0;
				String base = reqmms.getMMSBasePath().trim();
				try {
					if (!reqmms.getMMSFile1().trim().equals("")) {
						files++;
						String fpath = reqmms.getMMSFile1().trim();
						File ffrom = new File(base + fpath);
						// The copy is named <seqLocal>_<n>.<last 3 characters of the path>;
						// seqLocal 1234 with "a/pic.jpg" as file 2 gives "1234_2.jpg".
						File fto = new File(new File(mmsPath4Web), req
								.getSeqLocal()
								+ "_1."
								+ fpath.substring(fpath.length() - 3));
						copyTo(ffrom, fto);
					}
					if (!reqmms.getMMSFile2().trim().equals("")) {
						files++;
						String fpath = reqmms.getMMSFile2().trim();
						File ffrom = new File(base + fpath);
						File fto = new File(new File(mmsPath4Web), req
								.getSeqLocal()
								+ "_2."
								+ fpath.substring(fpath.length() - 3));
						copyTo(ffrom, fto);
					}
					if (!reqmms.getMMSFile3().trim().equals("")) {
						files++;
						String fpath = reqmms.getMMSFile3().trim();
						File ffrom = new File(base + fpath);
						File fto = new File(new File(mmsPath4Web), req
								.getSeqLocal()
								+ "_3."
								+ fpath.substring(fpath.length() - 3));
						copyTo(ffrom, fto);
					}
				} catch (IOException e) {
					// A copy failure rolls back the staged writes and the input read, so the
					// message is read again on a later call.
					ERROR("MMS파일 복사/이동 오류 발송서버접수식별자:" + reqmms.getSeqLocal(), e);

					if (smsOut > 0) {
						fqSMS.writeBufRollback();
					}
					if (webOut > 0) {
						fqWEB.writeBufRollback();
					}
					if (emlOut > 0) {
						fqEML.writeBufRollback();
					}
					
					if (zloOut > 0) {
						fqZLO.writeBufRollback();
					}
					if (kbbOut > 0) {
						fqKBB.writeBufRollback();
					}
					
					if (kaeOut > 0) {
						fqKAE.writeBufRollback();
					}
					if (kbfOut > 0) {
						fqKBF.writeBufRollback();
					}
	
					if (trans != 0) {
						fq.readRollback(trans);
						trans = 0;
					}					
					
					return 0;	
				}
				// Any attachment forces the message type to "MM".
				kbf.setFileCount("" + files);
				if (files > 0) {
					kbf.setMsgGbn("MM");
				}
			}

			// The KBF message goes into its own buffer sized header plus body, which leaves rbuf
			// intact for the final record.
			byte[] bskbf = new byte[header.getSize() + kbf.getSize()];
			header.toMessage(bskbf, 0);
			kbf.toMessage(bskbf, header.getSize());

			int r = fqKBF.writeBuf(0, bskbf, 0, bskbf.length, true);
			if (r < 0) {
				FATAL("KBF FILEQUEUE WRITE ERROR(" + r + ")");
				System.exit(-1);
			} else {
				kbfOut++;
			}

			req.setStepId("0");
			req.setStepIdPrev("0");
			req.setTemplateId("0");
		} else {
			// No branch applies, so only the step ids are cleared.
			req.setStepId("0");
			req.setStepIdPrev("0");
			req.setTemplateId("0");
		}

		// Re-serialized with the restored values; parameter 2 below takes the first sz bytes.
		header.toMessage(rbuf, 0);
		req.toMessage(rbuf, header.getSize());

		byte[] msgTrans = new byte[moTrans.getSize()];
		moTrans.toMessage(msgTrans, 0);

		// File-mode SQL must use the same three placeholders as the procedure call.
		String callexpr = isProcedure ? "{call " + procName + "(?,?,?) }"
				: sqlTask;

		Connection conn = null;
		CallableStatement call = null;

		try {
			conn = SMSConnectionFactory.getConnection();
			// With auto-commit off, the database commits first, then the output queues, then the
			// input read.
			conn.setAutoCommit(false);

			call = conn.prepareCall(callexpr);

			call.setString(1, "15990000");
			call.setString(2, new String(rbuf, 0, sz));
			call.setString(3, new String(msgTrans));

			call.execute();

			conn.commit();

			// Each count is reset after its commit so the finally block won't roll that queue
			// back.
			if (smsOut > 0) {
				fqSMS.writeBufCommit();
				smsOut = 0;
			}
			if (webOut > 0) {
				fqWEB.writeBufCommit();
				webOut = 0;
			}
			if (emlOut > 0) {
				fqEML.writeBufCommit();
				emlOut = 0;
			}
			if (tlmOut > 0) {
				fqTLM.writeBufCommit();
				tlmOut = 0;
			}
			if (zloOut > 0) {
				fqZLO.writeBufCommit();
				zloOut = 0;
			}
			if (kbbOut > 0) {
				fqKBB.writeBufCommit();
				kbbOut = 0;
			}
			if (kaeOut > 0) {
				fqKAE.writeBufCommit();
				kaeOut = 0;
			}
			if (kbfOut > 0) {
				fqKBF.writeBufCommit();
				kbfOut = 0;
			}

			fq.readCommit(trans);
			trans = 0;

			call.close();
			call = null;

			conn.close();
			conn = null;

			return 1;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			// The finally block runs on every exit. After a full success all counts, trans, call
			// and conn are cleared, so it does nothing.
			if (smsOut > 0) {
				fqSMS.writeBufRollback();
			}
			if (webOut > 0) {
				fqWEB.writeBufRollback();
			}
			if (emlOut > 0) {
				fqEML.writeBufRollback();
			}
			if (tlmOut > 0) {
				fqTLM.writeBufRollback();
			}
			
			if (zloOut > 0) {
				fqZLO.writeBufRollback();
			}
			if (kbbOut > 0) {
				fqKBB.writeBufRollback();
			}
			
			if (kaeOut > 0) {
				fqKAE.writeBufRollback();
			}
			if (kbfOut > 0) {
				fqKBF.writeBufRollback();
			}

			if (trans != 0) {
				fq.readRollback(trans);
				trans = 0;
			}

			if (call != null) {
				try {
					call.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				call = null;
			}

			// conn is still set only when the normal path did not finish.
			if (conn != null) {
				try {
					conn.rollback();
					conn.close();

					fq.readRollback(trans);
					trans = 0;
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn = null;
			}
		}
	}

	/**
	 * Reads the whole source into memory and writes it to the destination, replacing its contents.
	 * It always returns 0, and errors surface as IOException.
	 */
	int copyTo(File ffrom, File fto) throws IOException {
		FileInputStream fis = new FileInputStream(ffrom);
		byte[] bs = new byte[fis.available()];
		fis.read(bs);
		fis.close();

		FileOutputStream fos = new FileOutputStream(fto);
		fos.write(bs);
		fos.close();

		return 0;
	}

	/**
	 * No periodic work; always returns 0.
	 */
	public int idle(long cycle) {
		return 0;
	}
	
	/**
	 * Called only in the known-transaction branch, after all staged writes and before the database
	 * call; it does nothing here.
	 */
	protected void doMoFinalResponse(MSG_FWXHEADER header,
			MSG_FWXREQUESTMO req, Transaction moTrans) {
		// 하위 클래스에서 재정의
		
	}	

}
