package com.rentavo.m1vela.m1;

import static org.junit.Assert.*;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ftl.Vela;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// 큐 → DB 기록 태스크를 TaskManager 가 돌리는 대로: q2db/write.ftl 이 큐마다 REQ 둘, RSLT, ACK 둘을 먼저 쓰고
// TaskManager[Q2DB] (home/config/m1.properties) 가 여섯 태스크를 기동한다. 템플릿은 home/config/vela/DBX, Q2DBCH
public class Q2DBTaskTest {

	static final String MSG = "SELECT seq, handler, msg, status, ack_cd, rslt_cd FROM q2db_msg WHERE task = '%s' ORDER BY seq";
	static final String LOG = "SELECT seq, fcode FROM q2db_log WHERE task = '%s' ORDER BY log_no";

	static String rows(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = SMSConnectionFactory.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? " " : "").append(rs.getString(i));
				sb.append(";");
			}
		}
		return sb.toString();
	}

	static String await(String sql, String expected) throws Exception {
		String r = rows(sql);
		for (int i = 0; i < 200 && !r.equals(expected); i++, Thread.sleep(100))
			r = rows(sql);
		return r;
	}

	static void sql(String sql) throws Exception {
		try (Connection c = SMSConnectionFactory.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	static void delete(File f) {
		File[] fs = f.listFiles();
		if (fs != null)
			for (File c : fs)
				delete(c);
		f.delete();
	}

	@BeforeClass
	public static void start() throws Exception {
		Log4jConf.config("vela");
		String home = System.getenv("M1_HOME");
		for (String t : new String[] { "DBX", "DBXORD", "DBXMSQL", "DBX3", "DBX3MSQL" })
			delete(new File(home, "fileq/Q2DB_" + t));
		delete(new File(home, "ipc/Q2DB_CH"));
		sql("DELETE FROM q2db_msg");
		sql("DELETE FROM q2db_log");
		assertEquals(0, new Vela().runScript("q2db/write.ftl", new HashMap<String, Object>(), new StringWriter()));
		// 중복키: DBX 의 S0002 요청은 이미 있다. 롤백: Q2DBCH 의 S0001 F_ACK 가 이미 있어 채널 배치가 실패한다
		sql("INSERT INTO q2db_msg (task, seq, msg, status) VALUES ('DBX', 'S0002', 'old', 'F_REQ')");
		sql("INSERT INTO q2db_log (task, seq, fcode) VALUES ('Q2DBCH', 'S0001', 'F_ACK')");
		TaskManager.doTaskMgr("Q2DB");
	}

	@AfterClass
	public static void stop() {
		TaskManager.stopTasks("DBX.*|Q2DBCH");
	}

	static long remains(String fileq) {
		return new IPCFileQueue(fileq).getCount();
	}

	// KAE.SMS01.* 요청은 kae.ftl 핸들러, ACK 를 RSLT 앞으로 정렬, 이미 있던 S0002 는 중복키로 건너뛴다 (진단모드)
	@Test
	public void dbx() throws Exception {
		assertEquals("S0001 kae HELLO KAE F_RSLT null R00;S0002 null old F_ACK null A00;", await(String.format(MSG, "DBX"),
				"S0001 kae HELLO KAE F_RSLT null R00;S0002 null old F_ACK null A00;"));
		assertEquals(0, remains("Q2DB_DBX"));
	}

	// REQ, ACK, RSLT 배치 순서라 도착 순서(RSLT 먼저)와 상관없이 RSLT 가 남는다
	@Test
	public void withOrder() throws Exception {
		String exp = "S0001 doaccept hello kae F_RSLT null R00;S0002 doaccept hello web F_ACK null A00;";
		assertEquals(exp, await(String.format(MSG, "DBXORD"), exp));
		assertEquals(0, remains("Q2DB_DBXORD"));
	}

	// SQL 목록, 세 번에 걸쳐 REQ, ACK, RSLT. 같은 요청이 또 오면 중복키로 한 건씩 다시 해 그것만 건너뛴다
	@Test
	public void mSql() throws Exception {
		String exp = "S0001 doaccept hello kae F_RSLT null R00;S0002 doaccept hello web F_ACK null A00;";
		assertEquals(exp, await(String.format(MSG, "DBXMSQL"), exp));
		assertEquals("S0001 F_REQ;S0002 F_REQ;S0001 F_ACK;S0002 F_ACK;S0001 F_RSLT;", rows(String.format(LOG, "DBXMSQL")));
		for (String seq : new String[] { "S0002", "S0003" }) {
			String body = String.format("%-20s%-148s%s", seq, "01033334444", "hello web");
			byte[] r = String.format("%-20s%-10s%-10s%-6s%-49s%05d%s", seq, "WEB", "SMS01", "F_REQ", "20240101120000SM", body.length(), body).getBytes();
			new IPCFileQueue("Q2DB_DBXMSQL").write(1, r, 0, r.length);
		}
		exp += "S0003 doaccept hello web F_REQ null null;";
		assertEquals(exp, await(String.format(MSG, "DBXMSQL"), exp));
		assertEquals(0, remains("Q2DB_DBXMSQL"));
	}

	// DBX3 는 ACK 를 sqlAck (ack_cd) 로, DBX3MSql 은 그 목록판
	@Test
	public void dbx3() throws Exception {
		String exp = "S0001 doaccept hello kae F_RSLT A00 R00;S0002 doaccept hello web F_REQ A00 null;";
		assertEquals(exp, await(String.format(MSG, "DBX3"), exp));
		assertEquals(exp, await(String.format(MSG, "DBX3MSQL"), exp));
		assertEquals("S0001 F_REQ;S0002 F_REQ;S0001 F_ACK;S0002 F_ACK;S0001 F_RSLT;", rows(String.format(LOG, "DBX3MSQL")));
		assertEquals(0, remains("Q2DB_DBX3") + remains("Q2DB_DBX3MSQL"));
	}

	// IPC 채널 → dotask → sqlTask 배치: INSERT 가 실패하는 동안 레코드는 채널에 남고, 막던 행을 지우면 들어간다
	@Test
	public void q2dbTask() throws Exception {
		Thread.sleep(1500);
		assertEquals(5, new IPCReader("Q2DB_CH").getCount());
		assertEquals("S0001 F_ACK;", rows(String.format(LOG, "Q2DBCH")));
		sql("DELETE FROM q2db_log WHERE task = 'Q2DBCH'");
		String exp = "S0001 F_REQ;S0002 F_REQ;S0001 F_RSLT;S0001 F_ACK;S0002 F_ACK;";
		assertEquals(exp, await(String.format(LOG, "Q2DBCH"), exp));
		assertEquals(0, new IPCReader("Q2DB_CH").getCount());
	}
}
