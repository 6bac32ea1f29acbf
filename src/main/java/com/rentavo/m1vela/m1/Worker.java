package com.rentavo.m1vela.m1;

import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.core.StopException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * xweb 요청 처리 스레드. 한 연결에 한 요청(HTTP/1.0)을 처리하고 서버의 threads 풀로 돌아간다.<br>
 * .ftl 은 클라이언트별 RuntimeContext 세션(쿠키)으로 렌더링하고, xweb.url.map 의 REST 경로,
 * 정적 파일, multipart 업로드(upload-dir)를 처리한다.
 */
public class Worker implements HttpConstants, Runnable {

	static Logger log = Logger.getRootLogger();

	/** 세션 쿠키 이름 */
	public static final String COOKIE = "M1SESSIONID";

	// 서버 설정 (bind()에서 서버의 static 값을 가져온다)
	protected Vector pool;
	protected Configuration cfg;
	protected Map<String, Map> sessions;
	protected File root;
	protected File uploaddir;
	protected Properties props;
	protected String[] clientPatterns;
	protected List<File> specificDirs = Collections.emptyList();
	protected int timeout;
	protected int workers;
	protected int sessionsMax;
	protected long sessionTimeout = Long.MAX_VALUE;

	private Socket s = null;

	public Worker() {
		bind();
	}

	protected void bind() {
		pool = VelaWebServer.threads;
		cfg = VelaWebServer.cfg;
		sessions = VelaWebServer.sessions;
		root = VelaWebServer.root;
		uploaddir = VelaWebServer.uploaddir;
		props = VelaWebServer.props;
		clientPatterns = VelaWebServer.clientPatterns;
		specificDirs = VelaWebServer.permittedSpecificDirs;
		timeout = VelaWebServer.timeout;
		workers = VelaWebServer.workers;
		sessionsMax = VelaWebServer.sessionsMax;
		sessionTimeout = VelaWebServer.sessionTimeout;
	}

	protected String urlmap(Map<String, String> restparam, String path) {
		return VelaWebServer.urlmap(restparam, path);
	}

	public synchronized void setSocket(Socket s) {
		this.s = s;
		notify();
	}

