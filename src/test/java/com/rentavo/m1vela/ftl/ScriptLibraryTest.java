package com.rentavo.m1vela.ftl;

import static com.rentavo.m1vela.ftl.VelaTest.ftl;
import static org.junit.Assert.*;

import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.ftl.obj.SamsungCardEAIDispatcher;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

// 스크립트 라이브러리를 Vela 와 같은 m1 으로 FTL 에서 실행한다
public class ScriptLibraryTest {

	static final String ORDER = "{'id':'A-1','items':[{'code':'X1','qty':2},{'code':'Y2','qty':1}]}";
	static final String ORDER_JSON = "{\"id\":\"A-1\",\"items\":[{\"code\":\"X1\",\"qty\":2},{\"code\":\"Y2\",\"qty\":1}]}";

	@Test
	public void readmeSampleThroughVela() {
		StringWriter out = new StringWriter();
		new Vela().runScript("sample/library.ftl", new HashMap<String, Object>(), out);
		String s = out.toString();
		assertTrue(s, s.contains("json=" + ORDER_JSON + " roundtrip=true\nvar2message=김철수님 1234567원\n"
				+ "sysvar2message=김** 1,234,567원 010****5678[]\nformat=[김철수 |   ab]\n"
				+ "masks=900101-1****** 1234-56**-****-3456 ho**@example.com\nbase64=true uri=a+b%26c\n"
				+ "jwt=kim tampered=Not matched signature\naes=c2154a20eefdee2697cb5ce68c33232e 평문 encrypt="));
		assertTrue(s, s.contains("time=20240131235959 uuid=36 seq=1,2\ndecode=비 oneOf=true replaceAll=a#b#\n"
				+ "files=주문 A-1 1 0\nshell=3 hi\nbitwise=8 1001\neai=PONGABC"));
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		assertEquals(String.join("|", ORDER_JSON, ORDER_JSON, ORDER_JSON, ORDER_JSON, ORDER_JSON, ORDER_JSON),
				ftl("<#assign o = " + ORDER + ">${m1.toJsonString(o, 0)}|${m1.toJsonString(o, 1)}|${m1.toJsonString(o, 2)}"
						+ "|${m1.toJsonString(o, 3)}|${m1.toJsonString(o)}|${m1.toJsonStringX(o)}"));
		String rt = "<#assign j = m1.toJsonString(" + ORDER + ", 0)>";
		assertEquals(ORDER_JSON + "|" + ORDER_JSON + "|" + ORDER_JSON + "|" + ORDER_JSON + "|true|true",
				ftl(rt + "${m1.toJsonString(m1.parseJsonValue(m1.toJsonBytes(" + ORDER + ", 'UTF-8'), true), 0)}"
						+ "|${m1.toJsonString(m1.parseJsonValueX(j), 0)}|${m1.toJsonString(m1.parseJsonValueX(j, 10), 0)}"
						+ "|${m1.toJsonString(m1.parseJsonValueX(j, 2), 0)}"
						+ "|${(m1.parseJsonValueX(j, 1).items[1].code == 'Y2')?c}|${(m1.parseJsonValueX(j, 3).items[0].qty == 2)?c}"));
	}

	@Test
	public void variableStrings() throws Exception {
		assertEquals("{\"a\":\"1\",\"b\":\"x=y\",\"c\":\"\"}|{\"a\":\"1|2\",\"b\":\"3\"}|{\"a\":\"1\",\"b\":\"2\"}|x/y//z"
				+ "|{\"a\":\"1\",\"b\":\"2\",\"c\":\"\"}|{\"a\":\"1\",\"b\":\"2\",\"c\":\"3\"}|a,b,c_1",
				ftl("${m1.toJsonString(m1.parseVars('$a=1|$b=x=y|junk|$c='), 0)}|${m1.toJsonString(m1.parseVarsEx(r'$a=1\\|2|$b=3'), 0)}"
						+ "|${m1.toJsonString(m1.parseVarsEx('#a:1;#b:2', ';', '#(.*?):(.*)'), 0)}|${m1.parseBy('x,y,,z', ',')?join('/')}"
						+ "|${m1.toJsonString(m1.parseBy('1.2', '.', ['a', 'b', 'c']), 0)}"
						+ "|${m1.toJsonString(m1.parseByEx('1; 2 ;3', r'\\s*;\\s*', ['a', 'b', 'c']), 0)}"
						+ "|${m1.capturereg('select :a, :b, :a, x@@y from t where c=:c_1', ':[a-zA-Z_0-9]+')?join(',')}"));
	}

