/*
 * Keeps an in-memory registry of MO group flow definitions and their campaigns, loaded from the
 * database by refresh(). One query lists inbound groups whose MO expiry is later than 180 days
 * ago, and a prepared per-group query loads that group's steps in step-id order. Each definition
 * is stored both by group id and by a "telno/telnoGroup" key, and is replaced only when its digest
 * differs from the stored one. Lookups and map changes synchronize on the single registry
 * instance, which also runs as a daemon thread that reloads periodically. main runs one refresh
 * and walks a sample inbound message through transaction lookup, step matching and outbound step
 * handling.
 */
package com.syrinex.mo.task.flow;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.syrinex.mo.message.MSG_FWXREQUESTMO;
import com.rentavo.m1.util.TimeTool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

// MO 그룹별 절차정의(FlowDefinition)와 캠페인을 DB에서 주기적으로 읽어 보관하는 레지스트리

public class FlowDefinitionRegistry extends Thread {

	/**
	 * Campaigns keyed by group id, written in refresh each time a definition is added or replaced.
	 */
	LinkedHashMap<Long, Campaign> cmpgns = new LinkedHashMap<Long, Campaign>(3000);
	LinkedHashMap<Long, FlowDefinition> defs = new LinkedHashMap<Long, FlowDefinition>(3000);
	/**
	 * Key is telno + "/" + telnoGroup as built in add, e.g. telno "1588" and group "59" give
	 * "1588/59"; find(String) must be given the same form.
	 */
	LinkedHashMap<String, FlowDefinition> defsByTelno = new LinkedHashMap<String, FlowDefinition>(3000);
	static FlowDefinitionRegistry global = null;
	static {
		// The only instance, created at class load; the private constructor keeps other code from
		// making more.
		global = new FlowDefinitionRegistry();
	}

	private FlowDefinitionRegistry() {
		;
	}

	public static FlowDefinitionRegistry getRegistry() {
		return global;
	}

	// 작업 시작시: 절차정의를 적재하고(main 과 같이) 주기적 갱신 스레드를 띄운다
	public static void startRegistry() {
		// Locking on the instance and checking for state NEW lets only the first caller start the
		// thread; refresh runs on the caller's thread first, so definitions are loaded before this
		// returns.
		synchronized (global) {
			if (global.getState() == Thread.State.NEW) {
				global.refresh();
				global.setDaemon(true);
				global.start();
			}
		}
	}

	/**
	 * The key is trimmed before lookup; a null argument throws from trim().
	 */
	public synchronized FlowDefinition find(String telnoGroup) {
		return defsByTelno.get(telnoGroup.trim());
	}

	public synchronized FlowDefinition find(long groupId) {
		return defs.get(groupId);
	}

	public synchronized Campaign campaign(long groupId) {
		return cmpgns.get(groupId);
	}

	/**
	 * A later definition with the same group id or telno key overwrites the earlier one; the
	 * result is true in every case.
	 */
	public synchronized boolean add(FlowDefinition def) {
		defs.put(def.groupId, def);
		defsByTelno.put(def.telno + "/" +def.telnoGroup, def);
		return true;
	}

