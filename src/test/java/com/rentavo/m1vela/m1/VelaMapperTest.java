package com.rentavo.m1vela.m1;

import com.rentavo.m1vela.ftl.VelaTest;
import static org.junit.Assert.*;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.mmapper.CBZEAIBaseMapper;
import com.rentavo.m1.frwx.xconn.target.IPCMultiSource;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.ipc.IPCWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

// home/config/m1.properties 의 라우터 작업 XCN_MAP, XCN_OLD 와 XMLMsgMap 을 home/ 의 템플릿과 샘플 스크립트로 돌린다
public class VelaMapperTest {

	static final String HOME = new File("home").getAbsolutePath();

	@Before
	public void clearQueues() {
		for (String q : new String[] { "ipc/XCN_IN", "ipc/XCN_IN2", "ipc/VSM01", "ipc/AGS01", "fileq/VLM01", "fileq/XCN_LOG" }) {
			File[] fs = new File(HOME, q).listFiles();
			for (File f : (fs == null) ? new File[0] : fs)
				f.delete();
		}
	}

	static String run(String script, String... opts) {
		return VelaTest.script("sample/" + script + ".ftl", opts);
	}

	static CBZEAIBaseMapper.Router router(String tag, int records) {
		CBZEAIBaseMapper.Router r = new CBZEAIBaseMapper.Router(tag);
		r.init();
		for (int i = 0; i < records; i++)
			assertEquals(1, r.doTask());
		assertEquals(0, r.doTask());
		return r;
	}

	static final String SHORT = "홍길동님 카드(6122018) UMS816 승인 안내\n", LONG = "홍길동 외 가족카드 사용자님 카드(6122018) ";

