package com.rentavo.m1vela.ftl;

import static org.junit.Assert.*;

import com.rentavo.m1.util.CommandLineParams;
import com.sun.net.httpserver.HttpServer;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// 스크립트 실행 작업을 home/config/vela/sample 의 스크립트로 Vela 를 통해 실행한다
public class VelaTest {

	static final String HOME = new File("home").getAbsolutePath();

	int returned;

	/** Vela.runScript 로 샘플 스크립트 실행 (Vela.main 과 같은 m1, 같은 래퍼) */
	String run(String script) {
		StringWriter out = new StringWriter();
		returned = new Vela().runScript("sample/" + script + ".ftl", new HashMap<String, Object>(), out);
		return out.toString();
	}

	/** Vela.runScript 로 스크립트 실행; -name=value 옵션은 Vela.main 처럼 m1.commandLine 으로 */
	public static String script(String path, String... opts) {
		RuntimeContext m1 = new RuntimeContext();
		m1.put("commandLine", new CommandLineParams(opts));
		StringWriter out = new StringWriter();
		assertEquals(0, new Vela().runScript(path, m1, new HashMap<String, Object>(), out));
		return out.toString();
	}

	/** Vela.main 은 System.exit 하므로 별도 JVM 에서: 출력과 종료코드 */
	static Object[] vela(String stdin, String jvmOpt, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dm1.ftl.home=" + HOME + "/config/vela"));
		if (jvmOpt != null) cmd.addAll(Arrays.asList(jvmOpt.split(" ")));
		cmd.add("com.rentavo.m1vela.ftl.Vela");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		in.write(stdin.getBytes(StandardCharsets.UTF_8));
		in.close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] { out, p.waitFor() };
	}

	/** FTL 문자열을 Vela 와 같은 방식(RootModel + m1 + VelaObjectWrapper)으로 실행 */
	static String ftl(String src) throws Exception {
		Configuration cfg = new Configuration();
		cfg.setObjectWrapper(new VelaObjectWrapper());
		Map<String, Object> root = RootModel.create();
		root.put("m1", new RuntimeContext());
		StringWriter out = new StringWriter();
		new Template("t", new StringReader(src), cfg).process(root, out);
		return out.toString();
	}

	/** 각 {식, 오류 문구}: 식이 그 문구의 오류로 실패한다 */
	static void fails(String[][] cases) throws Exception {
		for (String[] c : cases) {
			try {
				ftl("${" + c[0] + "}");
				fail(c[0]);
			} catch (TemplateException e) {
				assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}

	static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void chainedScriptsAndVelaLight() throws Exception {
		File out1 = File.createTempFile("next", ".txt");
		Object[] r = vela("", null, "-output=stdout", "-name=world", "sample/hello.ftl", "sample/next.ftl", "-out1=" + out1);
		assertEquals(r[0].toString(), 3, r[1]);
		assertTrue(r[0].toString().contains("hello, world\nM1_HOME=" + HOME + "\njava=" + System.getProperty("java.specification.version")));
		assertEquals("hello, world (from next.ftl)\n", new String(Files.readAllBytes(out1.toPath())));
		out1.delete();
		// next.ftl 만으로는 greeting 이 없어 템플릿 오류: 종료코드 -2
		assertEquals(254, vela("", null, "-output=stdout", "sample/next.ftl")[1]);

		String light = stdout(() -> {
			try {
				VelaLight.main(new String[] { "config/vela/sample/light.ftl" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("VelaLight M1_HOME=" + HOME + " m1.properties loaded=true\n", light);
		// m1 과 함께 (별도 JVM): new RuntimeContext() 가 읽는 m1.properties 의 PropertiesRedefiner 가 VelaLight 의 설정을 바꾸지 않는다
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dvela.use.m1=true", VelaLight.class.getName(), "config/vela/sample/light.ftl").start();
		assertEquals(light, new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void subTemplates() {
		String[] out = new String[1];
		String printed = stdout(() -> out[0] = run("templates"));
		assertEquals("configTemplateDir=0\nloadTemplate=0\ntransform=hi transform\ntransformEx=hi transformEx\n"
				+ "runFTLString=hi runFTLString\ntemplate.process=0\n", out[0]);
		assertEquals("hi template\n", printed);
	}

	@Test
	public void loggingDumpAndConsoleDebugger() throws Exception {
		// 첫 멈춤에서 "#" (bp 까지 진행), bp 에서 변수 msg 조회, 엔터로 계속
		Object[] r = vela("#\nmsg\n\n", "-Dm1.runtime.dump=true -Dm1.ftl.debugger=console", "-output=stdout", "sample/debug.ftl");
		String out = r[0].toString();
		assertEquals(out, 0, r[1]);
		assertTrue(out.contains("root - debug sample"));
		assertTrue(out.contains("print:\ndebug sample"));
		assertTrue(out.contains("typeOf=SimpleScalar"));
		assertTrue(out.contains("stack=[in template \"sample/debug.ftl\" at line 6, column 7]"));
		assertTrue(out.contains("VAR[msg]\t=debug sample\t(freemarker.template.SimpleScalar)"));
		assertTrue(out.contains("중단점[#here]"));
		assertTrue(out.contains("VAR[msg]=debug sample\n"));
		assertTrue(out.contains("bp=[]"));
		assertFalse(out, out.contains("redefine.ftl") || out.contains("Exception"));
	}

	@Test
	public void scopedStateAndDuplicates() {
		System.setProperty("m1.activeshare", "on");
		String out = run("state");
		System.clearProperty("m1.activeshare");
		assertEquals(4, returned);
		assertEquals("session=kim stack=4 process=1 share=v1\nshareremove=none\nisDup=false,true\nisASDup=false,true\n", out);
	}

	@Test
	public void hashesAndLists() {
		assertEquals("put={\"a\":1,\"x\":{\"y\":\"deep\"}}\narrayAdd=2\nhashJoin={\"a\":\"\",\"c\":\"new\"}\n"
				+ "hashMerge={\"a\":1,\"b\":2}\nhashNullCheck=true,false\norderedKeys=a,b,c\n", run("hashes"));
	}

	@Test
	public void editableAndNullSafe() {
		assertEquals("editable={\"tags\":[\"a\",\"b\"],\"age\":30}\nopt=none\n_opt=b\n$name=30,none\n", run("editable"));
	}

	@Test
	public void byteBuffers() throws Exception {
		assertEquals("addString=2 addBytes=3 bytes=ABC\ntoBytes=65,66,67,\ngetBytes/getString=한글\ngetStringEx=BC\n"
				+ "intToString=A\narraycopy=ABC   XY\nhexString=415a\nhexStringToBytes=AZ\nleftString=가나\nbyteLenString=ABC\n",
				run("bytes"));
		assertEquals("가|가나", ftl("${m1.byteLenString('가나다', 4)}|${m1.byteLenString('가나다', 7)}"));
	}

	@Test
	public void fixedLengthMessagesRoundTrip() {
		assertEquals("loadffdef=0\nsizeof=35 defs=HEADER,ITEM,ORDER\nflatten=35 flattenNext=45\n"
				+ "bytes=ORDR00004202A0101B0202C0303D0404ENDNEXT000007\n"
				+ "parse={\"HDR\":{\"TRNCD\":\"ORDR\",\"SEQNO\":42},\"CNT\":2,\"ITEMS\":[{\"CODE\":\"A01\",\"QTY\":1},{\"CODE\":\"B02\",\"QTY\":2}],"
				+ "\"TAGS\":[{\"CODE\":\"C03\",\"QTY\":3},{\"CODE\":\"D04\",\"QTY\":4}],\"MEMO\":\"END\"}\n"
				+ "parseNext={\"TRNCD\":\"NEXT\",\"SEQNO\":7}\nroundtrip=true\nclearffdef=0\n", run("message"));
	}

	// subbytes 보기에서 flatten/flattenNext 도 parse/parseNext 처럼 보기의 시작부터 센다
	@Test
	public void flattenNextOnASubView() throws Exception {
		assertEquals("[     ONE01TWO02          ] ONE TWO", ftl("<#assign x = m1.loadffdef('home/config/ffd/sample.ffd')>"
				+ "<#assign b = m1.new('bytes', 25)><#assign v = m1.subbytes(b, 5, 15)>"
				+ "<#assign x = m1.flatten({'CODE': 'ONE', 'QTY': 1}, 'ITEM', v) + m1.flattenNext({'CODE': 'TWO', 'QTY': 2}, 'ITEM', v)>"
				+ "[${m1.getString(b)}] ${m1.parse(v, 'ITEM').CODE} ${m1.parseNext(v, 'ITEM').CODE}"));
	}

	@Test
	public void wrongArgumentsAndUnknownMessages() throws Exception {
		String[][] cases = {
				{ "m1.flatten({}, m1.new('bytes', 4))", "flatten method needs  3 or 4 paramerters" },
				{ "m1.flatten({}, 'NOSUCH', m1.new('bytes', 4))", "flatten method (FFD:NOSUCH not found)" },
				{ "m1.parse(m1.new('bytes', 4))", "parse method needs 2 or 3 paramerters" },
				{ "m1.parse(m1.new('bytes', 4), ['NOSUCH'])", "parse method (FFD:NOSUCH not found)" },
				{ "m1.sizeof('NOSUCH')", "sizeof method (FFD:NOSUCH not found)" },
				{ "m1.put(m1.new('hash'), 'k')", "put method needs just 3 paramerters" },
				{ "m1.orderedKeys('x')", "orderedKeys method needs 1+ parameters" },
				{ "m1.aesencode('x')", "aesencode method needs 2+ parameters" },
				{ "m1.aesencode('x', 'short')", "Invalid AES key length" },
				{ "m1.hexStringToBytes('abc')", "even" } };
		fails(cases);
	}

	@Test
	public void parsingSequencesAndCipherFunctions() throws Exception {
		assertEquals("b=2|x,y,,z|c=3|[1,2]|true,false|1,2,1", ftl(
				"<#assign v = m1.parseVars('$a=1|$b=2')>b=${v.b}|${m1.parseBy('x,y,,z', ',')?join(',')}"
				+ "|c=${m1.parseByEx('1; 2 ;3', '\\\\s*;\\\\s*', ['a', 'b', 'c']).c}"
				+ "|${m1.toJsonString(m1.parseJsonValueX('[1,2]'))}"
				+ "|${m1.oneOf('b', ['a', 'b'])?c},${m1.oneOf('z', 'a', 'b')?c}"
				+ "|${m1.nextSequence('t', 2)},${m1.nextSequence('t', 2)},${m1.nextSequence('t', 2)}"));
		assertEquals("평문|0123456789abcdef", ftl("<#assign k = '0123456789abcdef'>"
				+ "${m1.aesdecode(m1.aesencode('평문', k, {'transformation': 'AES/CBC/PKCS5Padding', 'iv': k}), k, {'transformation': 'AES/CBC/PKCS5Padding', 'iv': k})}"
				+ "|${m1.hexString(m1.hexStringToBytes('0123456789ABCDEF'))}"));
		assertTrue(ftl("${m1.now('yyyy')}|${m1.now()?string('yyyy')}").matches("(\\d{4})\\|\\1"));
	}

	@Test
	public void sendHttpJson() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", x -> {
			byte[] body = ("{\"got\":" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					+ ",\"h\":\"" + x.getRequestHeaders().getFirst("X-Test") + "\"}").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(201, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			assertEquals("201|1|v", ftl("<#assign r = m1.sendhttpjson('" + url + "', {'a': 1}, {'X-Test': 'v'})>"
					+ "${r.status}|${r.json.got.a}|${r.json.h}"));
		} finally {
			server.stop(0);
		}
	}
}
