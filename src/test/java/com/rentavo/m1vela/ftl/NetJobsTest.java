package com.rentavo.m1vela.ftl;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Assume;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

// 네트워크 작업(HTTP, HTTPS, sendhttpjson, TCP, FTP, memcached)을 home/config/vela/net 의 스크립트로, 루프백의 상대와 Vela 를 통해 실행한다
public class NetJobsTest {

	/** net/<script>.ftl 을 -name=value 옵션과 함께 실행 */
	static String run(String script, String... opts) {
		return VelaTest.script("net/" + script + ".ftl", opts).trim();
	}

	List<String> got = new ArrayList<String>();

	/** "/" 는 받은 것을 적고 JSON 으로 답한다, *.mp 는 멀티파트(없는 파일이면 깨진 것), 그 밖은 404 */
	void handle(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		int status = 200;
		if (path.equals("/")) {
			got.add(x.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8) + " " + x.getRequestHeaders().getFirst("X-Vela"));
			x.getResponseHeaders().add("Content-type", "text/plain");
			body = ("{\"bytes\":" + body.length + "}").getBytes();
		} else if (path.endsWith(".mp")) {
			File f = new File("home/config/vela/net" + path);
			x.getResponseHeaders().add("Content-type", "multipart/mixed; boundary=vela16");
			body = f.exists() ? Files.readAllBytes(f.toPath()) : "none".getBytes();
		} else {
			status = 404;
			body = "none".getBytes();
		}
		x.sendResponseHeaders(status, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	@Test
	public void httpAndSendHttpJson() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		try {
			assertEquals("get=200 bytes=11 type=text/plain\npost=200\nput=200\nupdate=200\nmissing=404\nbadUrl=-1\nsendhttpjson=200 json={\"bytes\":12}",
					run("http", "-url=http://127.0.0.1:" + server.getAddress().getPort()));
		} finally {
			server.stop(0);
		}
		assertEquals("[GET  16, POST order 16 null, PUT order 16 null, PUT order 16 null, POST {\"order\":16} null]", got.toString());
	}

	@Test
	public void httpsTrustAllAndMultipart() throws Exception {
		File ks = File.createTempFile("vela16", ".p12");
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "vela",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-storepass", "vela16", "-keystore", ks.getPath())
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, "vela16".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(k, "vela16".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		try {
			String url = "https://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("get=200 parts=2 texts=note.txt images=logo.jpg\nnote=order 16 logo=4\npost=200\nput=200\nupdate=200", run("https", "-url=" + url));
			// 깨진 멀티파트는 -3
			assertEquals("-3", VelaTest.ftl("${m1.statics['com.rentavo.m1vela.ftl.obj.TObjHttps'].newInstance().get('" + url + "/bad.mp', {}, true)}"));
		} finally {
			server.stop(0);
			ks.delete();
		}
		assertEquals("[POST order 16 null, PUT order 16 null, PUT order 16 null]", got.toString());
	}

	@Test
	public void tcp() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			Thread echo = new Thread(() -> {
				try {
					while (true) {
						Socket s = server.accept();
						new Thread(() -> {
							try (Socket c = s) {
								InputStream in = c.getInputStream();
								OutputStream out = c.getOutputStream();
								byte[] b = new byte[1024];
								for (int n; (n = in.read(b)) > 0;)
									out.write(b, 0, n);
							} catch (Exception e) {
							}
						}).start();
					}
				} catch (Exception e) {
				}
			});
			echo.setDaemon(true);
			echo.start();
			assertEquals("connect=0\nfixed=11 got=000005HELLO sent=000005HELLO\nheader=11\nclose=0\nnoPeer=-1",
					run("tcp", "-port=" + server.getLocalPort()));
		}
	}

	@Test
	public void ftp() throws Exception {
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("vela", "vela", "/"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		ftp.setFileSystem(fs);
		ftp.start();
		try {
			assertEquals("transfer=0\nwrongPassword=-1", run("ftp", "-port=" + ftp.getServerControlPort()));
			InputStream in = ((FileEntry) fs.getEntry("/vela-ftp.txt")).createInputStream();
			assertEquals("order 16", new String(in.readAllBytes()));
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void memcached() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 11211)) {
		} catch (Exception e) {
			Assume.assumeNoException("no memcached on 127.0.0.1:11211 (.ci/run starts one)", e);
		}
		assertEquals("set=true\nget=order 16", run("memcached"));
	}

	@Test
	public void wrongArgumentsAndErrorReturns() throws Exception {
		// 닫힌 포트: HTTP 는 -2, TCP connect 는 -1
		assertEquals("-2|-2|-1", VelaTest.ftl("<#assign h = m1.statics['com.rentavo.m1vela.ftl.obj.TObjHttp'].newInstance()>"
				+ "${h.get('http://127.0.0.1:1/')}|${h.post('http://127.0.0.1:1/', m1.getBytes('x'), 0, 1)}|${m1.new('tcp').connect('127.0.0.1', 1)}"));
		String http = "m1.statics['com.rentavo.m1vela.ftl.obj.TObjHttp'].newInstance()";
		VelaTest.fails(new String[][] {
				{ http + ".post('http://127.0.0.1:1/')", "post method needs" },
				{ http + ".post('http://127.0.0.1:1/', 'x')", "post method has  SimpleScalar param and ByteSequence param" },
				{ http + ".get('http://127.0.0.1:1/', 'x')", "2nd parameter must be HashMap" },
				{ "m1.new('tcp').connect('127.0.0.1')", "connect method needs" },
				{ "m1.new('tcp').send1('127.0.0.1', 1, 'x', 1, 'y', 1)", "3rd paramerter must be ByteSequence object" } });
	}
}
