/*
 * Serves each decoded HTTP request on a Netty 3 channel. It first rejects clients whose IP matches
 * none of NettyWebServer.clientPatterns. It then gathers query parameters and POST fields into a
 * Hashtable and moves uploaded files into NettyWebServer.uploaddir. Finally it resolves the path
 * under the canonical root. Non-.ftl files are returned raw, and .ftl files are rendered by
 * FreeMarker through Worker.render with a fresh RuntimeContext. Every reply goes through send,
 * which closes the connection after writing.
 */
package com.rentavo.netty3.handler;

import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;
import com.rentavo.m1vela.m1.Worker;
import com.rentavo.netty3.NettyWebServer;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.multipart.Attribute;
import org.jboss.netty.handler.codec.http.multipart.FileUpload;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;

/**
 * NettyWebServer 의 HTTP 요청 처리 (Worker 의 Netty 판): .ftl 렌더링, 정적 파일, 업로드(upload-dir).
 * 요청마다 새 RuntimeContext 를 m1 으로 쓴다.
 */
public class ConnectionHandler extends SimpleChannelUpstreamHandler {

	static Logger log = Logger.getRootLogger();

	/**
	 * Stored in canonical form so that the startsWith containment check compares like with like
	 * against canonical request files.
	 */
	File root;
	/**
	 * Shared by every request this handler serves; templates are looked up by names relative to
	 * root.
	 */
	Configuration cfg = new Configuration();

	public ConnectionHandler(File root) {
		try {
			this.root = root.getCanonicalFile();
			cfg.setDirectoryForTemplateLoading(this.root);
		} catch (IOException e) {
			log.error("netty http root " + e.getMessage());
		}
		cfg.setObjectWrapper(new VelaObjectWrapper());
		// Template errors propagate to messageReceived's catch block and become a 500 response.
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		cfg.setLogTemplateExceptions(false);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// The cast requires the pipeline to deliver a complete HttpRequest; anything else throws
		// and reaches exceptionCaught.
		HttpRequest req = (HttpRequest) e.getMessage();
		String addr = ((InetSocketAddress) e.getRemoteAddress()).getAddress().getHostAddress();
		boolean accepted = false;
		for (String p : NettyWebServer.clientPatterns)
			accepted |= addr.matches(p.trim());
		if (!accepted) {
			send(e, HttpResponseStatus.FORBIDDEN, "text/plain", "403 Forbidden".getBytes());
			return;
		}

		QueryStringDecoder qs = new QueryStringDecoder(req.getUri());
		Hashtable<String, Object> request = new Hashtable<String, Object>();
		// Only the first value of a repeated parameter is kept: ?a=1&a=2 gives a=1.
		for (Map.Entry<String, List<String>> p : qs.getParameters().entrySet())
			request.put(p.getKey(), p.getValue().get(0));
		if (req.getMethod().equals(HttpMethod.POST)) {
			HttpPostRequestDecoder dec = new HttpPostRequestDecoder(req);
			// Body fields are stored after the query parameters, so a POST field overrides a query
			// parameter of the same name.
			for (InterfaceHttpData d : dec.getBodyHttpDatas()) {
				if (d instanceof Attribute)
					request.put(d.getName(), ((Attribute) d).getValue());
				else if (d instanceof FileUpload && ((FileUpload) d).getFilename().length() > 0) {
					// getName keeps only the last path component of the client's file name, so
					// "dir/a.png" is stored as a.png, and that bare name goes into the request
					// map.
					String fname = new File(((FileUpload) d).getFilename()).getName();
					((FileUpload) d).renameTo(new File(NettyWebServer.uploaddir, fname));
					request.put(d.getName(), fname);
				}
			}
			// Releases the decoder's temporary data after uploads have been moved out.
			dec.cleanFiles();
		}

		// Canonicalizing resolves ".." and links before the containment check below.
		File f = new File(root, qs.getPath()).getCanonicalFile();
		if (f.isDirectory())
			f = new File(f, "index.ftl");
		if (!f.isFile() || !f.toPath().startsWith(root.toPath())) {
			send(e, HttpResponseStatus.NOT_FOUND, "text/plain", "404 Not Found".getBytes());
			return;
		}
		// FreeMarker template names use '/', so root/a/b.ftl becomes "a/b.ftl".
		String name = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		if (!name.endsWith(".ftl")) {
			// Falls back to application/octet-stream when Worker.contentType finds no type for the
			// name.
			send(e, HttpResponseStatus.OK, Worker.contentType(NettyWebServer.props, f.getName(), "application/octet-stream"), Files.readAllBytes(f.toPath()));
			return;
		}
		byte[] body;
		try {
			body = Worker.render(cfg.getTemplate(name), new RuntimeContext(false, root.getAbsolutePath()), request, NettyWebServer.uploaddir);
		} catch (Exception ex) {
			log.error("netty http " + name + " " + ex.getMessage());
			send(e, HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/plain", "500 Internal Server Error".getBytes());
			return;
		}
		send(e, HttpResponseStatus.OK, "text/html; charset=UTF-8", body);
	}

	/**
	 * Sets Content-Type and Content-Length from the byte array and closes the channel once the
	 * write completes, so each connection carries a single response.
	 */
	static void send(MessageEvent e, HttpResponseStatus status, String type, byte[] body) {
		HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		res.headers().set(HttpHeaders.Names.CONTENT_TYPE, type);
		HttpHeaders.setContentLength(res, body.length);
		res.setContent(ChannelBuffers.wrappedBuffer(body));
		e.getChannel().write(res).addListener(ChannelFutureListener.CLOSE);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		log.error("netty http " + e.getCause());
		e.getChannel().close();
	}
}