	public synchronized void run() {
		while (true) {
			while (s == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			try {
				handleClient();
			} catch (Exception e) {
				log.error("xweb " + e.getMessage(), e);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
			s = null;
			// 유휴 스레드가 충분하면 종료, 아니면 풀로 돌아간다
			synchronized (pool) {
				if (pool.size() >= workers)
					return;
				pool.addElement(this);
			}
		}
	}

	void handleClient() throws IOException {
		s.setSoTimeout(timeout);
		String addr = s.getInetAddress().getHostAddress();
		InputStream is = new BufferedInputStream(s.getInputStream());
		OutputStream os = new BufferedOutputStream(s.getOutputStream());

		// 요청 줄과 헤더를 다 읽은 뒤 답한다
		String line = readLine(is);
		String[] req = line == null ? new String[0] : line.split(" ");
		Map<String, String> headers = new Hashtable<String, String>();
		while (line != null && (line = readLine(is)) != null && line.length() > 0) {
			int i = line.indexOf(':');
			if (i > 0)
				headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
		}
		if (!acceptable(addr)) {
			log.info("xweb refused client " + addr);
			error(os, HTTP_FORBIDDEN, "Forbidden");
			return;
		}
		if (req.length != 3 || !req[1].startsWith("/") || !req[2].startsWith("HTTP/")) {
			error(os, HTTP_BAD_REQUEST, "Bad Request");
			return;
		}
		String method = req[0];
		if (!method.equals("GET") && !method.equals("POST") && !method.equals("HEAD")) {
			error(os, HTTP_BAD_METHOD, "Method Not Allowed");
			return;
		}

		Hashtable<String, Object> request = new Hashtable<String, Object>();
		String path = req[1];
		int q = path.indexOf('?');
		if (q >= 0) {
			parseParams(path.substring(q + 1), request);
			path = path.substring(0, q);
		}
		path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		if (method.equals("POST")) {
			// 본문은 메모리로 읽으므로 max-post-size(기본 10MB)를 넘으면 받지 않는다
			long len = Long.parseLong(headers.getOrDefault("content-length", "0"));
			if (len < 0 || len > Long.parseLong(props.getProperty("max-post-size", "10485760").trim())) {
				error(os, HTTP_ENTITY_TOO_LARGE, "Request Entity Too Large");
				return;
			}
			readBody(is, headers, request);
		}

		Hashtable<String, String> restparam = new Hashtable<String, String>();
		String mapped = urlmap(restparam, path);
		if (mapped != null) {
			path = mapped;
			request.putAll(restparam);
		}

		File f = resolve(path);
		if (f == null) {
			error(os, HTTP_NOT_FOUND, "Not Found");
			return;
		}
		boolean head = method.equals("HEAD");
		if (!f.getName().endsWith(".ftl") || !under(f, root)) {
			send(os, HTTP_OK, "OK", contentType(props, f.getName(), "application/octet-stream"), Files.readAllBytes(f.toPath()), null, head);
			return;
		}

		// 클라이언트 세션(쿠키) : 없거나 만료되면 새로 만든다
		String sid = cookie(headers.get("cookie"));
		String newSid = null;
		RuntimeContext ctx;
		synchronized (sessions) {
			ctx = sid == null ? null : (RuntimeContext) sessions.get(sid);
			if (ctx == null || ctx.expired(sessionTimeout)) {
				if (ctx != null)
					sessions.remove(sid);
				if (sessions.size() >= sessionsMax)
					purge();
				newSid = UUID.randomUUID().toString();
				ctx = new RuntimeContext(false, root.getAbsolutePath());
				ctx.getMapSession().put("sessionid", newSid);
				ctx.getMapSession().put("REMOTE_ADDRESS", addr);
				sessions.put(newSid, ctx);
			}
			ctx.touch();
		}

		String name = root.getCanonicalFile().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		byte[] body;
		try {
			Template t = cfg.getTemplate(name);
			synchronized (ctx) {
				body = render(t, ctx, request, uploaddir);
			}
		} catch (TemplateNotFoundException e) {
			error(os, HTTP_NOT_FOUND, "Not Found");
			return;
		} catch (Exception e) {
			log.error("xweb " + name + " " + e.getMessage());
			error(os, HTTP_SERVER_ERROR, "Internal Server Error");
			return;
		}
		send(os, HTTP_OK, "OK", contentType(props, name, "text/html; charset=UTF-8"), body, newSid, head);
	}

	/** 페이지를 실행해 출력을 돌려준다(모델은 SchedulePage 와 같다). &lt;#return&gt; 은 정상 종료. */
	public static byte[] render(Template t, RuntimeContext ctx, Map request, File uploaddir) throws TemplateException, IOException {
		Map model = RootModel.create();
		model.put("TEST_ON_XWEB", "1");
		model.put("_RUN_ON_XWEB_", "1");
		model.put("m1", ctx);
		model.put("request", request);
		model.put("uploaddir", uploaddir.getAbsolutePath());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Writer out = new OutputStreamWriter(bos, "UTF-8");
		try {
			t.process(model, out);
		} catch (StopException e) {
			if (!e.getMessageWithoutStackTop().startsWith("return"))
				throw e;
		} finally {
			ctx.clearStack();
		}
		out.flush();
		return bos.toByteArray();
	}

	/** 확장자(.html)별 Content-Type: xweb.properties, 없으면 JDK 기본값 */
	public static String contentType(Properties props, String name, String def) {
		int i = name.lastIndexOf('.');
		String type = props.getProperty(i < 0 ? name : name.substring(i).toLowerCase());
		if (type == null)
			type = URLConnection.guessContentTypeFromName(name);
		return type == null ? def : type;
	}

	boolean acceptable(String addr) {
		for (String p : clientPatterns) {
			if (addr.matches(p.trim()))
				return true;
		}
		return false;
	}

	/** 웹 루트 아래 파일, 또는 xweb.allowSpecificDirectory 로 허용된 디렉토리의 파일 */
	File resolve(String path) throws IOException {
		File f = new File(root, path).getCanonicalFile();
		if (f.isDirectory())
			f = new File(f, "index.ftl");
		if (f.isFile() && under(f, root))
			return f;
		f = new File(path).getCanonicalFile();
		for (File dir : specificDirs) {
			if (f.isFile() && under(f, dir))
				return f;
		}
		return null;
	}

	static boolean under(File f, File dir) throws IOException {
		return f.toPath().startsWith(dir.getCanonicalFile().toPath());
	}

	/** 세션 수가 sessionsMax 에 이르면 만료된 세션, 그래도 많으면 가장 오래 쓰지 않은 세션을 지운다 */
	void purge() {
		String oldest = null;
		long touched = Long.MAX_VALUE;
		for (Iterator<Map.Entry<String, Map>> itr = sessions.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, Map> e = itr.next();
			RuntimeContext c = (RuntimeContext) e.getValue();
			if (c.expired(sessionTimeout))
				itr.remove();
			else if (c.touched() < touched) {
				touched = c.touched();
				oldest = e.getKey();
			}
		}
		if (oldest != null && sessions.size() >= sessionsMax)
			sessions.remove(oldest);
	}

	static String cookie(String header) {
		if (header == null)
			return null;
		for (String c : header.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(COOKIE))
				return kv[1];
		}
		return null;
	}

	static void parseParams(String qs, Map<String, Object> request) throws IOException {
		for (String p : qs.split("&")) {
			String[] kv = p.split("=", 2);
			if (kv[0].length() > 0)
				request.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	/** POST 본문: form 은 파라미터로, multipart 의 파일은 uploaddir 에 저장하고 파일명을 파라미터로 */
	void readBody(InputStream is, Map<String, String> headers, Map<String, Object> request) throws IOException {
		int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
		byte[] body = new byte[len + 2];	// 앞에 CRLF: 첫 구분자도 "\r\n--boundary" 로 찾는다
		body[0] = '\r';
		body[1] = '\n';
		new DataInputStream(is).readFully(body, 2, len);
		String type = headers.getOrDefault("content-type", "");
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseParams(new String(body, 2, len, "ISO-8859-1"), request);
			return;
		}
		int b = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || b < 0)
			return;
		byte[] delim = ("\r\n--" + type.substring(b + 9).replace("\"", "")).getBytes("ISO-8859-1");
		byte[] crlf2 = "\r\n\r\n".getBytes("ISO-8859-1");
		for (int pos = indexOf(body, delim, 0); pos >= 0;) {
			int start = pos + delim.length + 2;
			int hend = indexOf(body, crlf2, start);
			int next = indexOf(body, delim, start);
			if (hend < 0 || next < hend)
				break;
			String ph = new String(body, start, hend - start, "UTF-8");
			String name = attr(ph, "name");
			String fname = attr(ph, "filename");
			if (name != null && fname == null)
				request.put(name, new String(body, hend + 4, next - hend - 4, "UTF-8"));
			else if (name != null && fname.length() > 0) {
				fname = new File(fname.replace('\\', '/')).getName();
				FileOutputStream fos = new FileOutputStream(new File(uploaddir, fname));
				fos.write(body, hend + 4, next - hend - 4);
				fos.close();
				request.put(name, fname);
			}
			pos = next;
		}
	}

	static String attr(String partHeader, String key) {
		int i = partHeader.indexOf("; " + key + "=\"");
		if (i < 0)
			return null;
		i += key.length() + 4;
		return partHeader.substring(i, partHeader.indexOf('"', i));
	}

	static int indexOf(byte[] data, byte[] pat, int from) {
		for (int i = from; i + pat.length <= data.length; i++) {
			int j = 0;
			while (j < pat.length && data[i + j] == pat[j])
				j++;
			if (j == pat.length)
				return i;
		}
		return -1;
	}

	static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = is.read()) != '\n') {
			if (c < 0)
				return sb.length() == 0 ? null : sb.toString();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	static void error(OutputStream os, int code, String msg) throws IOException {
		send(os, code, msg, "text/html; charset=UTF-8", ("<html><body><h1>" + code + " " + msg + "</h1></body></html>").getBytes("UTF-8"), null, false);
	}

	static void send(OutputStream os, int code, String msg, String type, byte[] body, String sid, boolean head) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.0 " + code + " " + msg + "\r\n");
		h.append("Server: Vela xweb\r\nDate: " + new Date() + "\r\n");
		h.append("Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n");
		if (sid != null)
			h.append("Set-Cookie: " + COOKIE + "=" + sid + "; Path=/\r\n");
		h.append("Connection: close\r\n\r\n");
		os.write(h.toString().getBytes("ISO-8859-1"));
		if (!head)
			os.write(body);
		os.flush();
	}
}
