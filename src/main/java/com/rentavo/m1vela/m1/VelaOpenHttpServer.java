/*
 * Runs a JDK HttpServer whose request handling is driven by FreeMarker templates. main configures
 * logging from the first argument and runs the "session" template once to read server settings
 * (paths, pool sizes, queue size, backlog) from the session map. It then registers one
 * SimpleHandlerMT per path and starts the server on a thread pool fed by a bounded queue.
 * SimpleHandlerMT gives each worker thread its own SimpleHandler, so buffers, root model and
 * runtime context are reused per thread. SimpleHandler reads the request body, runs the "domap"
 * template on it and writes back a status plus the bytes the template left in its result buffer.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@Deprecated
public class VelaOpenHttpServer {
	private static Logger logger = null;
	/**
	 * 1인수 - configTag
	 * 2인수 - Listen Port (선택)
	 * session 템플릿의 contexts(<Path명:configTag명,...>)가 미설정시 defaultPath + configTag 로 기동
	 */
	public static void main(String[] args) {
		// Turns off Nagle buffering on sockets of the JDK HTTP server; it has to be set before
		// HttpServer.create so it applies.
		System.setProperty("sun.net.httpserver.nodelay","true");
		int corePoolSize = 5;
		int maximumPoolSize  = 8;
		long keepAliveTime = 30;
		int arrayBlockingQueueSize = 20;
		int socketBackLog = 0;
		String defaultPath = "/";
		String[] contexts = null;
		int port = 443;

		Log4jConf.config( args[0] );
		logger = Logger.getLogger( VelaOpenHttpServer.class );

		if (args.length < 1) {
			logger.error("최소(1) 인자 미달로 인한 강제 종료: ConfigTag");
			System.exit( 0 );
		}
		if (args.length > 1) {
			// Without a second argument the port stays 443; a non-numeric value throws
			// NumberFormatException here.
			port = Integer.parseInt(args[1]);
		}

        ArrayBlockingQueue<Runnable> abQueue = null;
		Map mapRootModel= RootModel.create();
		RuntimeContext ctxRuntime = new RuntimeContext();
		Writer nullOut = new OutputStreamWriter( new DevNullOutput() );
		Writer sysOut  = new OutputStreamWriter( System.out );

		Template tmplSession = null;

		VelaTemplates vtmpls = new VelaTemplates( args[0] );
		if (!vtmpls.config()) {
			logger.fatal("템플릿 초기화에 실패했습니다.");
		}
		tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			logger.fatal(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
		}
		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			// Template output is echoed to stdout only when the root logger level is DEBUG,
			// otherwise it is discarded.
			Writer wout = Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals( Level.DEBUG) ? sysOut	: nullOut;

			tmplSession.process(mapRootModel, wout);
			// The value is a comma list of path:tag pairs, e.g. "/a:tagA,/b:tagB" gives two
			// entries; an absent value splits into a single empty string, which selects
			// single-path mode below.
			contexts = RuntimeContext.getIn(ctxRuntime.getMapSession(), "contexts", "").split(",");
			// Each getIn call returns the current local value when the session map lacks the key,
			// so the defaults above survive.
			defaultPath = RuntimeContext.getIn(ctxRuntime.getMapSession(), "defaultPath", defaultPath);
			corePoolSize =  RuntimeContext.getIn( ctxRuntime.getMapSession(), "corePoolSize",  corePoolSize);
			maximumPoolSize =  RuntimeContext.getIn( ctxRuntime.getMapSession(), "maximumPoolSize",  maximumPoolSize);
			keepAliveTime =  RuntimeContext.getIn( ctxRuntime.getMapSession(), "keepAliveTime",  keepAliveTime);
			arrayBlockingQueueSize = RuntimeContext.getIn( ctxRuntime.getMapSession(), "qsize",  arrayBlockingQueueSize);
			socketBackLog = RuntimeContext.getIn( ctxRuntime.getMapSession(), "socketBackLog",  socketBackLog);

			logger.info("[설정] defaultPath=" + defaultPath);
			logger.info("[설정] corePoolSize=" + corePoolSize);
			logger.info("[설정] maximumPoolSize=" + maximumPoolSize);
			logger.info("[설정] keepAliveTime=" + keepAliveTime);
			logger.info("[설정] arrayBlockingQueueSize=" + arrayBlockingQueueSize);
			logger.info("[설정] socketBackLog=" + socketBackLog);

			// The session template reports success through "return" in the stack map; a missing
			// value counts as success.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if (!rm) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				logger.error("세션초기화  처리오류:" + errmsg + " r=" + rm);
			}
		}  catch (TemplateException e) {
			logger.error("세션초기화  처리중 오류(스크립트).", e);
		} catch (IOException e) {
			logger.error("세션초기화  처리중 오류.", e);
		} catch (Exception e) {
			logger.error("세션초기화  처리중 오류.", e);
		} finally {
			// Clears the stack map even after a failure so no per-run values stay behind.
			ctxRuntime.clearStack();
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(port), socketBackLog );

            abQueue = new ArrayBlockingQueue<Runnable>( arrayBlockingQueueSize );
            // Single-path mode registers defaultPath with the first argument as its config tag.
            if( contexts == null || ( contexts.length <= 1 && contexts[0].equals("") ) ) {
                logger.info("Single path:" + defaultPath + ", hadle config:" + args[0]);
                server.createContext(defaultPath, new SimpleHandlerMT(args[0], abQueue));
            }else {
                for( String context : contexts ) {
                    String[] del = context.split(":");
                    // Entries without exactly one colon, such as "/a" or "/a:b:c", are skipped
                    // without a log line.
                    if ( del.length == 2 ) {
                        String path = del[0].trim();
                        String tag = del[1].trim();
                        logger.debug("path:" + path + ", hadle config:" + tag );
                        server.createContext( path, new SimpleHandlerMT( tag, abQueue ) );
                    }
                }
            }
			// With the defaults (core 5, queue 20, max 8) five exchanges run, the next twenty wait
			// in the queue, then up to three more threads start; any further exchange is rejected
			// by the executor.
			server.setExecutor( new ThreadPoolExecutor( corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, abQueue ) );

			/*  @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 서버 실행 @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ */
			server.start();
			logger.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@["+args[0]+"] Server Started at [" + System.currentTimeMillis() + "]@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Dispatches each exchange to a SimpleHandler owned by the calling thread, since SimpleHandler
	 * keeps mutable per-request state.
	 */
	static class SimpleHandlerMT implements HttpHandler {
		// 스레드별 SimpleHandler 보관
		Hashtable<Thread, HttpHandler> handlerContexts = new Hashtable<Thread, HttpHandler>();
		String configTag = "";
        /**
         * Static, so each two-argument constructor overwrites it; main passes the same queue to
         * every handler, which is only read for debug sizes.
         */
        static ArrayBlockingQueue<Runnable> abQueue = null;
		public SimpleHandlerMT( String configTag ) {
			this.configTag = configTag;
		}
        public SimpleHandlerMT( String configTag, ArrayBlockingQueue<Runnable> abQueue ) {
            this.configTag = configTag;
            SimpleHandlerMT.abQueue = abQueue;
        }
		public void handle(HttpExchange exchange) {
			Thread mykey = Thread.currentThread();
			SimpleHandler sh = null;
			synchronized ( handlerContexts ) {
				sh = (SimpleHandler)handlerContexts.get(mykey);
				if (sh == null) {
					sh = new SimpleHandler(configTag);
					// init runs while holding the lock, so the first request on a new thread loads
					// templates while other threads wait to look up theirs.
					sh.init();
					handlerContexts.put(mykey, sh);
				}
				int contextsSize = handlerContexts.size();
				logger.debug("HandlerContexts Size:[" + contextsSize + "]");
				// 종료된 스레드의 핸들러 정리
				if(contextsSize > 1000) {
					Iterator<Map.Entry<Thread,HttpHandler>> itr = handlerContexts.entrySet().iterator();
					while(itr.hasNext()){
						Map.Entry<Thread,HttpHandler> e = itr.next();
						if( !e.getKey().isAlive() ){
							itr.remove();
						}
					}
				}
                logger.debug("HandlerContexts Alive Thread Size:[" + handlerContexts.size() + "]");
                logger.debug("ArrayBlockingQueue Size:[" + abQueue.size() + "]");
                logger.debug("ArrayBlockingQueue remainingCapacity:[" + abQueue.remainingCapacity() + "]");

			}
			// Runs outside the lock because this handler is used by the current thread alone.
			sh.handle(exchange);
		}
	}

	/**
	 * Holds fixed buffers and a reused root model, so one instance must serve only one request at
	 * a time.
	 */
	static class SimpleHandler implements HttpHandler {
		Template tmplSession = null;
		Template tmplAgent = null;
		String configTag = "";
		/**
		 * Response buffer of 20 KB exposed to the template as "target"; mappedSize tells how many
		 * of its bytes to send.
		 */
		byte[] dataRslt = new byte[20 * 1024];
		/**
		 * Request bodies are read into this 1 MB buffer; bytes past its end are not read.
		 */
		byte[] bodybytes = new byte[1024 * 1024];
		Map mapRootModel= new LinkedHashMap();
		RuntimeContext ctxRuntime = new RuntimeContext();
		Writer nullOut = new OutputStreamWriter( new DevNullOutput() );
		Writer sysOut  = new OutputStreamWriter( System.out );

		public SimpleHandler(String configTag) {
			this.configTag  = configTag;
		}
		public void init() {
			VelaTemplates vtmpls = new VelaTemplates( configTag );
			if (!vtmpls.config()) {
				logger.error("템플릿 초기화에 실패했습니다.");
			}
			tmplSession = vtmpls.getEventTemplate("session");
			if (tmplSession == null) {
				logger.error(vtmpls.getAbsolutePath("session") + "은 셋팅되지 않음.(미사용).");
			}
			tmplAgent = vtmpls.getEventTemplate("domap");
			if (tmplAgent == null) {
				logger.error(vtmpls.getAbsolutePath("domap") + "가 존재하지 않습니다. [강제 종료]");
				// A missing domap template stops the whole process, not only this handler.
				System.exit(0);
			}
			try {
				// 거래 Stack Context 초기화
				ctxRuntime.getMapStack().clear();
				mapRootModel.clear();
				mapRootModel.put("m1", ctxRuntime);
				mapRootModel.put("TASKNAME", configTag);
				Writer wout = Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals( Level.DEBUG)
						? sysOut
						: nullOut;
				// 세션 처리가 없는 경우 실행으로 전환합니다.
				if ( tmplSession == null) {
					// Without a session template the handler still serves requests with domap
					// alone.
					return;
				}
				tmplSession.process(mapRootModel, wout);
				// A failed session result is only logged; the handler stays registered and keeps
				// serving.
				boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
				if ( rm ) {
					return;
				}else {
					String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
					logger.error("세션초기화  처리오류:" + errmsg + " r=" + rm);
					return;
				}
			} catch (TemplateException e) {
				logger.error("세션초기화  처리중 스크립트 오류.", e );
				return;
			} catch (IOException e) {
				logger.error("세션초기화  처리중 IO오류.", e);
				return;
			} catch (Exception e) {
				logger.error("세션초기화  처리중 오류.", e );
				return;
			} finally {
				ctxRuntime.clearStack();
			}
		}
		public void handle(HttpExchange exchange) {
			logger.debug(exchange.getRequestURI().getPath() +" Handler Called");
			long startTime = System.currentTimeMillis();
			InputStream in  = exchange.getRequestBody();
			OutputStream os = null;
			int tot = 0;
			int rbytes = 0;
			// Zeroing removes bytes left by a longer previous request.
			Arrays.fill( bodybytes, (byte)0 );
			// Reads until EOF or until the buffer is full; e.g. a 3000-byte body arriving in
			// chunks sums into tot = 3000 and the next read returns -1.
			try {
				while (tot < bodybytes.length && (rbytes = in.read( bodybytes, tot, bodybytes.length - tot ) ) >= 0) tot += rbytes;

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Exposes only the tot bytes actually read as INPUTDATA.
			ByteSequence inputdata = new ByteSequence( bodybytes, 0, tot );
			ByteSequence ackdata = new ByteSequence( dataRslt, 0, dataRslt.length );

			// The model and stack are reset each request so values from the previous exchange on
			// this thread do not leak in.
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", configTag);
			mapRootModel.put("INPUTDATA", inputdata );
			mapRootModel.put("target", ackdata );
			Writer wout = Logger.getRootLogger() != null
					&& Logger.getRootLogger().getLevel().equals( Level.DEBUG)
					? sysOut
					: nullOut;

			try {
				logger.debug("tmplAgent Called");
				// 실제 거래 Call 처리 템플릿=>스크립트
				tmplAgent.process(mapRootModel, wout);
				// Only a positive "return" gives 200; zero, negative or missing gives 400.
				int rslt = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0 );
				// Used as Content-Length; with 0, sendResponseHeaders selects chunked encoding and
				// the body stays empty here.
				int responseDataSize = RuntimeContext.getIn(ctxRuntime.getMapStack(),"mappedSize",0);
				if ( rslt  > 0 ) {
					logger.info("RPTACK : 200");
					exchange.sendResponseHeaders( 200, responseDataSize ); // CONTENT LENGTH
				}else {
					logger.info("RPTACK : 400");
					exchange.sendResponseHeaders( 400 ,responseDataSize ); // CONTENT LENGTH
				}
				os = exchange.getResponseBody();
				if ( responseDataSize > 0 ) {
					// Logs the whole 20 KB buffer, not only the bytes being sent.
					logger.debug("RPTACK BODY["+ new String(dataRslt)+"]");
					os.write( dataRslt, 0, responseDataSize );
				}else {
					logger.debug("RPTACK BODY Size 0");	
				}
				// Closing the body stream ends the exchange; nulling the references stops the
				// finally block from closing them again.
				os.close();
				os = null;
				in.close();
				in = null;
				logger.debug("소요시간 [" + (System.currentTimeMillis() - startTime) + "]");
			} catch (TemplateException e) {
				e.printStackTrace();
				try {
					// A template error answers 400 with an empty chunked body; the stream obtained
					// here is closed in finally.
					exchange.sendResponseHeaders(400, 0);
					os= exchange.getResponseBody();
					logger.info("Template Exception - RPTACK : 400");
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes whichever streams the normal path did not reach, whatever exception
				// occurred.
				if ( os != null ) try {os.close(); os=null;} catch (IOException ioe) {ioe.printStackTrace();}
				if ( in != null ) try {in.close(); in=null;} catch (IOException ioe) {ioe.printStackTrace();}
			}
		}
	}
}