	@Test
	public void messageTemplating() throws Exception {
		String vars = "{'name':'김철수','amt':'1234567','usd':'12345','memo':'메모','card':'1234-5678-1234-5678','ml':'x\\ny  ','n':'+0042','greet':r'hi ${name}'}";
		assertEquals("김철수님 1234567원|김철수님 100원|김철수님||",
				ftl("<#assign h = " + vars + ">${m1.var2message(r'${name}님 ${amt}원', h)}|${m1.var2message(r'${name}님 ${amt}원', '$name=김철수|$amt=100')}"
						+ "|${m1.var2message('#name#님', h, '#', '#')}|${m1.var2message(r'${name} ${nobody}', h)}|${m1.var2message(r'${nobody}', '$x=1')}"));
		assertEquals("김 12345678****5678 1,234,567 [x]|김 ********1234****|N/A",
				ftl("${m1.var2messageex(r'${name:s(0,1)} ${card:m(****,12345678****5678)} ${amt:f(%,d)} [${pad:t()}]', "
						+ "{'name':'김철수','card':'1234567812345678','amt':'1234567','pad':'  x  '})}"
						+ "|${m1.var2messageex(r'${name:s(0,1)} ${card:m(********####****)}', '$name=김철수|$card=1234567812345678')}"
						+ "|${m1.var2messageex(r'${nobody}', {})}"));
		assertEquals("김철수님 1,234,567원 123.45달러 [메모][] 1234-56**-****-5678 김 ****-5678-1234-5678 김*수 x\ny|42 123 hi 김철수",
				ftl("${m1.sysvar2message(r'${name}님 ${KRW:amt}원 ${USD:usd}달러 [${~memo}][${~hidden}] ${*card} ${name?sub(0,1)} "
						+ "${card?mask(\"****\")} ${name?replaceAll(\"철\",\"*\")} ${MULTILINE:ml}|${LONG:n} ${KRW1:amt} ${greet}', " + vars
						+ ", {'optionVars':['memo'], 'maskingRules':{'card':['maskCardNo']}})}"));
		assertEquals("12,345,678.91", ftl("${m1.sysvar2message(r'${USD:usd}', {'usd':'1234567891'}, {})}"));
		assertEquals("김철수님", ftl("${_msg_tmpl(r'${name:s(0,4)}님').getMessage({'name':'김철수'})}"));
		assertEquals("[한글    |   ab|42|1.50][abc|5|100%][김님 1234-****-****-5678 []]",
				ftl("[${m1.format('%-10s|%5s|%d|%.2f', '한글', 'ab', 42, 1.5)}][${m1.format('@{name:3}|@{amt}|100%', {'name':'abcdef','amt':'5'})}]"
						+ "<#assign x = m1.statics['com.rentavo.m1vela.csv.MessageTemplateMasker'].addRule('card', r'\\d{4}-\\d{4}-\\d{4}-\\d{4}', r'-\\d{4}-\\d{4}-', '-****-****-')>"
						+ "[${_msg_tmpl(r'${name:s(0,1)}님 ${card:m} [${~memo}]').getMessage({'name':'김철수','card':'1234-5678-1234-5678'})}]"));
	}

