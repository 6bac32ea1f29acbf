package com.rentavo.m1vela.ftl;

import static org.junit.Assert.*;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.ipc.CachedPropertiesEx;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.Test;

// SQL 작업(DB 캐시, SQL, 통계): home/config/m1.properties 의 H2 데이터 소스에서 샘플 스크립트를 Vela 로 실행한다
public class VelaSqlTest {

	static String run(String script, String... opts) {
		return VelaTest.script("sample/" + script + ".ftl", opts);
	}

	@Test
	public void sqlObject() throws Exception {
		File dir = Files.createTempDirectory("sql").toFile();
		assertEquals("batchCount=2 executeBatch=0 errorExists=false\nupdate=1 commit=0\nrollback=0\n"
				+ "query=2 meta=MSG_ID,MSG rows=2:two;3:THREE;\nquery=1 meta=MSG rows=hello;\nquery2array=two\nquery2list=1=hello/#BLOB;2=two/#BLOB;3=THREE/#BLOB;\np=two,THREE,2\n"
				+ "dummyValues=a,b\nfinalizeSyntax=select * from t where a = 'it''s' and b = 2\n"
				+ "bad=0 errorExists=true lasterror=org.h2.jdbc.JdbcSQLSyntaxErrorException: Column \"NOSUCH\" not found\n"
				+ "lob2file=true imageDown=true\n", run("sql", "-dir=" + dir.getPath()));
		assertEquals("GIF89a", new String(Files.readAllBytes(new File(dir, "img.bin").toPath())));
		assertEquals("clob text", new String(Files.readAllBytes(new File(dir, "body.txt").toPath())));
	}

	@Test
	public void toJdbcSql() {
		assertEquals("jdbcSql=select * from tsumssu28 where msg_id = ? and phone = ?\n"
				+ "params=id,p.phone syntax=:id,:p.phone values=1,010\nfromVariables=7\n", run("jdbcsql"));
	}

	@Test
	public void dbCaches() throws Exception {
		assertEquals("dbcache=alpha,none bean=bravo\nstoreDBCacheEx=2,1\ndbcacheEx=브라보,none,알파,알파\njson=alpha,1\n"
				+ "sysvar2message=알파+브라보\n", run("dbcache"));
		// 다른 프로세스(다른 인스턴스, 같은 파일)가 codes 를 다시 저장하면 세 인자 dbcacheEx 도 새 값을 읽는다
		Thread.sleep(10);
		new CachedPropertiesEx().getCachedProperties("codes").storeCache(Map.of("B", "new"), "", 0);
		assertEquals("new,new", VelaTest.ftl("${m1.dbcacheEx(\"codes\", \"B\", \"none\")},${m1.dbcacheEx(\"codes\").B}"));
	}

	@Test
	public void statistics() {
		assertEquals("TObjStat=011:5;010:3;\nTObjSummation=a:2/10 b:3/4 keys=b;a;\nexec=0 scan=4\ninsert=4\n"
				+ "BR.0001 2 1 1 0 0\nBR.0002 1 0 0 1 0\nBZ.BIZ1 3 1 1 1 0\nSV.SVC1 1 0 0 0 1\n", run("stat"));
	}

	@Test
	public void resultSetModel() throws Exception {
		assertEquals("{\"MSG_ID\":\"1\",\"PHONE\":\"01012345678\",\"MSG\":\"hello\",\"BODY\":\"clob text\",\"IMG\":\"GIF89a\"}\n",
				VelaTest.stdout(() -> {
					try {
						TemplateResultSetModel.main(new String[0]);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}));
		File body = File.createTempFile("body", ".txt");
		try (Connection conn = SMSConnectionFactory.getConnection();
				ResultSet rs = conn.createStatement().executeQuery("select msg, body from tsumssu28 where msg_id = 1")) {
			rs.next();
			Configuration cfg = new Configuration();
			cfg.setObjectWrapper(new VelaObjectWrapper());
			StringWriter out = new StringWriter();
			new Template("t", new StringReader("${row.MSG}|<#list row?keys as k>${k},</#list>|${row.flatten('UTF-8')}|${row.lob2file('BODY', path)}"), cfg)
					.process(Map.of("row", new TemplateResultSetModel(rs), "path", body.getPath()), out);
			assertEquals("hello|MSG,BODY,|{\"MSG\":\"hello\",\"BODY\":\"clob text\"}|" + body.getPath(), out.toString());
		}
		assertEquals("clob text", new String(Files.readAllBytes(body.toPath())));
		body.delete();
	}

	@Test
	public void unknownDataSourceMissingBindVariableAndSqlError() throws Exception {
		try {
			VelaTest.ftl("${m1.new('sql', 'nosuch').query('select 1 from dual')}");
			fail();
		} catch (TemplateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("data source not configured: [nosuch]"));
		}
		assertEquals("-1", VelaTest.ftl("${m1.new('java:com.rentavo.m1vela.ftl.obj.TObjStatDays').exec('select 1 from dual', 'nosuch')}"));
		// 값 해시 없이 부르면 변수가 묶이지 않는다; 해시가 있으면 없는 변수는 NULL
		assertEquals("0 true Parameter \"#1\" is not set|1", VelaTest.ftl("<#assign s = m1.new('sql')>"
				+ "${s.query('select msg from tsumssu28 where msg_id = :id')} ${s.errorExists?c} ${s.lastError?keep_after(': ')?keep_before(';')}"
				+ "|${s.query('select nvl(:missing, 1) from dual', {})}"));
		assertEquals("-1 true", VelaTest.ftl("<#assign s = m1.new('sql')>${s.update('update nosuch set a = 1', {}, false)} ${s.errorExists?c}"));
		try {
			VelaTest.ftl("${m1.new('sql').query2array('select nosuch from dual')?size}");
			fail();
		} catch (TemplateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("42S22:Column \"NOSUCH\" not found"));
		}
	}
}
