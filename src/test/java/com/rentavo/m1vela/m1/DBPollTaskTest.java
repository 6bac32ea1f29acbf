package com.rentavo.m1vela.m1;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.util.ClassProperties;

// DB 폴링 작업을 TaskManager 가 띄우는 대로, home/ 의 설정과 템플릿, vela.sql 의 표로 돌린다
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DBPollTaskTest {
	static final String PKG = "com.rentavo.m1vela.m1.";
	List<String> started = new ArrayList<String>();

	@BeforeClass
	public static void emptyQueues() throws Exception {
		for (String d : new String[] { "ipc/POLL_Q", "ipc/POLL_WAIT_Q", "ipc/POLL_ERR_Q", "fileq/FQ_CAMP2", "fileq/FQ_T_FULL", "fileq/FQ_T_REFUSE" }) {
			File f = new File(System.getenv("M1_HOME"), d);
			if (f.exists())
				try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
		}
	}

	@After
	public void stop() {
		for (String tag : started)
			TaskManager.stopTasks(tag);
	}

	// 작업 하나를 프로세스 태그 P_<tag> 의 TaskManager 로 띄운다. props: 키, 값, ...
	void start(String tag, String cls, String... props) {
		for (int i = 0; i < props.length; i += 2)
			ClassProperties.global.setProperty(PKG + cls + "[" + tag + "]." + props[i], props[i + 1]);
		ClassProperties.global.setProperty("com.rentavo.m1.frwx.process.TaskManager[P_" + tag + "].tasks", tag + ":" + PKG + cls);
		started.add(tag);
		TaskManager.doTaskMgr("P_" + tag);
	}

	static String query(String sql) throws Exception {
		try (Connection c = SMSConnectionFactory.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "," : sb.length() > 0 ? "|" : "").append(rs.getString(i));
			return sb.toString();
		}
	}

	static void update(String sql) throws Exception {
		try (Connection c = SMSConnectionFactory.getConnection()) {
			c.createStatement().executeUpdate(sql);
		}
	}

	static void waitFor(String sql, String expected) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!query(sql).equals(expected) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(sql, expected, query(sql));
	}

	// 채널의 레코드를 모두 읽는다 (읽는 쪽이 살아 있다고 표시된다)
	static List<String> drain(String q) {
		IPCReader r = new IPCReader(q);
		r.open(0);
		List<String> l = new ArrayList<String>();
		int n = r.readMark(100, 0);
		byte[] buf = new byte[200];
		for (int i = 0; i < n; i++)
			l.add(new String(buf, 0, r.readMarked(i, buf, 0, buf.length)).trim());
		r.readCommit(n);
		r.close();
		return l;
	}

	static String rec(int id, String phone, String msg) {
		return String.format("%020d%-12s%s", id, phone, msg);
	}

	@Test
	public void j1DBPollRowsToChannelUntilCountDoMax() throws Exception {
		drain("POLL_Q");
		start("DBPOLL", "VelaDBPoll");
		// countFetch 2, countDoMax 4: 두 번 돌고 sqlFinish 후 끝, 5번째 행은 남는다
		waitFor("SELECT st, processed FROM poll_job WHERE task = 'DBPOLL'", "F,4");
		assertEquals(List.of(rec(101, "01000000101", "poll 1"), rec(102, "01000000102", "poll 2"),
				rec(103, "01000000103", "poll 3"), rec(104, "01000000104", "poll 4")), drain("POLL_Q"));
		assertEquals("101,01000000101|102,01000000102|103,01000000103|104,01000000104",
				query("SELECT msg_id, phone FROM poll_log WHERE task = 'DBPOLL' ORDER BY msg_id"));
		assertEquals("2,2,2,2,0", query("SELECT LISTAGG(st, ',') WITHIN GROUP (ORDER BY msg_id) FROM poll_msg WHERE task = 'DBPOLL'"));
	}

	@Test
	public void j2DBPollExByCalls() throws Exception {
		drain("POLL_Q");
		start("DBPOLLEX", "VelaDBPollEx");
		waitFor("SELECT processed FROM poll_job WHERE task = 'DBPOLLEX'", "3");
		assertEquals(List.of(rec(201, "01000000201", "call 1"), rec(202, "01000000202", "call 2"),
				rec(203, "01000000203", "call 3")), drain("POLL_Q"));
	}

	@Test
	public void j3DBPollNewPlainPathWithM1Sequence() throws Exception {
		drain("POLL_Q");
		start("DBPOLLNEW", "VelaDBPollNew");
		waitFor("SELECT processed FROM poll_job WHERE task = 'DBPOLLNEW'", "3");
		assertEquals(3, drain("POLL_Q").size());
		assertEquals("3", query("SELECT COUNT(*) FROM poll_log WHERE task = 'DBPOLLNEW'"));
	}

	@Test
	public void j3bDBPollNewM1SequenceWithNoDataOnSelect() throws Exception {
		update("INSERT INTO poll_msg (msg_id, task, phone, msg) VALUES (941, 'T_SEQ', '01000000941', 'seq')");
		update("INSERT INTO poll_job (task) VALUES ('T_SEQ')");
		drain("POLL_SEQ_Q");
		start("T_SEQ", "VelaDBPollNew", "velaTask", "DBPOLLNEW", "queue", "POLL_SEQ_Q", "noDataOnSelect", "true", "waitOnNoData", "100");
		waitFor("SELECT st FROM poll_msg WHERE msg_id = 941", "2");
		assertEquals(List.of(rec(941, "01000000941", "seq")), drain("POLL_SEQ_Q"));
	}

	@Test
	public void j4DB2QToFileQueueThenScheduleSendsAtItsRate() throws Exception {
		start("DB2Q", "VelaDB2QTask");
		waitFor("SELECT processed FROM poll_job WHERE task = 'DB2Q'", "4");
		assertEquals(4, new IPCFileQueue("FQ_CAMP2").getCount());

		// CAMP1 은 VelaDBPoll(SCHDB), CAMP2 는 F:SCHFQ -> VelaFileQPoll 이 FQ_CAMP2 를 1초에 2건씩
		drain("POLL_Q");
		update("UPDATE poll_schedule SET 발송시각 = CURRENT_TIMESTAMP WHERE 그룹고유번호 = 'CAMP2'");
		long t0 = System.currentTimeMillis();
		start("SCH31", "VelaDBPoll31");
		List<String> got = new ArrayList<String>();
		long tFirst = 0, tLast = 0;
		while (got.size() < 7 && System.currentTimeMillis() - t0 < 20000) {
			for (String r : drain("POLL_Q")) {
				got.add(r);
				if (r.contains("F_REQ"))
					tLast = System.currentTimeMillis();
				if (r.contains("F_REQ") && tFirst == 0)
					tFirst = tLast;
			}
			Thread.sleep(10);
		}
		waitFor("SELECT 그룹고유번호, st, 처리건수 FROM poll_schedule WHERE dispatcher = 'SCH31' ORDER BY 1", "CAMP1,9,3|CAMP2,9,4");
		assertTrue("4건을 1초에 2건씩: " + (tLast - tFirst), tLast - tFirst >= 900);
		assertEquals(7, got.size());
		assertTrue(got.toString(), got.contains(rec(501, "01000000501", "campaign 1")));
		assertTrue(got.toString(), got.contains(String.format("%020d%-10s%-10s%-6s%49s%05d%-12s%s", 404, "DB2Q", "SMS", "F_REQ", "", 52, "01000000404", "fileq 4")));
		assertEquals(0, new IPCFileQueue("FQ_CAMP2").getCount());
		// sqlCheckRun 이 없는 세션은 멈추지 않고 돈다
		assertEquals(1, new VelaFileQPoll("SCHFQ", null).doCheckRun(null, "", 0));
	}

	@Test
	public void velaXCenterPollStartsWithoutDbErrors() throws Exception {
		// 새 M1_HOME (설정은 home/config) 의 VelaXCenter POLL: session 이 DB 를 먼저 열어, 작업들의 첫 연결이 INIT 을 겹쳐 돌리지 않는다
		java.nio.file.Path home = Files.createTempDirectory("poll");
		Files.createSymbolicLink(home.resolve("config"), new File("home/config").getAbsoluteFile().toPath());
		File log = home.resolve("log").toFile();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.rentavo.m1vela.m1.VelaXCenter", "POLL", "0").redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("M1_HOME", home.toString());
		Process p = pb.start();
		for (int i = 0; i < 200 && !new String(Files.readAllBytes(log.toPath())).contains("task started SCH31"); i++)
			Thread.sleep(100);
		Thread.sleep(2000);
		p.destroy();
		p.waitFor();
		String o = new String(Files.readAllBytes(log.toPath())) + (new File(home.toFile(), "fileq/ALERT").exists() ? "ALERT" : "");
		try (Stream<java.nio.file.Path> s = Files.walk(home)) {
			s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		assertTrue(o, o.contains("[DB2Q] task stopped. processed=4"));
		assertFalse(o, o.contains(" ERROR ") || o.endsWith("ALERT"));
	}

	@Test
	public void noReaderOnTheChannelWaits() throws Exception {
		update("INSERT INTO poll_msg (msg_id, task, phone, msg) VALUES (901, 'T_WAIT', '01000000901', 'wait')");
		update("INSERT INTO poll_job (task) VALUES ('T_WAIT')");
		start("T_WAIT", "VelaDBPoll", "velaTask", "DBPOLL", "queue", "POLL_WAIT_Q", "waitOnNoData", "100");
		Thread.sleep(500);
		assertEquals("0", query("SELECT st FROM poll_msg WHERE msg_id = 901"));
		assertEquals(List.of(), drain("POLL_WAIT_Q")); // 이제 읽는 쪽이 살아 있다
		waitFor("SELECT st FROM poll_msg WHERE msg_id = 901", "2");
		assertEquals(List.of(rec(901, "01000000901", "wait")), drain("POLL_WAIT_Q"));
	}

	@Test
	public void sqlErrorMidCycleWritesNothing() throws Exception {
		// 두 번째 행의 sqlPreAccept 가 키 중복: 큐 쓰기와 DB 가 함께 롤백된다
		update("INSERT INTO poll_msg (msg_id, task, phone, msg) VALUES (911, 'T_ERR', '01000000911', 'a'), (912, 'T_ERR', '01000000912', 'b')");
		update("INSERT INTO poll_job (task) VALUES ('T_ERR')");
		update("INSERT INTO poll_log (msg_id, task, phone) VALUES (912, 'OTHER', '')");
		drain("POLL_ERR_Q");
		start("T_ERR", "VelaDBPoll", "velaTask", "DBPOLL", "queue", "POLL_ERR_Q", "waitOnNoData", "100");
		Thread.sleep(1000);
		assertEquals(List.of(), drain("POLL_ERR_Q"));
		assertEquals("0,0", query("SELECT LISTAGG(st, ',') WITHIN GROUP (ORDER BY msg_id) FROM poll_msg WHERE task = 'T_ERR'"));
		assertEquals("0", query("SELECT processed FROM poll_job WHERE task = 'T_ERR'"));
		assertEquals("", query("SELECT msg_id FROM poll_log WHERE task = 'T_ERR'"));
	}

	@Test
	public void db2qSkipsAboveMaxRemains() throws Exception {
		IPCFileQueue fq = new IPCFileQueue("FQ_T_FULL");
		fq.write(0, new byte[] { 'x' }, 0, 1);
		fq.write(0, new byte[] { 'y' }, 0, 1);
		update("INSERT INTO poll_msg (msg_id, task, phone, msg) VALUES (921, 'T_FULL', '01000000921', 'full')");
		update("INSERT INTO poll_job (task) VALUES ('T_FULL')");
		start("T_FULL", "VelaDB2QTask", "velaTask", "DB2Q", "queue", "FQ_T_FULL", "maxRemains", "1", "waitOnNoData", "100");
		Thread.sleep(500);
		assertEquals("0", query("SELECT st FROM poll_msg WHERE msg_id = 921"));
		fq.readCommit(fq.read(new byte[1], 0, 1));
		waitFor("SELECT st FROM poll_msg WHERE msg_id = 921", "2");
		assertEquals(2, fq.getCount());
	}

	@Test
	public void db2qRowRefusedByDomapRollsBackThePoll() throws Exception {
		// domap 이 셋째 행을 거절(return -1)하면 표시한 다섯 행도 큐 쓰기도 되돌린다
		File dir = new File(System.getenv("M1_HOME"), "config/vela/T_REFUSE");
		dir.mkdirs();
		try {
			Files.write(new File(dir, "session.T_REFUSE.ftl").toPath(), "<#include \"/DB2Q/session.DB2Q.ftl\">".getBytes());
			Files.write(new File(dir, "domap.T_REFUSE.ftl").toPath(), ("<#if rs.msg == \"no\"><#assign x = m1.stack(\"return\", -1)>"
					+ "<#else><#include \"/DB2Q/domap.DB2Q.ftl\"></#if>").getBytes());
			update("INSERT INTO poll_msg (msg_id, task, phone, msg) VALUES (931, 'T_REFUSE', '01000000931', 'a'), "
					+ "(932, 'T_REFUSE', '01000000932', 'b'), (933, 'T_REFUSE', '01000000933', 'no'), "
					+ "(934, 'T_REFUSE', '01000000934', 'c'), (935, 'T_REFUSE', '01000000935', 'd')");
			start("T_REFUSE", "VelaDB2QTask", "queue", "FQ_T_REFUSE", "waitOnNoData", "100");
			Thread.sleep(1000);
		} finally {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
		assertEquals("0,0,0,0,0", query("SELECT LISTAGG(st, ',') WITHIN GROUP (ORDER BY msg_id) FROM poll_msg WHERE task = 'T_REFUSE'"));
		assertEquals(0, new IPCFileQueue("FQ_T_REFUSE").getCount());
	}
}