	@Test
	public void masking() throws Exception {
		assertEquals("010****5678 *bcdef|***-****-5678 ###-####-#### a*b* 900101-1******"
				+ "|900101-1****** 9001011****** 1234-56**-****-3456 110-123-4***** M1234**** 11-12-******-78"
				+ "|010-****-5678 010****5678 02-***-4567 ho*****@example.com",
				ftl("${m1.mask('01012345678', '***-****', '010****5678')} ${m1.mask('abcdef', '*')}"
						+ "|${m1.masking('010-1234-5678', r'\\d(?=\\d{0,3}-)')} ${m1.masking('010-1234-5678', [r'\\d', '#', '-'])}"
						+ " ${m1.masking('a1b2', r'[\"\\\\d\",\"*\"]')} ${m1.masking('900101-1234567', r'\\d', '*', r'^\\d{6}-\\d')}"
						+ "|${m1.maskId('900101-1234567')} ${m1.maskId('9001011234567')} ${m1.maskCardNo('1234-5678-9012-3456')}"
						+ " ${m1.maskAccount('110-123-456789')} ${m1.maskPassport('M12345678')} ${m1.maskDriving('11-12-123456-78')}"
						+ "|${m1.maskPhone('010-1234-5678')} ${m1.maskPhone('01012345678')} ${m1.maskPhone('02-123-4567')}"
						+ " ${m1.maskEmail('hong123@example.com')}"));
	}

	@Test
	public void base64AndUri() throws Exception {
		assertEquals("Pz8-Pg Pz8+Pg== 140 한글 long text hello abc YWJj"
				+ "|http://h/%EA%B2%BD%20a?q=%ED%95%9C&x=1#f a+b%26c%3D%ED%95%9C a b&c=한 http://h/경 a?q=한 %C7%D1",
				ftl("<#assign raw = m1.getBytes('한글 long text', 'UTF-8')>${m1.encodeBase64(m1.getBytes('??>>'), false, true)}"
						+ " ${m1.encodeBase64(m1.getBytes('??>>'))} ${m1.encodeBase64(m1.getBytes('x'?left_pad(100, 'y')), true)?length}"
						+ " ${m1.getString(m1.decodeBase64(m1.encodeBase64(raw)), 'UTF-8')} ${m1.decodeBase64('aGVsbG8=')}"
						+ " ${m1.bytesFromBase64(m1.base64FromBytes(m1.getBytes('abc')))} ${m1.encodeBase64(m1.subbytes(m1.getBytes('abcdef'), 0, 3))}"
						+ "|${m1.encodeURI('http://h/경 a?q=한&x=1#f')} ${m1.encodeURIComponent('a b&c=한')} ${m1.decodeURI('a+b%26c%3D%ED%95%9C')}"
						+ " ${m1.decodeURI(m1.encodeURI('http://h/경 a?q=한'))} ${m1.encodeURIComponent('한', 'EUC-KR')}"));
	}

	@Test
	public void jwt() throws Exception {
		assertEquals("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiJraW0iLCJuIjoxfQ.tmfg9KKUNXEz6pQ0cdjWdgtd3_2YYG-n-BG11YcKcxw"
				+ "|true kim|true lee a,b|true true|Not matched signature|Not matched signature|JWTToken must be header.payload.signature"
				+ "|3rd algorithm must be equals 1st alg|3rd not suppoted algorithm|payload parsing error|false",
				ftl("<#assign t = m1.getJWTToken('{\"alg\":\"HS256\",\"typ\":\"JWT\"}', '{\"sub\":\"kim\",\"n\":1}', 'HMACSHA256', 'secret', 'UTF-8')>"
						+ "${t}<#assign d = m1.decodeJWTToken(t, 'secret', 'UTF-8')>|${d.result} ${d.payload.sub}"
						+ "<#assign e = m1.encodeJWTToken({'alg':'HS512','typ':'JWT'}, {'sub':'lee','roles':['a','b']}, 'HMACSHA512', 'secret', 'UTF-8')>"
						+ "<#assign d = m1.decodeJWTToken(e.token, 'secret', 'UTF-8')>|${e.result} ${d.payload.sub} ${d.payload.roles?join(',')}"
						+ "<#assign e = m1.encodeJWTToken('{\"alg\":\"HS384\"}', '{\"x\":1}', 'HMACSHA384', 'k', 'UTF-8')>"
						+ "|${e.result} ${m1.decodeJWTToken(e.token, 'k', 'UTF-8').result}<#assign p = t?split('.')>"
						+ "|${m1.decodeJWTToken(p[0] + '.' + m1.encodeBase64(m1.getBytes('{\"sub\":\"bad\",\"n\":1}'), false, true)?replace('=', '') + '.' + p[2], 'secret', 'UTF-8').error}"
						+ "|${m1.decodeJWTToken(t, 'other', 'UTF-8').error}|${m1.decodeJWTToken('a.b', 'k', 'UTF-8').error}"
						+ "|${m1.encodeJWTToken({'alg':'HS256'}, {}, 'HMACSHA512', 'k', 'UTF-8').error}"
						+ "|${m1.encodeJWTToken({'alg':'HS1'}, {}, 'HMACSHA1', 'k', 'UTF-8').error}"
						+ "|${m1.encodeJWTToken({'alg':'HS256'}, '{x', 'HMACSHA256', 'k', 'UTF-8').error}|${m1.encodeJWTToken({}, {}).result}"));
	}

