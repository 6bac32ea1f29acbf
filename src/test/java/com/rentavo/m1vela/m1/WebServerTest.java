package com.rentavo.m1vela.m1;

import static org.junit.Assert.*;

import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.netty3.NettyWebServer;
import com.syrinex.m1.vela.KBVelaWebServer;
import com.syrinex.m1.vela.util.Crontab;

import freemarker.template.SimpleNumber;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

// home/webapp 페이지를 실제 서버들(루프백, 빈 포트)로 요청한다. home/config/m1.properties: webqm.acceptables, xweb.url.map
public class WebServerTest {

	static int xweb, kb, netty;

	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	static int start(String main, String... args) throws Exception {
		int port = freePort();
		String[] a = new String[args.length + 1];
		System.arraycopy(args, 0, a, 0, args.length);
		a[args.length] = "" + port;
		Thread t = new Thread(() -> {
			try {
				Class.forName(main).getMethod("main", String[].class).invoke(null, (Object) a);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception e) {
			}
		}
		throw new Exception(main + " not listening");
	}

	@BeforeClass
	public static void servers() throws Exception {
		xweb = start(VelaWebServer.class.getName());
		kb = start(KBVelaWebServer.class.getName());
		netty = start(NettyWebServer.class.getName());
	}

	static String http(int port, String from, String req) throws Exception {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(req.getBytes("UTF-8"));
			return new String(s.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	static String http(int port, String req) throws Exception {
		return http(port, "127.0.0.1", req);
	}

	static String post(String path, String type, String body) {
		return "POST " + path + " HTTP/1.0\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	@Test
	public void xwebServesPagesSessionsRestStaticAndUploads() throws Exception {
		String r = http(xweb, "GET /index.ftl?name=kim HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("hello kim") && r.contains("visits 1"));
		String cookie = r.replaceAll("(?s).*Set-Cookie: ([^;]+);.*", "$1");
		r = http(xweb, post("/index.ftl", "application/x-www-form-urlencoded", "name=lee").replace("\r\n\r\n", "\r\nCookie: " + cookie + "\r\n\r\n"));
		assertTrue(r, r.contains("hello lee") && r.contains("visits 2") && !r.contains("Set-Cookie"));

		r = http(xweb, "GET /api/item/7/pen HTTP/1.0\r\n\r\n");
		assertTrue(r, r.endsWith("{\"id\":\"7\",\"name\":\"pen\"}\n"));
		r = http(xweb, "GET /hello.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.contains("Content-Type: text/plain; charset=UTF-8") && r.endsWith("Vela static file\n"));

		String part = "--XB\r\nContent-Disposition: form-data; name=\"memo\"\r\n\r\nnote\r\n"
				+ "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up-test.txt\"\r\n\r\nline1\r\nline2\r\n--XB--\r\n";
		r = http(xweb, post("/upload.ftl", "multipart/form-data; boundary=XB", part));
		assertTrue(r, r.contains("uploaded up-test.txt (note)"));
		File up = new File(System.getenv("M1_HOME"), "webapp/upload/up-test.txt");
		assertEquals("line1\r\nline2", new String(Files.readAllBytes(up.toPath()), "UTF-8"));
		up.delete();
	}

	@Test
	public void xwebErrorPaths() throws Exception {
		assertTrue(http(xweb, "GET /missing.ftl HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
		assertTrue(http(xweb, "GET /../config/m1.properties HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
		assertTrue(http(xweb, "127.0.0.2", "GET /index.ftl HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 403"));
		assertTrue(http(xweb, "GARBAGE\r\n\r\n").startsWith("HTTP/1.0 400"));
		assertTrue(http(xweb, "DELETE /index.ftl HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 405"));
		// 20MB 업로드는 본문을 받기 전에 거절한다 (max-post-size 10MB)
		assertTrue(http(xweb, "POST /upload.ftl HTTP/1.0\r\nContent-Length: 20971520\r\n\r\n").startsWith("HTTP/1.0 413"));
	}

	@Test
	public void kbServesTheSamePage() throws Exception {
		String r = http(kb, "GET /index.ftl?name=kb HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("hello kb"));
	}

	@Test
	public void nettyServesPageAndStaticFile() throws Exception {
		String r = http(netty, "GET /index.ftl?name=netty HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("hello netty"));
		r = http(netty, "GET /hello.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.contains("Content-Type: text/plain; charset=UTF-8") && r.endsWith("Vela static file\n"));
	}

	@Test
	public void servletInJettySeesM1AndRequest() throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext(new File(System.getenv("M1_HOME"), "webapp").getPath(), "/"));	// WEB-INF/web.xml
		server.start();
		try {
			String r = http(((ServerConnector) server.getConnectors()[0]).getLocalPort(), "GET /index.ftl?name=jetty HTTP/1.0\r\n\r\n");
			assertTrue(r, r.contains("200") && r.contains("hello jetty") && r.contains("visits 1"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void openHttpMapsBody() throws Exception {
		int port = start(VelaOpenHttpServer.class.getName(), "OPENHTTP");
		String r = http(port, post("/", "text/plain", "hello"));
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("ACK HELLO"));
		assertTrue(http(port, post("/", "text/plain", "")).startsWith("HTTP/1.1 400"));
		port = start(VelaOpenHttpServer.class.getName(), "OPENHTTP2");	// contexts /ack:OPENHTTP, /echo:OPENHTTP2
		for (int i = 0; i < 20; i++) {
			r = http(port, post(i % 2 == 0 ? "/ack" : "/echo", "text/plain", "x"));
			assertTrue(r, r.endsWith(i % 2 == 0 ? "ACK X" : "ECHO x"));
		}
	}

	@Test
	public void cronRendersPageAndRunsCommands() throws Exception {
		Thread.sleep(2500);	// m1crontab.xweb.properties: cron.ftl 매초, 스케줄러 세션(m1.session)의 ticks 를 센다
		for (Map<String, Map> sessions : List.of(VelaWebServer.sessions, KBVelaWebServer.sessions))
			assertTrue(sessions.values().stream().anyMatch(s -> ((RuntimeContext) s).getMapSession().get("ticks") instanceof SimpleNumber n && n.getAsNumber().intValue() >= 2));

		File tick = new File("target/cron-test.tick"), conf = new File("target/cron-test.properties");
		Files.write(conf.toPath(), ("t=* * * * * * touch " + tick.getAbsolutePath() + "\n").getBytes());
		tick.delete();
		Crontab.logger = Logger.getRootLogger();
		Crontab ct = new Crontab(conf.getPath());
		ct.start();
		for (int i = 0; i < 50 && !tick.exists(); i++)
			Thread.sleep(100);
		ct.bStop = true;
		assertTrue(tick.delete());
		Thread.sleep(500);
		tick.delete();

		Crontab.main(new String[] { "RUN", "t", conf.getPath() });
		for (int i = 0; i < 50 && !tick.exists(); i++)
			Thread.sleep(100);
		assertTrue(tick.delete());
	}

	// 시(*/2)·일(*/2) 간격은 0분 0초·0시 0분 0초에 한 번만 돈다 (그 분/시간 내내, 정오에도 돌지 않는다)
	@Test
	public void cronIntervalsRunOnceAtTheirTime() {
		Crontab.logger = Logger.getRootLogger();
		int[] runs = { 0 };
		Crontab ct = new Crontab("none", (command, t) -> ++runs[0]);
		ct.addSchedule("h2", "0 0 */2 * * * x");
		ct.addSchedule("d2", "0 0 0 */2 * * x");
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.JANUARY, 2, 0, 0, 0);
		long t0 = c.getTimeInMillis() / 1000;
		for (long t = t0; t < t0 + 86400; t++)
			ct.doCheck(t);
		assertEquals(12 + 1, runs[0]);
	}
}
