package com.syrinex.mo.task;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.Vela;
import com.syrinex.eai.message.MSG_KBF75194R0;
import com.syrinex.mo.message.MSG_FWXREQUESTMO;
import com.syrinex.mo.task.flow.FlowDefinitionRegistry;

// "1588" MO 절차. mo/mo-send.ftl 이 샘플 캠페인(home/sql/mo1588.sql)의 MO 8건을 MO_1588 에 넣고,
// TaskManager 가 m1.properties 의 작업(MO1588, MO1588OLD)을 돌린다. 결과는 출력 큐와 INSTC.TSCXVSU65 (procedure) 에서 본다
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoFlowTaskTest {
	static final String[] QUEUES = { "MO_1588", "MO_SMS", "MO_WEB", "MO_EML", "MO_TLM", "MO_ZLO", "MO_KBB", "MO_KAE", "MO_KBF" };
	static File mmsDir;

	@BeforeClass
	public static void runNewTask() throws Exception {
		for (String q : QUEUES)
			while (take(q) != null)
				;
		mmsDir = Files.createTempDirectory("mms").toFile();
		for (Class<?> c : new Class<?>[] { Vela1588FlowTask.class, Vela1588FlowTaskOld.class })
			ClassProperties.global.setProperty(c.getName() + ".mmsPath4Web", mmsDir.getPath());
		runTask("MO1588", "MOF1588", "15881688");
	}

	// MO 8건을 넣고 작업을 돌려 procedure 가 8건을 남길 때까지 기다린다
	static void runTask(String process, String task, String bizNo) throws Exception {
		StringWriter out = new StringWriter();
		assertEquals(0, new Vela().runScript("mo/mo-send.ftl", new HashMap<String, Object>(), out));
		assertTrue(out.toString(), out.toString().contains("count=8"));
		assertEquals(0, statuses(bizNo).size()); // 스키마는 작업 전에 (INIT)
		TaskManager.doTaskMgr(process);
		for (int i = 0; i < 300 && statuses(bizNo).size() < 8; i++)
			Thread.sleep(100);
		TaskManager.stopTasks(task);
		assertEquals(0, new IPCFileQueue("MO_1588").getCount());
	}

	// 업무번호별 procedure 호출: "발신 -> 수신 응답" = 처리상태
	static Map<String, String> statuses(String bizNo) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		try (Connection c = SMSConnectionFactory.getConnection();
				ResultSet rs = c.createStatement().executeQuery("select trim(substr(MO전문, 137, 16)) || ' -> ' || "
						+ "trim(substr(MO전문, 121, 16)) || ' ' || trim(substr(MO전문, 269, 80)), 처리상태, 거래전문 "
						+ "from INSTC.TSCXVSU65 where 업무번호 = '" + bizNo + "' order by 처리순번")) {
			while (rs.next())
				m.put(rs.getString(1), rs.getString(2));
		}
		return m;
	}

	static byte[] take(String q) {
		IPCFileQueue fq = new IPCFileQueue(q);
		byte[] b = new byte[20480];
		long t = fq.read(b, 0, b.length);
		if (t <= 0)
			return null;
		int n = fq.readBytes(t);
		fq.readCommit(t);
		return Arrays.copyOf(b, n);
	}

	@Test
	public void j1MatchingReplyGoesOutByItsNextStep() throws Exception {
		assertEquals("01", statuses("15881688").get("01011110001 -> 158816880001 1"));
		byte[] sms = take("MO_SMS");
		MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO();
		req.fromMessage(sms, 100);
		assertEquals("0000000102/0000000002/0000000003/I", req.getTemplateId() + "/" + req.getStepIdPrev() + "/"
				+ req.getStepId() + "/" + req.getIoDstCd());
		assertEquals("01011110001", req.getTelnoRply());
		assertEquals("CXU0101001", MSG_FWXHEADER.getTrnCd(sms, 0));
		assertNull(take("MO_SMS"));
		// 첫 응답은 KAE 로도
		byte[] kae = take("MO_KAE");
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		hdr.fromMessage(kae, 0);
		assertEquals("1588KAE", hdr.getSndr());
		req.fromMessage(kae, 100);
		assertEquals(hdr.getSeqLocal(), req.getSeqLocal());
		assertEquals("0000000002", req.getStepId());
		assertNull(take("MO_KAE"));
	}

	@Test
	public void j2RejectedRepliesGetTheirStatusOnly() throws Exception {
		Map<String, String> m = statuses("15881688");
		assertEquals("02", m.get("01011110001 -> 158816880001 hello"));
		assertEquals("05", m.get("01011110005 -> 158816880001 1"));
		assertEquals("06", m.get("01011110002 -> 158816880001 1"));
		assertEquals("07", m.get("01011110007 -> 158816880002 1"));
		assertEquals("08", m.get("01011110008 -> 158816880003 1"));
		assertEquals("09", m.get("01011110001 -> 159900000001 1"));
		for (String q : new String[] { "MO_WEB", "MO_EML", "MO_TLM", "MO_ZLO", "MO_KBB" })
			assertEquals(q, 0, new IPCFileQueue(q).getCount());
	}

	@Test
	public void j3KbfReplyGivesKbfResultAndCopiesMmsFile() throws Exception {
		byte[] rec = take("MO_KBF");
		assertEquals(100 + 2209, rec.length);
		assertEquals("KBF75194R0", MSG_FWXHEADER.getTrnCd(rec, 0));
		MSG_KBF75194R0 kbf = new MSG_KBF75194R0();
		kbf.fromMessage(rec, 100);
		assertEquals("20240101000123/001/01011110009/MM/001", kbf.getIssueNo().trim() + "/" + kbf.getSendRankNo() + "/"
				+ kbf.getCphnNo().trim() + "/" + kbf.getMsgGbn() + "/" + kbf.getFileCount());
		File[] copied = mmsDir.listFiles();
		assertEquals(1, copied.length);
		assertTrue(copied[0].getName(), copied[0].getName().endsWith("_1.txt"));
		assertEquals(new String(Files.readAllBytes(new File("home/mms/receipt.txt").toPath())),
				new String(Files.readAllBytes(copied[0].toPath())));
	}

	@Test
	public void j4OldTaskHandlesTheSameRepliesAndRegistryDryRuns() throws Exception {
		runTask("MO1588OLD", "MOF1588OLD", "15990000");
		assertEquals(statuses("15881688"), statuses("15990000"));
		assertEquals(1, new IPCFileQueue("MO_SMS").getCount());
		assertEquals(2, mmsDir.listFiles().length);
		for (String q : QUEUES)
			while (take(q) != null)
				;
		PrintStream stdout = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			FlowDefinitionRegistry.main(new String[0]);
			// 내장 MO 에 맞는 캠페인 99 와 거래가 있으면 다음 절차로 보낼 요청 전문(2299 바이트)을 만든다
			try (Connection c = SMSConnectionFactory.getConnection()) {
				c.createStatement().execute("INSERT INTO INSTC.TSCXVSU21 VALUES ('001', 99, 'MO', '15889999', 1, 99, '01', 'SMS', '', '', 'Y', 'BIZ1');"
						+ "INSERT INTO INSTC.TSCXVSU61 VALUES ('001', 99, 'I', '094', TO_CHAR(SYSDATE + 1, 'YYYYMMDDHH24MISS'), '', '0', 0, 3, 'NO', '', '');"
						+ "INSERT INTO INSTC.TSCXVSU62 VALUES ('001', 991, '안내', 0, 99, '15889999', '094', '', 'SMS', 'O', 101, '안내', '', '', ''),"
						+ " ('001', 992, '응답', 991, 99, '15889999', '094', '', 'SMS', 'I', 0, '응답', '2334', '', ''),"
						+ " ('001', 993, '감사', 992, 99, '15889999', '094', '', 'SMS', 'O', 102, '안내', '', '', '');"
						+ "INSERT INTO INSTC.TSCXVSU64 VALUES ('001', 'T99', 0, 99, 'C099', '', 0, 0, 1, '15889999', '094', '01012345672', 'N', '', '', '')");
			}
			FlowDefinitionRegistry.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(b.toString(), b.toString().contains("거래마스터 없음. 15889999,094 <- 01012345672"));
		assertTrue(b.toString(), b.toString().contains(" TO SMS BY stepId 993"));
	}

	@Test
	public void j5ProcedureFailureRollsBackEveryQueue() throws Exception {
		String cls = Vela1588FlowTask.class.getName();
		ClassProperties.global.setProperty(TaskManager.class.getName() + "[MOFAIL].tasks", "MOFAIL:" + cls);
		ClassProperties.global.setProperty(cls + "[MOFAIL].procedure", "INSTC.NO_SUCH_PROC");
		StringWriter out = new StringWriter();
		assertEquals(0, new Vela().runScript("mo/mo-send.ftl", new HashMap<String, Object>(), out));
		int before = statuses("15881688").size();
		TaskManager.doTaskMgr("MOFAIL");
		Thread.sleep(1500);
		TaskManager.stopTasks("MOFAIL");
		// 첫 MO 는 SMS, KAE 를 썼다가 procedure 오류로 모두 되돌리고 MO 도 큐에 남긴다
		assertEquals(8, new IPCFileQueue("MO_1588").getCount());
		assertEquals(0, new IPCFileQueue("MO_SMS").getCount());
		assertEquals(0, new IPCFileQueue("MO_KAE").getCount());
		assertEquals(before, statuses("15881688").size());
		while (take("MO_1588") != null)
			;
	}

	@Test
	public void j6MonitorLogsAnEmptyReplyToo() throws Exception {
		// 응답이 빈 MO (H2 에서 NULL) 도 domonitor.MO1588.ftl 이 "" 로 찍는다: 예외면 VelaXCenter 의 모니터가 끝난다
		try (Connection c = SMSConnectionFactory.getConnection()) {
			c.createStatement().executeUpdate("insert into INSTC.TSCXVSU65 (업무번호, MO전문, 거래전문) select 'EMPTY', "
					+ "substr(MO전문, 1, 268), 거래전문 from INSTC.TSCXVSU65 where 업무번호 = '15881688' and rownum = 1");
		}
		RuntimeContext m1 = new RuntimeContext();
		m1.getMapSession().put("seen", 0);
		assertEquals(0, new Vela().runScript("MO1588/domonitor.MO1588.ftl", m1, new HashMap<String, Object>(), new StringWriter()));
	}
}