	@Test
	public void encryption() throws Exception {
		String[] r = ftl("<#assign k = '0123456789abcdef0123456789abcdef'><#assign h = m1.aesencode('평문 text', k)>"
				+ "${h}|${m1.aesdecode(h, k)}|${m1.aesdecode(m1.aesencode('x', k, {'transformation':'AES/CBC/PKCS5Padding','iv':'fedcba9876543210'}), k, "
				+ "{'transformation':'AES/CBC/PKCS5Padding','iv':'fedcba9876543210'})}|${m1.encrypt('평문')}|${m1.encrypt('평문')}").split("\\|");
		assertTrue(r[0], r[0].matches("[0-9a-f]{32}"));
		assertEquals("평문 text|x", r[1] + "|" + r[2]);
		assertEquals(r[3], r[4]);
		// 설정 키(com.rentavo.m1.util.Crypto.key)로 풀린다
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(
				ClassProperties.global.getProperty("com.rentavo.m1.util.Crypto.key").getBytes(StandardCharsets.UTF_8)), "AES"));
		assertEquals("평문", new String(c.doFinal(Base64.getDecoder().decode(r[3])), StandardCharsets.UTF_8));
	}

	@Test
	public void timeIdsSequences() throws Exception {
		String r = ftl("${(m1.today?string('yyyy') == m1.now('yyyy'))?c}|${(m1.now()?string('yyyyMMdd') == m1.ymdhms()?substring(0, 8))?c}"
				+ "|${m1.ymdhms(0)?length}|${m1.ymdhms(m1.ymdhms2millis('20240131235959'))}|${((m1.systime() - m1.ymdhms2millis(m1.ymdhms())) < 2000)?c}"
				+ "<#assign t0 = m1.systime()>|${m1.sleep(50)} ${((m1.systime() - t0) >= 50)?c}|${m1.uuid()?length} ${(m1.uuid() != m1.uuid())?c}"
				+ "|${m1.nextSequence('ids', 2)},${m1.nextSequence('ids', 2)},${m1.nextSequence('ids', 2)}|${m1.nextProcessSequence???c}");
		assertEquals("true|true|14|20240131235959|true|0 true|36 true|1,2,1|false", r);
		// 끼어들면 sleep 은 -1
		String[] out = new String[1];
		Thread t = new Thread(() -> {
			try {
				out[0] = ftl("${m1.sleep(5000)}");
			} catch (Exception e) {
				out[0] = e.toString();
			}
		});
		t.start();
		Thread.sleep(300);
		t.interrupt();
		t.join(3000);
		assertEquals("-1", out[0]);
	}

	@Test
	public void valueHelpers() throws Exception {
		assertEquals("비|기타||에이|true false true|a#b#", ftl("${m1.decode('B', 'A', '에이', 'B', '비', '기타')}|${m1.decode('Z', 'A', '에이', '기타')}"
				+ "|${m1.decode('Z', 'A', '에이')!}|${m1.decode(1, '1', '에이')}|${m1.oneOf('b', ['a', 'b'])?c} ${m1.oneOf('z', 'a', 'b')?c}"
				+ " ${m1.oneOf(2, 'x', [1, 2])?c}|${m1.replaceAll('a1b22', r'\\d+', '#')}"));
	}

	@Test
	public void files() throws Exception {
		File dir = Files.createTempDirectory("vela-files").toFile();
		Files.write(new File(dir, "data.xml").toPath(), "<r><item id=\"1\">a</item><item id=\"2\">b</item></r>".getBytes());
		Files.write(new File(dir, "tpl.txt").toPath(), "Hello ${who}.\n".getBytes());
		String r = ftl("<#assign dir = '" + dir + "'>"
				+ "${m1.saveText(r'line1 ${x}', dir + '/sub/a.txt', {'x':'X'})} ${m1.saveText('한글', dir + '/sub/e.txt', 'EUC-KR')}"
				+ "|${m1.loadFile(dir + '/sub/a.txt')} ${m1.getString(m1.loadFile(dir + '/sub/e.txt'), 'EUC-KR')}"
				+ "|${m1.loadText(dir + '/tpl.txt', {'who':'kim'})} ${m1.loadText(dir + '/sub/e.txt', 'EUC-KR')} ${m1.loadText(r'a ${who} b', {'who':'lee'}, 'true')}"
				+ "|${m1.saveBytes(m1.subbytes(m1.getBytes('0123456789'), 2, 3), dir + '/b.bin')} ${m1.loadBytes(dir + '/b.bin')}"
				+ "<#assign x = m1.loadXML(dir + '/data.xml')>|<#list x.r.item as i>${i.@id}=${i}<#sep>,</#list>"
				+ "|<#list m1.filelist(dir, r'.*\\.txt') as f>${f?keep_before(',')?remove_beginning(dir)}<#sep>;</#list>"
				+ "|<#list m1.listfiles(dir, r'.*\\.txt', 'line') as f>${f?remove_beginning(dir)?keep_before_last(',')}<#sep>;</#list>"
				+ "|<#list m1.listfiles(dir, r'.*a\\.txt', 'line1', 'LINE1') as f>${f?remove_beginning(dir)?keep_before(',')}<#sep>;</#list> ${m1.loadFile(dir + '/sub/a.txt')}"
				+ "|<#list m1.renamefiles(dir, r'.*e\\.txt', 'e.txt', 'k.txt') as f>${f?remove_beginning(dir)?keep_before_last(',')}<#sep>;</#list>"
				+ "|${m1.deleteFile(dir + '/sub/k.txt')} ${m1.deleteFile(dir + '/sub/k.txt')}"
				+ "<#assign f = m1.new('file')>|${f.open(dir + '/f.txt', 'w')} ${f.write('abc\\n')} ${f.close()} ${f.open(dir + '/f.txt', 'a')}"
				+ " ${f.write('def\\n')} ${f.close()} ${f.exists(dir + '/f.txt')?c} ${f.copy(dir + '/f.txt', dir + '/g.txt')}"
				+ " ${f.move(dir + '/g.txt', dir + '/h.txt')} ${f.exists(dir + '/g.txt')?c} ${f.exists(dir + '/h.txt')?c}"
				+ "<#assign jf = m1.new('javafile', dir)>|${jf.name?starts_with('vela-files')?c} ${jf.isDirectory?c} <#list jf.listFiles?sort_by('name') as c>${c.name}<#sep>,</#list>"
				+ "<#assign nd = m1.new('javafile', dir + '/x/y')>|${nd.mkdirs?c} ${nd.exists?c}"
				+ "<#assign h = m1.new('javafile', dir + '/h.txt')>|${h.copyTo(dir + '/x/y/h2.txt')} ${m1.new('javafile', dir + '/x/y/h2.txt').length}"
				+ "|[${h.tail(-4)?trim}] [${h.tail()}] ${h.append(m1.getBytes('ghi\\n'))} [${h.tail()?trim}] ${h.checksumCRC32?c} ${h.extension()}"
				+ "<#assign w = h.open('1', 'a')>|${w.write('jkl')} ${w.close()}<#assign rd = h.open('0')><#assign buf = m1.new('bytes', 64)>"
				+ " ${rd.read(m1.subbytes(buf, 20, 44))} ${rd.close()} ${m1.subbytes(buf, 20, 15)?replace('\\n', '/')}"
				+ "<#assign fr = m1.new('filereader')>|${fr.open(dir + '/h.txt')} <#list 1..5 as i>[${fr.readLine()}]</#list> ${fr.close()}"
				+ "<#assign df = m1.new('java:com.rentavo.m1vela.ftl.obj.TObjDiskVolumes').df(dir)>|${(df.path == dir)?c} ${(df.totalSpace > 0)?c} ${(df.freeSpace <= df.totalSpace)?c}");
		assertEquals("0 0|line1 X 한글|Hello kim. 한글 a lee b|0 234|1=a,2=b|/tpl.txt;/sub;/sub/e.txt;/sub/a.txt"
				+ "|/sub,DIR;/sub/a.txt,7;:grep,1|/sub;/sub/a.txt;:replace LINE1 X|/sub/e.txt,4;:rename,0|0 -1"
				+ "|0 4 0 0 4 0 true 0 0 false true|true true b.bin,data.xml,f.txt,h.txt,sub,tpl.txt|true true|8 8"
				+ "|[def] [] 4 [ghi] 3263801643 txt|0 0 15 0 abc/def/ghi/jkl|0 [abc][def][ghi][jkl][] 0|true true true", r);
		// 최대 길이(2)보다 긴 줄은 잘려 읽힌다
		assertEquals("[ab][de]", ftl("<#assign fr = m1.new('filereader')><#assign x = fr.open('" + dir + "/h.txt', 2)>[${fr.readLine()}][${fr.readLine()}]"));
	}

	@Test
	public void shellAndJavaInterop() throws Exception {
		long t0 = System.currentTimeMillis();
		assertEquals("0 3 4 -1 -1|hi 한글|7 ff|dcba 0 2|8 14 6 -1 4 8 1 0 7 5 1010 10|true",
				ftl("${m1.runShell('true')} ${m1.runShell(['sh', '-c', 'exit 3'])} ${m1.runShell(['sh', '-c', 'exit 4'], 5000)}"
						+ " ${m1.runShell(['sleep', '5'], 200)} ${m1.runShell('/no/such/cmd')}|${m1.runShell(['sh', '-c', 'echo hi; echo 한글'], -1)?trim?replace('\\n', ' ')}"
						+ "|${m1.statics['java.lang.Math'].max(3, 7)} ${m1.statics['java.lang.Integer'].toHexString(255)}"
						+ "<#assign sb = m1.new('java:java.lang.StringBuilder', 'ab')>|${sb.append('cd').reverse().toString()}"
						+ " ${m1.new('java:java.util.ArrayList')?size} ${m1.new('java:java.lang.Integer')?size}"
						+ "<#assign B = m1.statics['com.rentavo.m1vela.ftl.Bitwise']>|${B.and(12, 10)} ${B.or(12, 10)} ${B.xor(12, 10)} ${B.not(0)}"
						+ " ${B.shift(16, 2)} ${B.shift(1, -3)} ${B.get(5, 2)} ${B.get(5, 1)} ${B.set(5, 1)} ${B.set(7, 1, 0)} ${B.bstr(10)} ${B.strb('1010')}"
						+ "|${m1.getAddress('ip')?matches(r'[0-9a-f.:%]+')?c}"));
		assertTrue("runShell 대기 시간 초과 후 끝냄", System.currentTimeMillis() - t0 < 4000);
	}

	@Test
	public void eaiDispatch() throws Exception {
		// M1_EAI_DISPATCH_ROOT=home/config/vela/eai (pom 의 surefire 설정)
		assertEquals("PONGABC", new String(SamsungCardEAIDispatcher.dispatchMessage("PINGabc".getBytes())));
		assertEquals("ERRHUH?", new String(SamsungCardEAIDispatcher.dispatchMessage("HUH?xyz".getBytes())));
		assertNull(SamsungCardEAIDispatcher.dispatchMessage("X".getBytes()));
		SamsungCardEAIDispatcher.main(new String[0]);
	}

	@Test
	public void checkedMistakes() throws Exception {
		String[][] cases = {
				{ "m1.parseJsonValue('{bad', true)", "parseJsonValue: " },
				{ "m1.parseJsonValue()", "parseJsonValue method needs 1+" },
				{ "m1.parseJsonValueX()", "parseJsonValueX method needs 1+" },
				{ "m1.parseVars()", "parseVars method needs 1" },
				{ "m1.parseVarsEx()", "parseVarsEx method needs 1+" },
				{ "m1.parseBy('a')", "parseBy method needs 2+" },
				{ "m1.parseByEx('a')", "parseByEx method needs 2+" },
				{ "m1.capturereg('a')", "capturereg needs 2" },
				{ "m1.var2message('a')", "var2message method needs  2+" },
				{ "m1.var2messageex('a')", "var2messageex method needs just 2" },
				{ "m1.sysvar2message('a', {})", "sysvar2message method needs  3" },
				{ "m1.sysvar2message(r'${nobody}', {}, {})", "미치환 변수가 존재합니다" },
				{ "m1.sysvar2message(r'${NOPE:a}', {'a':'1'}, {})", "미지원 타입" },
				{ "m1.sysvar2message(r'${a?nope}', {'a':'1'}, {})", "미지원 함수" },
				{ "m1.format('%s')", "format method needs at least 2" },
				{ "_msg_tmpl(r'${nobody}').getMessage({})", "${nobody}" },
				{ "m1.mask('a')", "mask method needs at least 2" },
				{ "m1.masking('a')", "mask method needs 2" },
				{ "m1.masking('a', '(')", "Unclosed group" },
				{ "m1.masking('a', 'a', '**', 'b')", "must be 1 character" },
				{ "m1.maskId()", "maskId method needs" },
				{ "m1.maskEmail()", "maskEmail method needs" },
				{ "m1.encodeBase64('abc')", "must be a ByteSequence" },
				{ "m1.encodeBase64(m1.getBytes('a'), 'yes')", "isChunked) must be a Boolean" },
				{ "m1.decodeBase64(1)", "1st Must have ByteSequence or String" },
				{ "m1.encodeURI()", "encodeURI method needs 1" },
				{ "m1.encodeURIComponent(1)", "First paramerter must String" },
				{ "m1.decodeURI('a', 1)", "Second paramerter must String" },
				{ "m1.getJWTToken('{}', '{}', 'HMACSHA256', 'k')", "5th String charsetName" },
				{ "m1.getJWTToken('{}', '{}', 'RSA', 'k', 'UTF-8')", "3rd not suppoted algorithm" },
				{ "m1.aesdecode('zz', '0123456789abcdef')", "hex string" },
				{ "m1.aesdecode('00', '0123456789abcdef')", "aesdecode: " },
				{ "m1.encrypt()", "encrypt method needs at least 1" },
				{ "m1.ymdhms2millis('2024-01-31')", "Unparseable date" },
				{ "m1.sleep()", "sleep method needs 1" },
				{ "m1.oneOf('a')", "oneOf method needs 2+" },
				{ "m1.replaceAll('a', 'b')", "replaceAll method needs just 3" },
				{ "m1.loadFile()", "loadfile method needs" },
				{ "m1.loadText()", "loadtext method needs" },
				{ "m1.saveText('a')", "saveText method needs" },
				{ "m1.saveBytes('a', 'b')", "saveBytes method needs" },
				{ "m1.loadBytes()", "loadBytes method needs" },
				{ "m1.deleteFile()", "deleteFile method needs" },
				{ "m1.loadXML()", "loadXML method needs" },
				{ "m1.filelist()", "filelist needs 1+" },
				{ "m1.renamefiles()", "renameFiles needs 1+" },
				{ "m1.new('javafile')", "New javafile needs 1" },
				{ "m1.new('file').write('x')", "is not open for writing" },
				{ "m1.new('file').open('/no/such/dir/x', 'w')", "No such file" },
				{ "m1.new('javafile', '/no/such').tail()", "tail method (source file is not valid)" },
				{ "m1.new('javafile', '/no/such').copyTo('/tmp/x')", "is not valid" },
				{ "m1.new('filereader').open('/no/such')", "No such file" },
				{ "m1.new('java:com.rentavo.m1vela.ftl.obj.TObjDiskVolumes').df()", "df method needs" },
				{ "m1.runShell()", "runShell method needs" },
				{ "m1.getAddress()", "MethodGetAddress method needs" },
				{ "m1.getAddress(1)", "needs a SimpleScalar" } };
		for (String[] c : cases) {
			try {
				ftl("${" + c[0] + "}");
				fail(c[0]);
			} catch (TemplateException e) {
				assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}
}
