package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ParseException;

// sendhttpjson(url, body [, headers [, {method, connectTimeout, readTimeout, charset}]])
// JSON 을 보내고 응답을 {status, headers, body, json} 으로 돌려준다. 연결 오류는 status -2 와 error.
class MethodHttpSendResJson implements TemplateMethodModelEx {
	@SuppressWarnings("unchecked")
	@Override
	public Object exec(List args) throws TemplateModelException {
		if (args.size() < 2)
			throw new TemplateModelException("sendhttpjson method needs 2+ parameters(url, body [, headers [, options]])");
		Object opts = args.size() > 3 ? args.get(3) : null;
		String charset = RuntimeContext.getIn(opts, "charset", "UTF-8");
		String method = RuntimeContext.getIn(opts, "method", "POST");
		Object body = args.get(1);
		String text = (body instanceof TemplateScalarModel) ? body.toString()
				: (body instanceof TemplateHashModelEx || body instanceof TemplateSequenceModel) ? RuntimeMethods.obj2json(body) : String.valueOf(body);

		Map<String, Object> res = new LinkedHashMap<String, Object>();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(args.get(0).toString()).openConnection();
			con.setRequestMethod(method);
			con.setConnectTimeout(RuntimeContext.getIn(opts, "connectTimeout", 2000));
			con.setReadTimeout(RuntimeContext.getIn(opts, "readTimeout", 30000));
			con.setRequestProperty("Content-Type", "application/json; charset=" + charset);
			if (args.size() > 2 && args.get(2) instanceof TemplateHashModelEx) {
				for (Map.Entry<Object, Object> h : (Iterable<Map.Entry<Object, Object>>) new MapForHashModel((TemplateHashModelEx) args.get(2)).entrySet())
					con.setRequestProperty(h.getKey().toString(), String.valueOf(h.getValue()));
			}
			if (!method.equals("GET")) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(text.getBytes(charset));
				out.close();
			}
			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			String rbody = in == null ? "" : new String(in.readAllBytes(), charset);
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet())
				if (h.getKey() != null) headers.put(h.getKey(), String.join(", ", h.getValue()));
			res.put("status", status);
			res.put("headers", headers);
			res.put("body", rbody);
			try {
				res.put("json", RuntimeContext.parseJsonValue(rbody, true));
			} catch (ParseException e) {
				res.put("json", null);
			}
		} catch (IOException e) {
			res.put("status", -2);
			res.put("error", e.toString());
		}
		return res;
	}
}
