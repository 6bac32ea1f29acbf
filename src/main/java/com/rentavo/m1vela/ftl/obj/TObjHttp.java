/*
 * Exposes HTTP requests to FreeMarker templates as a hash. The keys post, put, update and get
 * return callable method models, while responseHeader and responseData read back the result of the
 * latest request made on the same object. Each method model checks its template arguments and then
 * calls httpPost or httpGet. These open an HttpURLConnection, apply headers, send any payload and
 * read the whole body into a ByteSequence, which is stored with the header fields in shared fields
 * before the status code is returned. A template must therefore make a request before reading
 * responseData or responseHeader, and each new request replaces the previous result.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.MapForHashModel;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TObjHttp implements TemplateHashModel
{
	/**
	 * Body of the last request that reached the read loop, replaced on every such request; null
	 * until then.
	 */
	ByteSequence responseData = null;
	/**
	 * Streams are kept in fields so the finally blocks can close them; both are reset to null
	 * after closing.
	 */
	InputStream  in = null;
	OutputStream out = null;
	Map<String, List<String>> responseHeader =null;

	/**
	 * One class serves every verb that sends a body; the constructor fixes the HTTP method string
	 * for each instance.
	 */
	class PostMethod implements TemplateMethodModelEx
	{
		String method = "POST";
		private PostMethod(String m)
		{
			method = m;
		}
		
		public Object exec(List args) throws TemplateModelException
		{
			if(args.size()<2)
				throw new TemplateModelException("post method needs   1+ paramerters(targetURL,bs,+) ");

			// Expects a URL scalar, a ByteSequence body, then an optional start, length and header
			// hash; any other types for the first two arguments fall through to the exception
			// below.
			if(args.get(0) instanceof SimpleScalar  &&  args.get(1) instanceof ByteSequence)
			{
				String targetURL = args.get(0).toString();
				ByteSequence bs = (ByteSequence) args.get(1);
				
				// By default this sends from bs.start() with length bs.getPosition(): a sequence
				// starting at 0 with position 10 sends base bytes 0 to 9, while extra arguments
				// "4" and "6" send bytes 4 to 9.
				int s=bs.start(), sz=bs.getPosition();
				MapForHashModel headMap=null;
				
				if(args.size()>=3)
					s = Integer.parseInt( args.get(2).toString().trim() );
				if(args.size()>=4)
					sz = Integer.parseInt( args.get(3).toString().trim() );
				if(args.size()>=5)
				{
					if(args.get(4) instanceof TemplateHashModelEx)
					{
						headMap = new MapForHashModel((TemplateHashModelEx) args.get(4));
					}else
					{
						throw new TemplateModelException("5th parameter must be HashMap ");
					}
				}
				
				return httpPost(method, targetURL, bs.getBaseBytes(), s, sz, headMap);
			}
			throw new TemplateModelException("post method has  SimpleScalar param and ByteSequence param ");
		}
		
	};

	TemplateMethodModelEx DoPost  = new PostMethod("POST");
	TemplateMethodModelEx DoPut   = new PostMethod("PUT");
	/**
	 * The update key maps to a second PUT model, so put and update send the same verb.
	 */
	TemplateMethodModelEx DoUpdate= new PostMethod("PUT");

	TemplateMethodModelEx DoGet = new TemplateMethodModelEx() {
		
		public Object exec(List args) throws TemplateModelException
		{
			if(args.size()<1)
				throw new TemplateModelException("get method needs   1+ paramerters(targetURL[, content header map]) ");

			// Only the URL is required and it is taken by toString without a type check; an
			// optional header hash may follow.
			String targetURL = args.get(0).toString();
			MapForHashModel headMap=null;
			
			if(args.size()>=2)
			{
				if(args.get(1) instanceof TemplateHashModelEx)
				{
					headMap = new MapForHashModel((TemplateHashModelEx) args.get(1));
				}else
				{
					throw new TemplateModelException("2nd parameter must be HashMap ");
				}
			}
			return httpGet(targetURL, headMap);
		}
	};
	
	/**
	 * Returns the status code, -1 for a malformed URL or -2 for any other I/O failure. It returns
	 * 0 when the protocol is not HTTP or HTTPS, in which case nothing is sent and the stored
	 * response stays unchanged.
	 */
	public int httpPost(String method, String url, byte[] payload, int start, int length, Map headMap)
	{
		int ret=0;
		try{
			URL urlConn = new URL( url );
			// Upper-casing before startsWith lets both http and https through, which keeps the
			// HttpURLConnection cast valid.
			if(urlConn.getProtocol().toUpperCase().startsWith("HTTP"))
			{
				HttpURLConnection http = (HttpURLConnection) urlConn.openConnection();
				// Connect timeout is 2 seconds and the default read timeout is 30 seconds, both in
				// milliseconds.
				http.setConnectTimeout(2000);
				http.setReadTimeout(30000);
				http.setDoOutput(true);
				http.setRequestMethod(method);
				
				if(headMap != null)
				{
					Iterator<Map.Entry> itr = headMap.entrySet().iterator();
					while(itr.hasNext())
					{
						Map.Entry e = itr.next();
						// "time-out" is not sent as a header; it overrides the read timeout
						if(e.getKey().equals("time-out"))
						{
							String time=e.getValue().toString();
							// Only an all-digit value is applied, in milliseconds; other values
							// are dropped without error, and the entry is still not sent.
							boolean flag = Pattern.matches("^[0-9]*$", time);
							if(flag)
								http.setReadTimeout(Integer.parseInt(time));
							continue;
						}
							
						http.setRequestProperty(e.getKey().toString(), e.getValue().toString());
					}
				}
				
				http.connect();
				out=http.getOutputStream();
				
				out.write(payload,start,length);
				out.flush();
				out.close();
				
				// Reading the code completes the request; the error stream is non-null only when
				// the server sent an error body, so it is tried first.
				ret=http.getResponseCode();
				// read the error body when there is one, otherwise the normal body
				in = http.getErrorStream();
				if(in==null)
					in=http.getInputStream();
				int rBytes=0;
				byte [] bs = new byte[1024];
				ByteArrayOutputStream bot = new ByteArrayOutputStream(1024);
				// Copies the body in 1 KB chunks until read signals end of stream.
				while(in!=null && (rBytes=in.read(bs))>0)
				{
					bot.write(bs,0,rBytes);
				}

				responseData = new ByteSequence(bot.toByteArray(), 0,bot.size());
				responseHeader=http.getHeaderFields();
				http.disconnect();
			}
		}catch(MalformedURLException e){
			ret=-1;
			e.printStackTrace();
		}catch (IOException e) {
			ret=-2;
			e.printStackTrace();
		}finally{
			if(out!=null)
				try {
					out.close();
					out=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(in!=null)
				try {
					in.close();
					in=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return ret;
	}

	/**
	 * Has the same return codes as httpPost; no body is written, so out normally stays null here.
	 */
	public int httpGet(String url, Map headMap)
	{
		int ret=0;
		try{
			URL urlConn = new URL( url );
			if(urlConn.getProtocol().toUpperCase().startsWith("HTTP"))
			{
				HttpURLConnection http = (HttpURLConnection) urlConn.openConnection();
				http.setConnectTimeout(2000);
				http.setReadTimeout(30000);
				http.setDoOutput(false);
				http.setRequestMethod("GET");
				
				if(headMap != null)
				{
					Iterator<Map.Entry> itr = headMap.entrySet().iterator();
					while(itr.hasNext())
					{
						Map.Entry e = itr.next();
						// "time-out" is not sent as a header; it overrides the read timeout
						if(e.getKey().equals("time-out"))
						{
							String time=e.getValue().toString();
							boolean flag = Pattern.matches("^[0-9]*$", time);
							if(flag)
								http.setReadTimeout(Integer.parseInt(time));
							continue;
						}
						
						http.setRequestProperty(e.getKey().toString(), e.getValue().toString());
					}
				}

				http.connect();
				in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
				int rBytes=0;
				byte [] bs = new byte[1024];
				ByteArrayOutputStream bot = new ByteArrayOutputStream(1024);
				while(in!=null && (rBytes=in.read(bs))>0)
				{
					bot.write(bs,0,rBytes);
				}

				responseData = new ByteSequence(bot.toByteArray(), 0,bot.size());
				responseHeader=http.getHeaderFields();
				ret=http.getResponseCode();
				http.disconnect();
			}
		}catch(MalformedURLException e){
			ret=-1;
			e.printStackTrace();
		}catch (IOException e) {
			ret=-2;
			e.printStackTrace();
		}finally{
			if(out!=null)
				try {
					out.close();
					out=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(in!=null)
				try {
					in.close();
					in=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return ret;
	}

	@Override
	public TemplateModel get(String key) throws TemplateModelException
	{
		if(key.equals("post"))
			return DoPost;
		if(key.equals("put"))
			return DoPut;
		if(key.equals("update"))
			return DoUpdate;
		if(key.equals("get"))
			return DoGet;
		if(key.equals("responseHeader"))
			return new VelaObjectWrapper().wrap(responseHeader);
		
		if(key.equals("responseData"))
			return responseData;
		return null;
	}

	@Override
	public boolean isEmpty() throws TemplateModelException
	{
		// Always reports non-empty, since the method keys exist whatever the state.
		return false;
	}

	public static TemplateModel newInstance()
	{
		return new TObjHttp();
	}

}
