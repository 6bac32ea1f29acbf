package com.rentavo.m1vela.m1;

import static org.junit.Assert.*;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.ftl.Vela;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 프로세스 호스트와 그 작업들을 home/ 의 설정과 템플릿으로: VelaXCenter 는 별도 JVM, 작업들은 VelaXCenter 처럼
// TaskManager.doTaskMgr("XCENTER") 로 띄워 XCENTER/feed.ftl 이 준 일을 처리하게 한다
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XCenterTest {

	static final String HOME = new File("home").getAbsolutePath();
	static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	static boolean started = false;

	@BeforeClass
	public static void clearQueues() throws IOException {
		for (String d : new String[] { "fileq", "ipc" }) {
			File[] qs = new File(HOME, d).listFiles(f -> f.getName().startsWith("XC_"));
			for (File q : qs == null ? new File[0] : qs)
				try (Stream<Path> s = Files.walk(q.toPath())) {
					s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
		}
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				logs.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopTasks() {
		TaskManager.stopTasks(".*");
	}

	/** VelaXCenter 처럼 XCENTER 의 작업들을 띄우고 feed.ftl 로 일을 준다 (한 번) */
	static synchronized void tasks() {
		if (started)
			return;
		started = true;
		helloName(); // 샘플 DB 를 먼저 만든다 (INIT 스크립트가 동시에 돌지 않게)
		TaskManager.doTaskMgr("XCENTER", false);
		assertEquals(0, new Vela().runScript("XCENTER/feed.ftl", new HashMap<String, Object>(), new StringWriter()));
	}

	static void waitFor(String what, BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, c.getAsBoolean());
	}

	/** 파일큐의 레코드를 모두 읽어(커밋) 문자열로 */
	static List<String> drain(String q, int n) throws InterruptedException {
		IPCFileQueue fq = new IPCFileQueue(q);
		waitFor(q, () -> fq.getCount() >= n);
		List<String> l = new ArrayList<String>();
		byte[] buf = new byte[4096];
		long t = fq.read(buf, 0, buf.length);
		for (int i = 0; i < n; i++) {
			if (i > 0)
				fq.readNext(t, buf, 0, buf.length);
			l.add(new String(buf, 0, fq.readBytes(t), StandardCharsets.UTF_8));
		}
		fq.readCommit(t);
		return l;
	}

	static String helloName() {
		try (Connection c = DriverManager.getConnection(ClassProperties.global.getProperty(
				"com.rentavo.m1.db.SMSConnectionFactory.url"), "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select name from xc_code where code = 'HELLO'")) {
			rs.next();
			return rs.getString(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void setActive(String yn) throws Exception {
		try (Connection c = DriverManager.getConnection(ClassProperties.global.getProperty(
				"com.rentavo.m1.db.SMSConnectionFactory.url"), "sa", "")) {
			c.createStatement().executeUpdate("update xc_active set active = '" + yn + "' where task = 'TSK_HELLO'");
		}
	}

	@Test
	public void j1VelaXCenterHostsTasksMonitorDbCacheWebAndStops() throws Exception {
		File cache = new File(HOME, "dbcache/dbcache.properties");
		byte[] saved = Files.readAllBytes(cache.toPath());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File log = File.createTempFile("xcenter", ".log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.rentavo.m1vela.m1.VelaXCenter", "XCENTER", "" + port)
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			waitFor("dbcache", () -> new String(read(cache)).contains("xc.HELLO.NAME=hello ("));
			HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello.txt").openConnection();
			assertEquals(200, h.getResponseCode());
		} finally {
			p.destroy();
			p.waitFor();
			Files.write(cache.toPath(), saved);
		}
		String o = new String(read(log), StandardCharsets.UTF_8);
		log.delete();
		for (String t : new String[] { "TSK_HELLO", "FQT_IN", "FQX_BATCH", "QDM_ROUTE", "AGT_SEND" }) {
			assertTrue(o, o.contains("task started " + t + " "));
			assertTrue(o, o.contains("[" + t + "] task stopped."));
		}
		assertTrue(o, o.contains("TaskManager - tasks: 5\n"));
		assertTrue(o, o.contains("root - monitor:\n"));
		assertTrue(o, o.contains("TSK_HELLO: hello (") && o.contains(" #2\n"));
		assertTrue(o, o.contains("UPDATE CACHE xc.hash="));
		assertTrue(o, o.contains("SHUTDOWN BY SYSTEM SIGNAL"));
	}

	static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	@Test
	public void j2VelaTaskRunsWhileQueryActivateUpdates() throws Exception {
		tasks();
		waitFor("TSK_HELLO runs", () -> helloName().matches("hello \\(\\d{14}\\) #\\d+"));
		setActive("N");
		Thread.sleep(1500);
		String idle = helloName();
		Thread.sleep(2000);
		assertEquals(idle, helloName());
		setActive("Y");
		waitFor("TSK_HELLO runs again", () -> !helloName().equals(idle));
	}

	@Test
	public void j3FileQTaskCopiesAndRollsBackNegativeReturn() throws Exception {
		tasks();
		assertEquals("[one, retry-two]", drain("XC_COPY1", 2).toString());
		assertEquals("[one, retry-two]", drain("XC_COPY2", 2).toString());
		assertTrue(logs.contains("[FQT_IN] 스트립트 리턴 오류.-1"));
		assertEquals("[3:a|b|c, 1:d]", drain("XC_BATCH_OUT", 2).toString());
	}

	@Test
	public void j4QDMTaskRoutesBySelectedTarget() throws Exception {
		tasks();
		assertEquals("[A-1, A-2]", drain("XC_ROUTE_A", 2).toString());
		assertEquals("[B-1]", drain("XC_ROUTE_B", 1).toString());
	}

	@Test
	public void j5AgentWritesAckRecords() throws Exception {
		tasks();
		List<String> acks = drain("XC_ACK", 2);
		MSG_FWXHEADER h = new MSG_FWXHEADER();
		for (int i = 0; i < 2; i++) {
			byte[] b = acks.get(i).getBytes(StandardCharsets.UTF_8);
			assertEquals(220, b.length);
			h.fromMessage(b, 0);
			assertEquals("M000" + (i + 1) + " F_ACK 00120", h.getSeqLocal() + " " + h.getFTrnCd() + " " + h.getCtntLen());
			// MSG_FWXRESULT: seqLocal 20, 결과구분 2, 통신사결과(ackResult) 10, ..., 작업명 90(20), 큐 110(10)
			assertEquals("M000" + (i + 1) + "|01|" + (i * 2) + "|AGT_SEND|XC_SEND", new String(b, 100, 20).trim() + "|"
					+ new String(b, 120, 2) + "|" + new String(b, 122, 10).trim() + "|" + new String(b, 190, 20).trim()
					+ "|" + new String(b, 210, 10).trim());
		}
	}

	@Test
	public void j6PropertiesRedefinerComputesSettings() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.rentavo.m1vela.m1.PropertiesRedefiner").redirectErrorStream(true)
				.start();
		String o = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertTrue(o, o.startsWith(HOME + "/config/m1.properties: com.rentavo.m1vela.m1.VelaTask[TSK_HELLO].sessions"
				+ "=greeting:hello (") && o.trim().endsWith(")"));
		assertTrue(ClassProperties.global.getProperty("com.rentavo.m1vela.m1.VelaTask[TSK_HELLO].sessions")
				.startsWith("greeting:hello ("));
	}

	@Test
	public void j7FinishedTaskEndsAndFailedSessionIsReported() throws Exception {
		String v = "com.rentavo.m1vela.m1.VelaTask";
		ClassProperties.global.setProperty("com.rentavo.m1.frwx.process.TaskManager[T8].tasks",
				"TSK_BYE:" + v + ",TSK_NOGREET:" + v);
		ClassProperties.global.setProperty(v + "[TSK_BYE].velaTask", "TSK_HELLO");
		ClassProperties.global.setProperty(v + "[TSK_BYE].sessions", "greeting:bye");
		ClassProperties.global.setProperty(v + "[TSK_NOGREET].velaTask", "TSK_HELLO");
		TaskManager.doTaskMgr("T8");
		// dotask 가 -300 을 돌려주면 작업이 끝나고 close() 된다
		waitFor("TSK_BYE finished", () -> logs.contains("[TSK_BYE] task ended. processed=0"));
		assertTrue(logs.contains("[TSK_BYE] task finished."));
		// 세션 초기화 실패는 오류로 남고, 작업은 멈출 때까지 돈다
		waitFor("TSK_NOGREET session", () -> logs.contains(
				"[TSK_NOGREET] 세션초기화  처리오류:sessions 설정에 greeting 이 없습니다 r=false"));
		TaskManager.stopTasks("TSK_NOGREET");
		assertTrue(logs.contains("[TSK_NOGREET] task stopped. processed=0"));
	}
}