	@Test
	public void mapperRoutesTelegramsToTheTargetsTheScriptSelects() {
		run("xcn-send");
		router("XCN_MAP", 5).close();
		// SMS → VSM01, LMS → VLM01, T:VLM01 지정, A:VSM01 만 받음(LMS 라도), 미등록 발신번호 → XR 로 로그 사본만
		String head = " err=   contract=%s dst=%s snd=0215880000 size=%s ";
		assertEquals("VSM01: XCN00000000000000001" + String.format(head, "VSM01", "S", 430) + SHORT
				+ "VSM01: XCN00000000000000004" + String.format(head, "VSM01", "S", 430) + LONG + "UMS816 승인 안내\n"
				+ "VLM01: XCN00000000000000002" + String.format(head, "VLM01", "L", 430) + LONG + "UMS900 승인 안내\n"
				+ "VLM01: XCN00000000000000003" + String.format(head, "VLM01", "L", 430) + SHORT
				+ "XCN_LOG: XCN00000000000000001" + String.format(head, "VSM01", "S", 1612) + SHORT
				+ "XCN_LOG: XCN00000000000000002" + String.format(head, "VLM01", "L", 1612) + LONG + "UMS900 승인 안내\n"
				+ "XCN_LOG: XCN00000000000000003" + String.format(head, "VLM01", "L", 1612) + SHORT
				+ "XCN_LOG: XCN00000000000000004" + String.format(head, "VSM01", "S", 1612) + LONG + "UMS816 승인 안내\n"
				+ "XCN_LOG: XCN00000000000000005 err=XR contract= dst=S snd=0299990000 size=1612 " + SHORT,
				run("xcn-show").replaceAll("\n+", "\n").trim() + "\n");

		// VelaMapper.main: 샘플 EAI 전문
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			VelaMapper.main(new String[] { "MAP" });
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString(), buf.toString().endsWith("init=true mapping=true\n"));
	}

	@Test
	public void oldTargetWritesAgentRecordsAndLogTargetCopies() {
		run("xcn-send", "-q=XCN_IN2", "-count=2");
		router("XCN_OLD", 2).close();
		// m1agent: 매핑 730 + 원문 본문 1182, 계약 3번째 자리는 메시지 종류(S/L)
		String out = run("xcn-show");
		assertTrue(out, out.contains("AGS01: XCN00000000000000001 err=   contract=AGS01 dst=S snd=0215880000 size=1912 " + SHORT));
		assertTrue(out, out.contains("AGS01: XCN00000000000000002 err=   contract=AGL01 dst=L snd=0215880000 size=1912 " + LONG));
		assertTrue(out, out.contains("XCN_LOG: XCN00000000000000002 err=   contract=AGL01 dst=L snd=0215880000 size=1612 " + LONG));
	}

	@Test
	public void recallSendsTheSmsOfVsm01AgainToVlm01() throws InterruptedException {
		run("xcn-send");
		router("XCN_MAP", 5).close();
		// 회수 작업은 XCN#2 에서처럼 제 스레드에서 (VelaTarget 의 스레드별 타겟 문맥 없이): 1번은 VLM01 로, 4번(LM)은 거절되어 남는다
		int[] rs = new int[2];
		Thread t = new Thread(() -> {
			CBZEAIBaseMapper.Router r = new CBZEAIBaseMapper.Router("XCN_RECALL");
			r.init();
			rs[0] = r.doTask();
			rs[1] = r.doTask();
			r.close();
		});
		t.start();
		t.join();
		assertArrayEquals(new int[] { 1, -302 }, rs);
		String out = run("xcn-show");
		assertTrue(out, out.contains("VSM01: XCN00000000000000004 err=   contract=VSM01"));
		assertFalse(out, out.contains("VSM01: XCN00000000000000001"));
		assertTrue(out, out.contains("VLM01: XCN00000000000000001 err=   contract=VLS01 dst=S snd=0215880000 size=430 [재발송] " + SHORT));
	}

	@Test
	public void xmlRulesMakeSmsTexts() {
		assertEquals("loadDefinition=true fieldNames=TRCD,NAME,AMOUNT,PHONE,SHOP\n"
				+ "bytes: mapped=true errCode=0 desc=승인 Svc_s=CARD01 callback=15880000 rcvphone=01012345678 msg=[KB]홍길동님 12,000원 STARBUCKS GANGNAM 승인\n"
				+ "hash: mapped=true errCode=0 desc=취소 Svc_s=CARD02 callback=15880000 rcvphone=01099998888 msg=[KB]김철수님 5,000원 취소\n"
				+ "parse=0100,이영희,TEST SHOP → mapped=false errCode=9 desc=시험 전문 거름 Svc_s= callback= rcvphone= msg=\n"
				+ "no rule: mapped=false errCode=-1 desc= Svc_s= callback= rcvphone= msg=\n"
				+ "ftl.obj: errCode=0 mapCount=1 msg=[KB]홍길동님 12,000원 STARBUCKS GANGNAM 승인\n", run("msgmap"));
	}

	@Test
	public void scriptErrorWithRetryOnErrorLeavesTheTelegramInTheSource() {
		// 카드번호가 짧은 전문: domap 의 substring 오류, retryOnError 로 errCode -10
		byte[] tel = new byte[1282];
		Arrays.fill(tel, (byte) ' ');
		System.arraycopy("XCN00000000000000009".getBytes(), 0, tel, 0, 20);
		System.arraycopy("1234".getBytes(), 0, tel, 1164, 4);
		VelaMapper mapper = new VelaMapper();
		assertTrue(mapper.initialize("MAP"));
		XMessage x = new XMessage();
		x.src = tel;
		x.srcLength = tel.length;
		assertFalse(mapper.mapMessage(x));
		assertEquals(-10, x.errCode);

		IPCWriter w = new IPCWriter("XCN_IN");
		assertEquals(tel.length, w.write(tel, 0, tel.length, 1000));
		CBZEAIBaseMapper.Router r = new CBZEAIBaseMapper.Router("XCN_MAP");
		r.init();
		assertEquals(-302, r.doTask());
		assertNull(IPCMultiSource.choosedSourceBackoffStart.get());
		assertEquals(-302, r.doTask());
		assertNotNull(IPCMultiSource.choosedSourceBackoffStart.get());
		r.close();
		assertEquals(1, new IPCReader("XCN_IN").getCount());
	}
}
