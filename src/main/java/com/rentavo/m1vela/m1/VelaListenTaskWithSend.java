/*
 * Runs a non-blocking TCP listener as a repeating task. init merges accept/reject patterns, port
 * and linger settings from class and task properties, then runs the "process" FreeMarker template
 * for its side effects on ctxRuntime. The process map that fills supplies the final accept/reject
 * lists, maxSessions, nonstopQ names, keepAlive and adapterClass, after which init binds a server
 * channel to a selector. Each doTask call restores write interest on sockets whose send pause has
 * ended, selects for up to 200 ms, and then handles accept, read and write readiness per key
 * through the handler attached to that key. doTask depends on the selector and server channel that
 * init creates.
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
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VelaListenTaskWithSend extends AbstractTask {
    /**
     * Read only once, when sharedBuffer is allocated at field initialisation, so each read call
     * takes at most 2048 bytes.
     */
    private int BUFFER_SIZE = 2048;
	/**
	 * Holds a config-style list until init passes it through ipPattern; acceptable then uses the
	 * resulting regex, e.g. "*" becomes "(.*)".
	 */
	String patAccept = "*";
	String patReject = "0.0.0.0";
	Template tmplProcess = null;
	RuntimeContext ctxRuntime = new RuntimeContext();
	Map mapRootModel = RootModel.create();
	/**
	 * Template output written here is thrown away; the template is run only for what it stores in
	 * ctxRuntime.
	 */
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	
	boolean bGogo = true;	
	int port = 8800;
	/**
	 * One buffer serves every channel, so its contents are valid only during a single handleInput
	 * call; the next read clears it.
	 */
	ByteBuffer sharedBuffer = ByteBuffer.allocate(BUFFER_SIZE);
	Selector selector = null;
	ServerSocket serverSocket = null;	
	ServerSocketChannel ssc = null;
    /**
     * init overwrites this from the process map's keepAlive entry, which defaults to "true".
     */
    boolean keepAlive = false;  
    /**
     * A value of 0 disables the limit. The check counts selector.keys(), which includes the server
     * channel's own key, so 256 allows 255 clients.
     */
    int maxSessions = 256;

    
    /**
     * Set by init, defaulting to the config tag, and names the template set that VelaTemplates
     * loads.
     */
    String velaTask = "";

    protected boolean soLinger = false;
    protected int soLingerTimeout = 0;
    //------------------------------------------
    // 송신을 잠시 멈춘 소켓과 쓰기 감시를 다시 켤 시각(ms)
    Map<SocketChannel, Long> sendSkipSockets = new HashMap<>();
    //------------------------------------------

	public VelaListenTaskWithSend(String tag) {
		super(tag);
	}

	/**
	 * 설정된 패턴값을 정규표현식으로 바꿔 줍니다. 
	 */
    public String ipPattern(String confValue) {
        String[] toks = confValue.split(",");
        confValue = "";
        for( int i=0; i<toks.length; i++ ){
            String p1 = toks[i];
            p1 = p1.replace(".", "\\.");
            p1 = p1.equals("*") ? ".*" : p1.replace("*", "\\d+");
            p1 = "(" + p1 + ")";
            confValue += ((i>0)?"|":"") + p1 ; 
        }
        return confValue;
    }

    /**
     * 접속허용 IP 통과 여부.
     */
	public boolean acceptable(Socket sock) {
		String ip = sock.getInetAddress().getHostAddress();
		return ip.matches(patAccept) && !ip.matches(patReject);  
	}

	@Override
	public void init() {
		//[1]설정 가져오기		
		ClassProperties cp = new ClassProperties("com.rentavo.m1.eai.process.EAIListener", this.getConfigTag());
		this.patAccept = cp.getProperty("accept", this.patAccept);
		this.patReject = cp.getProperty("reject", this.patReject);
		this.port = cp.getProperty("port", this.port);
		//--------------
		INFO("=== 디폴트값 재설정(waitOnNoData,interval)===");		
		// These inherited timing fields default to 0 unless the task properties set them.
		this.waitOnNoData = this.getProperty("waitOnNoData", 0);
		this.interval  = this.getProperty("interval", 0); 
		//--------------
		this.patAccept = this.getProperty("accept", this.patAccept);
		this.patReject = this.getProperty("reject", this.patReject);
        this.port = this.getProperty("port", this.port);
        INFO("=== 디폴트값 재설정 끝 .......            ===");        
        
        // The linger settings come only from class properties, not from the task properties.
        this.soLinger = cp.getProperty("soLinger", soLinger);
		this.soLingerTimeout = cp.getProperty("soLingerTimeout", soLingerTimeout);

		this.velaTask = this.getProperty("velaTask", this.getConfigTag());
        //[2] 템플릿생성 엔진 가져오기 
		VelaTemplates vtmpls = new VelaTemplates(this.velaTask);
		// If template setup fails, init returns before the server socket and selector are created.
		if( ! vtmpls.config() ){
		    System.out.println(" 템플릿 초기화에 실패했습니다. ");
		    return;
		}
		try{
	        tmplProcess = vtmpls.getEventTemplate("process");
	        if( tmplProcess == null ){
	            System.out.println(" 프로세스 " 
                    + " 설정을 찾을 수 없습니다.(process. " + this.getConfigTag() + ".ftl ");
	            return;
	        }
	        // 처리기 셋팅대로 설정값 새로고침.
            mapRootModel.clear();
	        ctxRuntime.getMapSession().clear();
            ctxRuntime.getMapStack().clear();
            mapRootModel.put("TASKNAME", this.getConfigTag());
            mapRootModel.put("m1", ctxRuntime);
            
            tmplProcess.process(mapRootModel, nullOut);
            Map mapProc = ctxRuntime.getMapProcess();            
            DEBUG("=== ipPattern전 " + this.patAccept  + " ,  " + this.patReject);             
            // The process map values fall back to the values already merged, and are converted to
            // regex only here. The catch block converts the current values instead when the
            // template fails.
            this.patAccept = ipPattern(RuntimeContext.getIn(mapProc, "accept", this.patAccept) );
            this.patReject = ipPattern(RuntimeContext.getIn(mapProc, "reject", this.patReject) );
            DEBUG("=== ipPattern후 " + this.patAccept  + " ,  " + this.patReject); 
		}
		catch(TemplateException | IOException e){e.printStackTrace(); this.patAccept = ipPattern(this.patAccept); this.patReject = ipPattern(this.patReject);}
		//---------------------
		maxSessions = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "maxSessions", maxSessions);
        // nonstopQ is a comma-separated list and blank entries are skipped. A negative result from
        // open() stops init before the listening socket is bound.
        String[] fqnms = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "nonstopQ", "").split(",");
        for( String fqnm: fqnms ){
            fqnm = fqnm.trim();
            if( fqnm.equals("") ) continue;
            NonstopQ nstpQ = new NonstopQ( fqnm );
            nstpQ.setSleepOnNoData(300);
            int r = nstpQ.open();
            if( r < 0 ){
                System.out.println(" NonstopQ open error " + fqnm + " " + r );
                return;
            }
            System.out.println(" NonstopQ service started for Q:" + fqnm);
        }
        //----------------------
		keepAlive = Boolean.parseBoolean(
					RuntimeContext.getIn(ctxRuntime.getMapProcess(), "keepAlive", "true") 
					);
		//------------
        INFO("STARTING... " + this.getConfigTag() + " " + this.port + " >>>>>");
		INFO("accept IP's="+this.patAccept);
		INFO("reject IP's="+this.patReject);
        try{
			// The server channel must be non-blocking so it can be registered for OP_ACCEPT and
			// polled by doTask's select loop.
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			serverSocket = ssc.socket();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(this.port);
			serverSocket.bind(inetSocketAddress);

			selector = Selector.open();
			ssc.register(selector, SelectionKey.OP_ACCEPT);
		}catch(IOException e){
		    ERROR("Unable to setup environment", e);
			return;
		}		
	}

	@Override
	public void close() {
		try {
			if( selector != null ){
				// Every registered channel is closed, including the server channel, before the
				// selector itself is closed.
				for( SelectionKey k : selector.keys() ) k.channel().close();
				selector.close();
			}
			if( ssc != null ) ssc.close();
		} catch( IOException e ){
			ERROR("닫기 오류", e);
		}
	}

	@Override
	public int doTask() {
        //--------------------
        // 대기 시간이 지난 소켓은 다시 쓰기 감시를 켜고 목록에서 뺀다
        if( ! sendSkipSockets.isEmpty() ){            
            // For example, a socket paused at 1000 ms for 500 ms is stored with 1500. It is
            // skipped while cur is 1499 and restored once cur reaches 1500.
            long cur = System.currentTimeMillis();
            Iterator<Map.Entry<SocketChannel, Long>> itr = sendSkipSockets.entrySet().iterator();
            while( itr.hasNext() ){ 
                Map.Entry<SocketChannel, Long> eItem = itr.next();
                if( cur < eItem.getValue() ) continue;
                try{
	                SocketChannel socketChannel = eItem.getKey();
	                if( socketChannel.isConnected() && socketChannel.isRegistered() ){
	                    SelectionKey selectionKey = socketChannel.keyFor(selector);
	                    selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	                }
                }catch( Exception e ){
                
                }finally{
	                // The entry is removed even when restoring interest fails, so a closed channel
	                // drops out of the list.
	                itr.remove();
                }
            }
        }
        //--------------------
		try{
			// When nothing is ready within 200 ms, doTask returns at once; the skip list is
			// rechecked on every call.
			int count = selector.select(200);
			if (count == 0 ) return 0;
			long tstamp0 = System.currentTimeMillis();
			
			Set keySet = selector.selectedKeys(); 
			Iterator itor = keySet.iterator();			
			while( itor.hasNext() ){
				SelectionKey selectionKey = (SelectionKey)itor.next();
				// The selector never removes keys from its selected set, so without this a handled
				// key would be processed again on the next pass.
				itor.remove();
				Socket socket = null;
				SocketChannel channel = null;
				//---------------------------------
				if( selectionKey.isAcceptable() ){					
					try{
						channel = ssc.accept();
						// A non-blocking accept returns null when no connection is actually
						// pending.
						if( channel == null ){
						    ERROR("accept오류 : 대기 소켓이 타임아웃 되었습니다.");
						    continue;
						}
						
						socket = channel.socket();
						socket.setTcpNoDelay(true);
						socket.setKeepAlive(this.keepAlive);
						channel = socket.getChannel();
					}catch(IOException e){
					    ERROR("accept오류 freemem=" + Runtime.getRuntime().freeMemory(),e);
						continue;
					}
					if( channel != null ){
						try{	
						    Object o = null;
							// Peers that fail the IP patterns are still registered, but only for
							// reads and with an L4SocketListenerNio handler.
							if( acceptable(socket) ){
						        DEBUG("새 접속: " + socket);
						        //--------------------------------------------------------
						        if( 0 != maxSessions && selector.keys().size() >= maxSessions  ){
						            INFO("새 접속: " + socket + " 허용치 초과. 현재 "+ selector.keys().size()+"개 활성 연결.");
						            channel.close();
						        }
						        else{
						        //--------------------------------------------------------
							    channel.configureBlocking(false);
							    // Registering for both read and write means chanceWrite is tried
							    // whenever the socket can take data.
							    SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE );
					            //------------------------------------------
					            String hClsNm = RuntimeContext.getIn(ctxRuntime.getMapProcess(), "adapterClass", "");					            
					            if( hClsNm.equals("") ) {
					                o = new VelaListenAdapter(); 
					            }else{
	                                try {
	                                    o = (SocketHandlerNio) (Class.forName(hClsNm)).newInstance();
	                                } catch (InstantiationException e) {
	                                    e.printStackTrace();
	                              } catch (IllegalAccessException e) {
	                                  e.printStackTrace();
	                              } catch (ClassNotFoundException e) {
	                                  e.printStackTrace();
	                              }
	                              if( o == null )  return -1;
					            }
					            //------------------------------------------
					            if( ((SocketHandlerNio)o).bind(this.getConfigTag(), channel, null, null) >= 0 ){
					                newKey.attach( o );
								    INFO("새 접속허용: " + socket + " 현재 "+ (selector.keys().size()-1)+"개 활성 연결." + o.getClass().getName());
					            }
					            else{
					                ERROR("핸들러 초기화 실패 . 세션 끊기");
					                channel.close();
					                newKey.cancel();
					            }
						        }
							}
							else{
		                        DEBUG("L4 접속: " + socket);
		                        // The linger option is applied only to connections that fail the
		                        // IP patterns.
		                        if( soLinger ) socket.setSoLinger(soLinger, soLingerTimeout);
		                        channel.configureBlocking(false);
		                        SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ);
		                        SocketHandlerNio sockhdlr = new L4SocketListenerNio();
		                        sockhdlr.bind( this.getConfigTag(), channel, null, null );
		                        newKey.attach( sockhdlr );
							}
						} catch( IOException e){							
                            ERROR("채널등록실패", e);
							// The key is cancelled only if registration got far enough to create
							// one.
							SelectionKey clientKey = channel.keyFor(selector);
							if( clientKey != null ) clientKey.cancel();
							channel.close();							
						}
					}
				}//end of isAcceptable
				//---------------------------------------------------------------------------------
				if( selectionKey.isReadable() ){					
					SocketChannel socketChannel = (SocketChannel)selectionKey.channel();					
					sharedBuffer.clear();
					int bytes = -1;
					try{	
						// Reading continues until read returns 0 (drained) or -1 (end of stream).
						// A negative handleInput result forces bytes to -2 so the connection is
						// closed below, as it also is after any exception.
						while( (bytes = socketChannel.read(sharedBuffer) ) > 0 ){                            
						    sharedBuffer.flip();
                            INFO("패킷수신 " + bytes + " bytes:"+socketChannel.socket().getRemoteSocketAddress());
							SocketHandlerNio sch = (SocketHandlerNio) selectionKey.attachment();
							if( null != sch ){
							    if( sch.handleInput(socketChannel, sharedBuffer) < 0 ){
	                                bytes = -2;
	                                break;
	                            }
							}
							sharedBuffer.clear();
						}
					}catch(IOException e){						
					    ERROR("소켓 IO 오류:", e);
						selectionKey.cancel();
						bytes = -2;
					}catch(Exception e){
					    ERROR("소켓 처리 오류:", e);
						selectionKey.cancel();
						bytes = -3;
					}
				
					// The finally block closes the handler and cancels the key even when closing
					// the socket throws.
					if( bytes <= -1 ){
						try{							
						    INFO("소켓 닫기. Closing..." + socketChannel.socket().getRemoteSocketAddress());
		                    SocketHandlerNio sch = (SocketHandlerNio)selectionKey.attachment();
				            if( null != sch ){
				                if( sch instanceof VelaListenAdapter ) ((VelaListenAdapter)sch).onClose();
				                sch.close();
				            }
							socketChannel.close();
						}catch(IOException e){
                            ERROR("소켓닫기 오류 !", e);
						}finally{
		                    SocketHandlerNio sch = (SocketHandlerNio)selectionKey.attachment();
		                    if( null != sch ) sch.close();
		                    //-----------------------
							selectionKey.cancel();
						}
					}
				}
				//------------------------------------
				try{
	                // The read branch may already have cancelled this key in the same pass, and
	                // isWritable then throws CancelledKeyException, which is ignored here.
	                if( selectionKey.isWritable() ){                 
	                    SocketChannel socketChannel = (SocketChannel)selectionKey.channel();
	                    SocketHandlerNio sch = (SocketHandlerNio)selectionKey.attachment();
	                    if( null != sch && sch.writable() ){
	                        if( ! sch.chanceWrite(socketChannel) ){
	                            // When chanceWrite fails, a positive value pauses write interest
	                            // for that many ms, a negative value closes the connection, and 0
	                            // leaves it to be retried on the next select. Other handler types
	                            // always get 0.
	                            long t = (sch instanceof VelaListenAdapter) ? ((VelaListenAdapter)sch).getOutputParamLong() : 0;
	                            if( 0 < t ){
	                                // t(ms) 동안 쓰기 감시를 끈다
	                                selectionKey.interestOps(SelectionKey.OP_READ);
	                                sendSkipSockets.put(socketChannel, System.currentTimeMillis() + t );
	                            }
	                            else if( 0 > t ){
	                                try{                         
	                                    INFO("소켓 닫기 from chanceWrite. Closing..." + socketChannel.socket().getRemoteSocketAddress());
	                                    ((VelaListenAdapter)sch).onClose();
	                                    sch.close();
	                                    socketChannel.close();
	                                }catch(IOException e){
	                                    ERROR("소켓닫기 오류 !", e);
	                                }finally{	                                  
	                                    SocketHandlerNio schClose = (SocketHandlerNio)selectionKey.attachment();
	                                    if( null != schClose ) schClose.close();
	                                    selectionKey.cancel();
	                                }
	                            }
	                        }
	                    }
	                }
				}catch(CancelledKeyException e){
				}
				//--------------------------------------------------------------------------------- 
				long tSelectLoop = System.currentTimeMillis() - tstamp0;
				if( tSelectLoop > 3000 ){
				    ERROR("Next(3초초과)..." + tSelectLoop + " freeMem=" + java.lang.Runtime.getRuntime().freeMemory() );
				}
			}//end of while itor.hasNext()
		}catch(IOException e){
            ERROR("셀렉트 중 오류.", e);
        }
		return 0;
	}
	@Override
	public int idle(long t) {
		// No idle work is done.
		return 0;
	}
}
