/*
 * Listens on a TCP port with a non-blocking NIO selector, accepts clients and passes each
 * connection's incoming bytes to a handler attached to its selection key. init must run first,
 * since it builds the selector and the listening channel. It gathers the port and IP accept/reject
 * lists from properties, then runs a FreeMarker "process" template whose runtime context can
 * override those lists and also sets the session limit, handler class, keep-alive and queues to
 * open. doTask is then called repeatedly: it accepts connections, gives them a handler and feeds
 * reads to that handler. close shuts every registered channel and the selector.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.eai.adapter.L4SocketListenerNio;
import com.rentavo.m1.eai.adapter.SocketHandlerNio;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.NonstopQ;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 요청을 받을 포트 리스닝
 * 
 */
public class VelaListenTask extends AbstractTask {

	/**
	 * Capacity of sharedBuffer, so a single read hands a handler at most 2048 bytes.
	 */
	private int BUFFER_SIZE = 2048;

	/**
	 * Holds a raw comma-separated list until init turns it into a regex with ipPattern.
	 */
	String patAccept = "*";

	String patReject = "0.0.0.0";

	Template tmplProcess = null;

	RuntimeContext ctxRuntime = new RuntimeContext();

	Map mapRootModel = RootModel.create();

	Writer nullOut = new OutputStreamWriter(new DevNullOutput());

	boolean bGogo = true;

	int port = 8800;

	/**
	 * One buffer serves every connection, so a handler must consume its bytes during handleInput
	 * before the next read clears it.
	 */
	ByteBuffer sharedBuffer = ByteBuffer.allocate(BUFFER_SIZE);

	Selector selector = null;

	ServerSocket serverSocket = null;

	ServerSocketChannel ssc = null;

	boolean keepAlive = false;

	int maxSessions = 256;

	/**
	 * Name of the template set, taken from the "velaTask" property and defaulting to the config
	 * tag.
	 */
	String velaTask = "";

	// 클라이언트 소캣 close 시 TCP_FIN 과 무관하게 강제로 close 함.
	protected boolean soLinger = false;

	/**
	 * Seconds given to setSoLinger; it is applied only to connections that fail acceptable.
	 */
	protected int soLingerTimeout = 0;

	public VelaListenTask(String tag) {
		super(tag);
		setConfig(tag);

	}


	public String ipPattern(String confValue) {
		String toks[] = confValue.split(",");
		String p1;
		confValue = "";
		for (int i = 0; i < toks.length; i++) {
			p1 = toks[i];
			p1 = p1.replace(".", "\\.");
			p1 = p1.equals("*") ? ".*" : p1.replace("*", "\\d+");
			p1 = "(" + p1 + ")";
			confValue += ((i > 0) ? "|" : "") + p1;
		}
		return confValue;

	}

	/**
	 * String.matches needs the whole address to match, so a client passes only if some accept
	 * group covers it and no reject group does.
	 */
	public boolean acceptable(Socket sock) {
		String ip = sock.getInetAddress().getHostAddress();
		return ip.matches(patAccept) && !ip.matches(patReject);
	}

	@Override
	public void init() {

		// 포트 관련
		ClassProperties cp = new ClassProperties("com.rentavo.m1.eai.process.EAIListener", getConfigTag());
		// Values are layered: properties stored under the listener class and this tag come first,
		// then this task's own properties (116-118), and finally, for the IP lists, the template's
		// process map.
		patAccept = cp.getProperty("accept", patAccept);
		patReject = cp.getProperty("reject", patReject);
		port = cp.getProperty("port", port);

		INFO("=== 디폴트값 재설정(waitOnNoData,interval)===");
		waitOnNoData = getProperty("waitOnNoData", 0);
		// 패킷 수신처리 주기
		interval = getProperty("interval", 0);

		patAccept = getProperty("accept", patAccept);
		patReject = getProperty("reject", patReject);
		port = getProperty("port", port);

		INFO("=== 디폴트값 재설정 끝 .......            ===");

		soLinger = cp.getProperty("soLinger", soLinger);
		soLingerTimeout = cp.getProperty("soLingerTimeout", soLingerTimeout);

		// 프로세스 구동 관련

		velaTask = getProperty("velaTask", getConfigTag());
		// If the template config or the "process" template is missing, init returns before the IP
		// lists are converted and before the channel is opened.
		VelaTemplates vtmpls = new VelaTemplates(velaTask);

		// 템플릿 기본 설정
		if (!vtmpls.config()) {
			System.out.println(" 템플릿 초기화에 실패했습니다. ");
			return;
		}

		// 구동에 필요한 템플릿 가져오기
		try {
			tmplProcess = vtmpls.getEventTemplate("process");
			if (tmplProcess == null) {
				System.out.println(" 프로세스  설정을 찾을 수 없습니다.(process. " + getConfigTag() + ".ftl ");
				return;
			}

			// Clearing the model and the session and stack maps means a repeated init starts the
			// template from empty state.
			mapRootModel.clear();
			ctxRuntime.getMapSession().clear();
			ctxRuntime.getMapStack().clear();

			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);

			// The rendered text is discarded; the template's effect comes only through the "m1"
			// context, which fills the process map read below.
			tmplProcess.process(mapRootModel, nullOut);

			Map mapProc = ctxRuntime.getMapProcess();

			DEBUG("=== ipPattern전 " + patAccept + " ,  " + patReject);

			// 접속패턴 만들기
			patAccept = ipPattern(RuntimeContext.getIn(mapProc, "accept", patAccept));

			patReject = ipPattern(RuntimeContext.getIn(mapProc, "reject", patReject));

			DEBUG("=== ipPattern후 " + patAccept + " ,  " + patReject);

		} catch (TemplateException e) {
			e.printStackTrace();
			// When the template fails, the property values are still converted, so acceptable
			// keeps getting regexes.
			patAccept = ipPattern(patAccept);
			patReject = ipPattern(patReject);
		} catch (IOException e) {
			e.printStackTrace();
			patAccept = ipPattern(patAccept);
			patReject = ipPattern(patReject);
		}