	private String NVL(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The MO expiry is right-padded with '0' to 14 characters, so an 8-digit date value gains six
	 * zeros and reads as a full date-time for TimeTool.
	 */
	String sqlSelMOGroups = //--MO진입 접점의 그룹특별번호 리스트업.
														    " select t21.*,    " +
														    " trim(t21.발신처전화번호) 대표전화번호, " +
														    " trim(t61.그룹특별번호) 그룹특별번호 " +
														    " ,rpad(trim(t61.MO만료일시),14,'0') MO만료일시   " +
														    " , t61.연계변수내용 " +
														    " from instc.tscxvsu21 t21 " +
														    " , instc.tscxvsu61 t61  " +
														    " where t21.그룹회사코드 = t61.그룹회사코드 and  " +
														    " t21.그룹일련번호 = t61.그룹일련번호 and  " +
														    " t61.송수신구분='I' and " +
														    " to_date(t61.MO만료일시,'yyyymmddHH24MISS') > sysdate -180 ";

	/**
	 * The single parameter is the group id; ordering by step id fixes the order in which steps are
	 * added to the definition.
	 */
	String sqlSelStepOfGroup =  //그룹별 send/ recv관계 리스트업.
			" select t62.*, t22.메시지구분 템플릿메시지구분, t69.연결변수내용 "
			+" from instc.tscxvsu62 t62 "
			+"  left join instc.tscxvsu22 t22 on t62.그룹회사코드 = t22.그룹회사코드 and t62.템플릿일련번호 = t22.템플릿일련번호 "
			+"  left join instc.tscxvsu69 t69 on t62.그룹회사코드 = t69.그룹회사코드 and t62.거래코드 = t69.거래코드  " +
					" where t62.그룹일련번호 = ? order by t62.절차고유일련번호 "  ;

	/**
	 * Builds a fresh definition for each listed group, then adds it if the group is unknown or
	 * swaps it in if its digest changed; an unchanged digest leaves the stored definition and
	 * campaign untouched.
	 */
	public void refresh() {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmtStep = null;
		ResultSet rs = null;
		ResultSet rsStep = null;
		FlowDefinition defNew, defOld;
		try {
			conn = SMSConnectionFactory.getConnection();
			stmt = conn.createStatement();
			// One prepared statement serves every group; its parameter is reset per group and
			// cleared after each step query.
			pstmtStep = conn.prepareStatement(sqlSelStepOfGroup);

			rs = stmt.executeQuery(sqlSelMOGroups);
			while (rs.next()) {
				defNew = new FlowDefinition(rs.getLong("그룹일련번호"),
																		NVL(rs.getString("대표전화번호")),
																		NVL(rs.getString("그룹특별번호"))
																		);
				defNew.dateExpire = new Date(TimeTool.toTime(rs.getString("MO만료일시")));
				defNew.setGroupName( NVL(rs.getString("그룹캠페인명")));
				pstmtStep.setLong(1, defNew.getGroupId());
				rsStep = pstmtStep.executeQuery();
				while (rsStep.next()) {
					// A failure on one step row is printed and that row skipped, so the rest of
					// the group still loads.
					try {
						FlowStep step = new FlowStep();
						step.stepId = rsStep.getLong("절차고유일련번호");
						step.stepName = rsStep.getString("절차명");
						step.prevStepId = rsStep.getLong("전처리절차일련번호");
						step.groupId = rsStep.getLong("그룹일련번호");
						step.telno = NVL(rsStep.getString("대표전화번호")).trim();
						step.telnoGroup =  NVL(rsStep.getString("그룹특별번호")).trim();
						step.telnoStep =  NVL(rsStep.getString("단계특별번호")).trim();
						step.ioChannel = NVL(rsStep.getString("연계채널코드")).trim();  //SMS/WEB/EML/TLM
						step.ioDstCd = NVL(rsStep.getString("송수신구분")).trim();  //I:입력,O:출력

						step.outputTemplateId = rsStep.getLong("템플릿일련번호");
						step.flowDstCd = NVL(rsStep.getString("분기코드")).trim();
						step.tmplMsgDst = NVL(rsStep.getString("템플릿메시지구분"));
						step.setInputContent(NVL(rsStep.getString("메시지내용")));
						// The two link columns are joined with "|"; a null column becomes empty,
						// so "a" and null give "a|".
						step.setConnectString(NVL(rsStep.getString("연계인자내용")) + "|"+NVL(rsStep.getString("연결변수내용")));

						// Content equal to "SMS" in any case, ignoring spaces, is turned into
						// branch code "SMS" with empty input content.
						if (step.getInputContent().trim().toUpperCase().equals("SMS")) {
							step.flowDstCd = "SMS";
							step.setInputContent("");
						}
						defNew.add(step);


					} catch (Exception ex){
						ex.printStackTrace();
						}
				}
				rsStep.close();
				rsStep = null;
				pstmtStep.clearParameters();

				// The lookup and the later swap take the lock separately, so readers in between
				// still see the old definition.
				defOld = this.find(defNew.getGroupId());
				if (defOld == null) { // NEW def in this cycle
					synchronized (this) {
						this.add(defNew);
						cmpgns.put(defNew.groupId, Campaign.lookup(defNew.groupId));
						System.out.println("ADD NEW FLOWDEF " + defNew.getGroupName()
								+ "(" + defNew.digest() + ")");
						defNew.report();
					}
				} else { // possiable -definition change
					if (!defNew.digest().equals(defOld.digest())) {
						synchronized (this) {
							// Both old keys are removed first because the new definition's telno
							// key may differ, which would otherwise leave the old entry reachable
							// by telno.
							this.defs.remove(defOld.groupId);
							this.defsByTelno.remove(defOld.telno + "/" + defOld.telnoGroup);
							this.add(defNew);
							this.cmpgns.put(defNew.groupId, Campaign.lookup(defNew.groupId));
							System.out.println("RE- NEW FLOWDEF " + defNew.getGroupName()
									+ "(" + defNew.digest() + ")");
							defNew.report();

						}
					}
				}
			}
			// Closing and nulling here on success makes the finally block skip these resources.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			pstmtStep.close();
			pstmtStep = null;
			conn.close();
			conn = null;

		} catch (SQLException e) {
			// A database error ends the pass; definitions already added earlier in it remain.
			e.printStackTrace();
			return;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				stmt = null;
			}
			if (pstmtStep != null) {
				try {
					pstmtStep.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				pstmtStep = null;
			}
			if (rsStep != null) {
				try {
					rsStep.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				rsStep = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					// Only reached when conn was not nulled, i.e. after an error, so uncommitted
					// work is rolled back before closing.
					conn.rollback();
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn = null;
			}
		}
	} // refresh()

	public static void main(String[] args) {
		FlowDefinitionRegistry.getRegistry().refresh();
		// These two group numbers select the direct-reply branch further down.
		String groupTelnoZLO = "59";
		String groupTelnoKBB = "89";

		byte[] rbuf = new byte[20 * 1024];
		int sz = 221 + 222;
		MSG_FWXHEADER header = new MSG_FWXHEADER();
		MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO();
		req.setMsgCtnt("2334");
		req.setTelnoRcv("15889999094");
		req.setTelnoSnd("01012345672");
		req.setTelnoRply("01012345672");

		int maxSendCount = 10;

		// Saved so the header and request can be restored after outbound steps overwrite sequence
		// and sender.
		String seqLocalCurrent = header.getSeqLocal();
		String sndrCurrent = header.getSndr();

		TelephoneNo tphnNo = TelephoneNo.parse(req.getTelnoRcv());

		Transaction moTrans = null;
		FlowDefinition flow = null;
		FlowStep step = null;

		// Content starting with the SMS marker looks up the transaction by master number and reply
		// number only; other content also uses the group number.
		boolean bAsSMS = req.getMsgCtnt().trim().startsWith(FlowDefinition.charAsSMS);

		if (bAsSMS) {
			moTrans = Transaction.lookup(tphnNo.getNoMaster(), req.getTelnoRply());
		} else {
			moTrans = Transaction.lookup(tphnNo.getNoMaster(), tphnNo.getNoGroup(), req.getTelnoRply());
		}

		// Group id 0 means no transaction master: error "09" is set and the flow is looked up by
		// the "master/group" telno key instead of by group id.
		if (moTrans.getGroupId() == 0) { /* NO "케페인없음" */
			System.out.println("거래마스터 없음. " + tphnNo.getNoMaster() + ","
					+ tphnNo.getNoGroup() + " <- " + req.getTelnoSnd());
			moTrans.setErrNew("09"); // 캠페인없
			flow = FlowDefinitionRegistry.getRegistry().find(
					tphnNo.getNoMaster() + "/" +tphnNo.getNoGroup());

		} else {
			flow = FlowDefinitionRegistry.getRegistry().find(
					moTrans.getGroupId());
		}

		// =====  flow의 분기 정의 lookup - SMS 인자처리
		if (flow == null || flow.getGroupId() == 0) {
			// NO   절차없음
		} else if (bAsSMS) {
			// SERACH 리버스 분기
			step = flow.findInbound(moTrans, "SMS", tphnNo.getNoMaster().trim(),
					moTrans.getTelnoGroup(), "", FlowDefinition.charAsSMS);
		} else { //실제 사용자가 선택한 메시지 ==> 실제 패턴매칭에 활용...
			// CR and LF become spaces so multi-line reply text is matched as one line.
			String rescnt = req.getMsgCtnt().trim();
			rescnt = rescnt.replace('\r', ' ');
			rescnt = rescnt.replace('\n', ' ');
			// SEARCH & log miss
			step = flow.findInboundByPattern(moTrans, "SMS", tphnNo.getNoMaster()
					.trim(), tphnNo.getNoGroup().trim(), tphnNo.getNoStep()
					.trim(), rescnt);
		}

		// Error "07" is set only when the transaction has a group but no usable flow was found.
		if (flow == null || flow.getGroupId() == 0) {
			if (moTrans.getGroupId() == 0) { /* NO "케페인없음" -> 캠페인 없음 응답 */
				;
			} else {
				System.out.println("절차정의가 없음. " + moTrans.getGroupId());
				moTrans.setErrNew("07"); // 그룹절차마스터없음...
			}
		}

		if (step != null) {
			System.out.println("MATCH " + step);
		}

		header.setTrnCd(moTrans.getTrnCd());

		int smsOut = 0, webOut = 0, emlOut = 0, tlmOut = 0; //외부거래, emg, kae, zlo, kbb out
		// The test below groups as (neither ZLO nor KBB) || no flow || flow group 0, so the else
		// branch runs only for those two groups with a defined flow.
		int zloOut = 0, kbbOut = 0, kaeOut = 0;
		// ZLO/KBB 그룹이면서 절차가 정의된 경우에만 바로 응답 처리, 나머지는 일반 처리
		if (!tphnNo.getNoGroup().equals(groupTelnoZLO) && !tphnNo.getNoGroup().equals(groupTelnoKBB)
				|| flow == null || flow.getGroupId() == 0) {
			// Once a grouped transaction has reached maxSendCount sends (10 here), error "05" is
			// set and step and template ids are zeroed.
			if (moTrans.getGroupId() > 0
					&& moTrans.getSendCount() >= maxSendCount) { // 외부송신건 카운트 > maxdefault
				moTrans.setErrNew("05"); // 송신건수오버
				System.out.println("발송건수 초과 . " + tphnNo.getNoMaster() + ","
						+ tphnNo.getNoGroup() + "," + tphnNo.getNoStep() + ","
						+ req.getMsgCtnt() + " <- " + req.getTelnoSnd() + " "
						+ moTrans.getSendCount() + " 건");

				req.setStepId("0");
				req.setStepIdPrev("0");
				req.setTemplateId("0");
			} else if (moTrans.getGroupId() > 0 && step != null) { // 실제 룰에매핑된 절차, 캠페인해당
				req.setIoDstCd("I");
				req.setSeqBatch("" + moTrans.getGroupId()); // 송신생성정보 : 그룹코드 = 트랜잭션그룹
				req.setGuidTrace(moTrans.getOrgRcptIdfr());

				// Only next steps with IO code "O" produce outbound messages; others are printed
				// and passed over.
				ArrayList<FlowStep> nsteps = flow.nextsOf(step);
				if (nsteps.size() == 0) {
					System.out.println("후처리절차가  없음. " + tphnNo.getNoMaster()
							+ "," + tphnNo.getNoGroup() + " <- "
							+ req.getTelnoSnd());
				}

				Iterator<FlowStep> itr = nsteps.iterator();
				while (itr.hasNext()) {
					FlowStep nstep = itr.next();
					System.out.println("Next Step:" + nstep);

					if (nstep.getIoDstCd().equals("O")) { // not *MO, these steps are out steps
						// OUTBOUND PROCESS....
						String seqLocalNew = "0";
						// Each outbound step writes its own step, previous step and template ids,
						// then header and request are serialized into rbuf with the request
						// starting at the header's size.
						header.setSeqLocal(seqLocalNew);
						req.setSeqLocal(seqLocalNew);
						req.setStepId("" + nstep.getStepId());
						req.setStepIdPrev("" + step.getStepId());
						req.setTemplateId("" + nstep.getOutputTemplateId());
						header.toMessage(rbuf, 0);
						req.toMessage(rbuf, header.getSize());

						int r = 0;
						// The channel code picks which counter is incremented; a code other than
						// SMS, WEB, EML or TLM is counted nowhere.
						if (nstep.getIoChannel().equals("SMS")) {
							System.out.println(" TO SMS BY " + nstep);
							r = 1;
							if (r < 0) {
								System.out.println("SMS FILEQUEUE WRITE System.out.println(" + r + ")");
								System.exit(-1);
							} else {
								smsOut++;
							}
						} else if (nstep.getIoChannel().equals("WEB")) {
							r = 1;
							if (r < 0) {
								System.out.println("WEB FILEQUEUE WRITE System.out.println(" + r + ")");
								System.exit(-1);
							} else {
								webOut++;
							}
						} else if (nstep.getIoChannel().equals("EML")) {
							r = 1;
							if (r < 0) {
								System.out.println("EML FILEQUEUE WRITE System.out.println(" + r + ")");
								System.exit(-1);
							} else {
								emlOut++;
							}
						} else if (nstep.getIoChannel().equals("TLM")) {
							r = 1;
							if (r < 0) {
								System.out.println("TM FILEQUEUE WRITE System.out.println(" + r + ")");
								System.exit(-1);
							} else {
								tlmOut++;
							}
						}
					}
				}  //while out processing

				// A reply step ("응답") on a transaction with no earlier inbound step re-serializes
				// the header with a fixed sender and counts one reply.
				if (step != null && step.getFlowDstCd().equals("응답")
						&& moTrans.getStepIdLastInbound() == 0) { // 응답인경우
					String seqLocalNew = "";

					header.setSeqLocal(seqLocalNew);
					req.setSeqLocal(seqLocalNew);
					header.setSndr("1588KAE");
					header.toMessage(rbuf, 0);
					int r = 0;

					if (r < 0) {
						System.out.println("KAE FILEQUEUE WRITE System.out.println(" + r	+ ")");
						System.exit(-1);
					} else {
						kaeOut++;
					}
				}

				// Restores the values saved before the outbound loop so the request again
				// describes the inbound message.
				header.setSeqLocal(seqLocalCurrent);
				header.setSndr(sndrCurrent);
				req.setSeqLocal(seqLocalCurrent);

				req.setStepId("" + step.getStepId());
				req.setStepIdPrev("" + flow.previousOf(step).getStepId());
				req.setTemplateId("" + step.getOutputTemplateId());
			} else { // NG response
				System.out.println("절차판별안됨. " + tphnNo.getNoMaster() + ","
						+ tphnNo.getNoGroup() + "," + tphnNo.getNoStep()
						+ "," + req.getMsgCtnt() + " <- "
						+ req.getTelnoSnd()); // 그룹그절차없음

				req.setStepId("0");
				req.setStepIdPrev("0");
				req.setTemplateId("0");
			}
		} else { // ZLO/KBB 캠페인일때만
			// The transaction is rebuilt from the flow and request: group from the flow, receipt
			// id from the request sequence, certification flag "N".
			moTrans.setGroupId(flow.getGroupId());
			moTrans.setOrgRcptIdfr(req.getSeqLocal());
			moTrans.setPhnNo(req.getTelnoRply());
			moTrans.setCustUniqNo("");
			moTrans.setCertDst("");
			moTrans.setCertYn("N");

			req.setIoDstCd("I");
			req.setSeqBatch("" + moTrans.getGroupId()); // 송신생성정보 : 그룹코드 = 트랜잭션그룹
			req.setGuidTrace(moTrans.getOrgRcptIdfr());

			ArrayList<FlowStep> nsteps = flow.nextsOf(step);
			if (nsteps.size() == 0) {
				System.out.println("후처리절차가  없음. " + tphnNo.getNoMaster() + ","
						+ tphnNo.getNoGroup() + " <- " + req.getTelnoSnd());
			}

			Iterator<FlowStep> itr = nsteps.iterator();
			while (itr.hasNext()) {
				FlowStep nstep = itr.next();
				System.out.println("Next Step:" + nstep);

				if (nstep.getIoDstCd().equals("O")) { // not *MO, these steps are out steps
					// 실질적인 outgoing 메시지 생성
					// OUTBOUND PROCESS....
					String seqLocalNew = ""
							+ SMSSequence.nextSequence();
					// Unlike the general branch, which uses "0", each outbound step here gets a
					// new sequence number.
					header.setSeqLocal(seqLocalNew);
					req.setSeqLocal(seqLocalNew);
					req.setStepId("" + nstep.getStepId());
					req.setStepIdPrev("" + step.getStepId());
					req.setTemplateId("" + nstep.getOutputTemplateId());
					header.toMessage(rbuf, 0);
					req.toMessage(rbuf, header.getSize());

					// Only the ZLO and KBB group numbers update a counter; any other group leaves
					// r at -2 and counts nothing.
					int r = -2; // -2- ignored
					if (tphnNo.getNoGroup().equals(groupTelnoZLO)) {
						r = 1;
						if (r < 0) {
							System.out.println("ZLO FILEQUEUE WRITE System.out.println(" + r + ")");
							System.exit(-1);
						} else {
							zloOut++;
						}
					} else if (tphnNo.getNoGroup().equals(groupTelnoKBB)) {
						r = 1;
						if (r < 0) {
							System.out.println("KBB FILEQUEUE WRITE System.out.println(" + r + ")");
							System.exit(-1);
						} else {
							kbbOut++;
						}
					}/* ELSE IGNORED*/
				}
			}  //while out processing

			header.setSeqLocal(seqLocalCurrent);
			req.setSeqLocal(seqLocalCurrent);

			// A missing step gives zero for step, previous step and template ids.
			req.setStepId("" + (step == null ? 0 : step.getStepId()));
			req.setStepIdPrev("" + (step == null ? 0 : flow.previousOf(step).getStepId()));
			req.setTemplateId("" + (step == null ? 0 : step.getOutputTemplateId()));
		} // ELSE PROCESS..
	}// MAIN

	/**
	 * Daemon loop: each pass reloads definitions and sleeps 20 000 ms; an interrupt is printed and
	 * the loop continues, so the thread stops only when the JVM exits.
	 */
	@Override
	public void run() {
		while (true) {
			refresh();

			try {
				refresh();
				sleep(20000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