		// 최대 연결개수 설정
		maxSessions = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "maxSessions", maxSessions);

		// 논-스톱큐 구동을 위한 설정
		String[] fqnms = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "nonstopQ", "").split(",");
		// Blank names are skipped; a queue whose open returns a negative code stops init before
		// the socket is bound.
		for (String fqnm : fqnms) {
			fqnm = fqnm.trim();
			if (fqnm.equals("")) {
				continue;
			}
			NonstopQ nstpQ = new NonstopQ(fqnm);
			nstpQ.setSleepOnNoData(300);
			int r = nstpQ.open();
			if (r < 0) {
				System.out.println(" NonstopQ open error " + fqnm + " " + r);
				return;
			} else {
				System.out.println(" NonstopQ service started for Q:" + fqnm);
			}
		}

		// The template's value defaults to "true", overriding the field's false.
		keepAlive = Boolean.parseBoolean(RuntimeContext.getIn(ctxRuntime.getMapProcess(), "keepAlive", "true"));

		INFO("STARTING... " + getConfigTag() + " " + port + " >>>>>");
		INFO("accept IP's=" + patAccept);
		INFO("reject IP's=" + patReject);


		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			serverSocket = ssc.socket();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(port);
			serverSocket.bind(inetSocketAddress);
			selector = Selector.open();
			// Only the accept interest is registered here; client channels add read interest in
			// doTask.
			ssc.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			ERROR("Unable to setup environment", e);
			return;
		}
	}

	@Override
	public void close() {
		if (selector != null) {
			for (Object k : selector.keys()) {
				try {
					((SelectionKey) k).channel().close();
				} catch (IOException e) {
					ERROR("채널 닫기 오류", e);
				}
			}
			try {
				selector.close();
			} catch (IOException e) {
				ERROR("셀렉터 닫기 오류", e);
			}
		}
		if (ssc != null) {
			try {
				ssc.close();
			} catch (IOException e) {
				ERROR("서버소켓 닫기 오류", e);
			}
		}
	}

	/**
	 * Each call waits at most 200 ms and handles one batch of selected keys, returning 0 when
	 * nothing is ready or on a select error. It returns -1 only when a configured handler class
	 * cannot be created.
	 */
	@Override
	public int doTask() {
		// 리드 이벤트(값을 받아야하므로 위에서 연결만 처리후, 이후 대기를 한다.)
		SocketChannel channel = null;
		try {
			// 최대 200ms 동안 준비된 채널을 기다림
			int nRdy01 = selector.select(200);
			if (nRdy01 == 0)
				return 0;
			long tstamp0 = System.currentTimeMillis();
			Set keySet = selector.selectedKeys();
			Iterator itor = keySet.iterator();
			while (itor.hasNext()) {
				// This local shadows the SelectionKey class, so later uses such as
				// SelectionKey.OP_READ are static accesses through the variable.
				SelectionKey SelectionKey = (SelectionKey) itor.next();
				// Handled keys must be taken out of the selected set, or the next select reports
				// them again.
				itor.remove();
				Socket socket = null;
				channel = null;
				if (SelectionKey.isAcceptable()) { // accept only
					try {
						channel = ssc.accept();
						// A non-blocking accept returns null when no connection is pending.
						if (channel == null) {
							ERROR("accept오류 : 대기 소켓이 타임아웃 되었습니다.");
							continue;
						}
						socket = channel.socket();
						socket.setTcpNoDelay(true);
						socket.setKeepAlive(keepAlive);
						
						channel = socket.getChannel();
					} catch (IOException e) {
						ERROR("accept오류 freemem=" + Runtime.getRuntime().freeMemory(), e);
						continue;
					}
					if (channel != null) {
						try {
							Object o = null;
							// Clients outside the lists are not closed; they are registered with
							// an L4SocketListenerNio handler instead.
							if (acceptable(socket) == true) {
								DEBUG("새 접속: " + socket);
								// The key count includes the listening channel's key, so a limit
								// of 256 allows 255 clients; this is also why the log below
								// subtracts 1.
								if (maxSessions != 0 && selector.keys().size() >= maxSessions) {
									INFO("새 접속: " + socket + " 허용치 초과. 현재 " + selector.keys().size() + "개 활성 연결.");
									channel.close();
								} else {
									channel.configureBlocking(false);
									/* 바로 읽기를 Regist한다 */
									SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ);

									// 핸들러 클래스를 가져오고, 엡테어가 표준 클래스인지, 사용자 클래스 인지, 여기서 구분해 줘야 한다.(loadclass시)

									String hClsNm = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "adapterClass",
											"");
									if (hClsNm.equals("")) {
										o = new VelaListenAdapter();

									} else {
										try {
											o = (SocketHandlerNio) Class.forName(hClsNm).newInstance();

										} catch (InstantiationException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
										}
										if (o == null) {
											/* 예외처리 조건을 좀더 넣도록 해야한다. */
											return -1;
										}
									}

									// 핸들러 초기화가 성공하지 못하면 소켓을 닫는다.
									if (((SocketHandlerNio) o).bind(getConfigTag(), channel, null, null) >= 0) {
										newKey.attach(o);
										INFO("새 접속허용: " + socket + " 현재 "
												+ (selector.keys().size() - 1)
												+ "개 활성 연결." + o.getClass().getName());
									} else {
										ERROR("핸들러 초기화 실패 . 세션 끊기");
										channel.close();
										newKey.cancel();
									}
								}
							} else {
								DEBUG("L4 접속: " + socket);
								if (soLinger) {
									socket.setSoLinger(soLinger, soLingerTimeout);
								}
								// Registry 만하고 읽기를 위임한다.
								channel.configureBlocking(false);
								SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ);
								SocketHandlerNio sockhdlr = new L4SocketListenerNio();
								sockhdlr.bind(getConfigTag(), channel, null, null);
								newKey.attach(sockhdlr);

							} // acceptable(sock)
						} catch (IOException e) {
							ERROR("채널 등록실패", e);
							SelectionKey clientKey = channel.keyFor(selector);
							if (clientKey != null) {
								clientKey.cancel();
							}
							channel.close();
						}
					}
				} // doAccept
				// The listening key is never readable, and a newly accepted key is not in this
				// batch, so only established clients reach here.
				if (SelectionKey.isReadable()) { // read only
					SocketChannel socketChannel = (SocketChannel) SelectionKey.channel();
					sharedBuffer.clear();
					// SocketChannel 의 read(sharedBuffer)는 읽을 바이트가 없는 경우 즉시 리턴하며, 리턴값은 읽은 바이트 개수이다.
					// 클라이언트가 FIN신호를 보내면 소켓채널은 readable이 되고 -1을 리턴한다.
					int bytes = -1;
					try {
						// Reads continue until read returns 0 (socket drained, connection kept) or
						// -1 (peer sent FIN). A negative handleInput result forces the close path
						// with -2.
						while ((bytes = socketChannel.read(sharedBuffer)) > 0) {
							sharedBuffer.flip();
							DEBUG("패킷수신 " + bytes + " bytes:" + socketChannel.socket().getRemoteSocketAddress());

							SocketHandlerNio sch = (SocketHandlerNio) SelectionKey.attachment();

							// 처리 오류, 소캣닫기
							if (sch != null && sch.handleInput(socketChannel, sharedBuffer) < 0) {
								bytes = -2;
								break;
							}
							sharedBuffer.clear();
						}
						// 오류 : IOException 을 처리한다.
					} catch (IOException e) {
						ERROR("소켓 IO 오류:", e);
						SelectionKey.cancel();
						bytes = -2;
					} catch (Exception e) {
						ERROR("소켓 처리 오류:", e);
						SelectionKey.cancel();
						bytes = -3;
					}
					// 오류처리
					if (bytes <= -1) {
						try {
							INFO("소켓 닫기. Closing..." + socketChannel.socket().getRemoteSocketAddress());
							SocketHandlerNio sch = (SocketHandlerNio) SelectionKey.attachment();
							if (sch != null) {
								sch.close();
							}
							socketChannel.close();
						} catch (IOException e) {
							ERROR("소켓닫기 오류 !", e);
						} finally {
							SocketHandlerNio sch = (SocketHandlerNio) SelectionKey.attachment();
							if (sch != null) {
								sch.close();
							}

							SelectionKey.cancel();
						}
					}
				} // finish readable
				// The time is measured from the start of the batch, so once it passes 3 s the
				// warning repeats for every later key in that batch.
				long tSelectLoop = System.currentTimeMillis() - tstamp0;
				if (tSelectLoop > 3000) {
					ERROR("Next(3초초과)..." + tSelectLoop + " freeMem=" + Runtime.getRuntime().freeMemory());
				}
			} // while(selectedKeys)
			return 0;
		} catch (IOException e) {
			ERROR("셀렉트 중 오류.", e);
			return 0;
		}
	}

	@Override
	public int idle(long t) {
		// No idle-time work; all processing happens in doTask.
		return 0;
	}
}
