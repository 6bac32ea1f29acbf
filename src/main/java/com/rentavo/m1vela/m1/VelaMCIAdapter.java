/*
 * Sends queued records over a socket by handing each one to a FreeMarker template. On each write
 * chance, sendNext takes one marked record from the bound source queue and runs the send template
 * with the record and the ack and duplicate-key helpers bound. It commits the record when the
 * template sets "return" true, and otherwise rolls it back. When the queue is empty it
 * periodically runs the keep-alive template, and outside the configured work hours it only touches
 * the source and waits a second. Every template run reuses and first clears the shared
 * mapRootModel and ctxRuntime, so template runs must not overlap.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaMCIAdapter extends VelaListenAdapter {

	/**
	 * 가동시간
	 * 
	 * 기본 00-60
	 * 
	 */
	String workTimeStart = "00";
	String workTimeEnd = "60";
	
	int timeoutAck = 10000;
	
	ByteBuffer bb0size = ByteBuffer.allocate(1);
	
	/**
	 * Minimum milliseconds between keep-alive template runs; a keep-alive template can replace it
	 * by setting "sleep".
	 */
	long keepAliveSleep = 100L;
	/**
	 * Time of the last keep-alive run; starting at 100 makes the first empty poll run it at once,
	 * since 100 + 100 is below any current clock value.
	 */
	long keepAliveTime = 100L;
	
	/**
	 * Runs the keep-alive template and returns the "return" value it set, or false when there is
	 * no such template or it fails.
	 */
	public boolean doIdle() {
		if(tmplKeepAlive==null)
			return false;
		// Clearing the stack and root model keeps values from the previous template run from
		// leaking into this one.
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("send", new MethodAck());
		mapRootModel.put("M1_ACK", new MethodAck());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		mapRootModel.put("M1_ISDUPKEY", new MethodIsDupKey());
		boolean br = false;
		try {
			// Template output is shown only when the root logger level is DEBUG and is discarded
			// otherwise.
			Writer wout 
				= Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)
					? sysOut
					: nullOut;
			tmplKeepAlive.process(mapRootModel, wout);
					
			br = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", false);
						
			// -1 marks that the template set no "sleep", leaving the current interval in place.
			long sleep = RuntimeContext.getIn(ctxRuntime.getMapStack(), "sleep", -1);
			if(sleep != -1)
				keepAliveSleep = sleep;
			
		} catch (TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트).", e);
			br = false;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류.", e);
			br = false;
		} finally {
			ctxRuntime.clearStack();
		}
		return br;
	}
	
	/**
	 * Returns true only when the send template accepted and committed one record; every other path
	 * returns false or ends the process.
	 */
	public boolean sendNext(SocketChannel socketChannel) {
		XSource src = getSource();
		if(src==null) {
			FATAL("발송큐가 null입니다.");
			System.exit(-1);
			return false;
		}
		
		if(TimeTool.isInTime(workTimeStart,workTimeEnd)==false) {
			DEBUG("발송시간대 아님. 설정 " + workTimeStart + "-" + workTimeEnd);
			src.touch();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {e.printStackTrace();}
			return false;
		}
				
		// A negative result ends the process; zero means nothing is queued.
		int r = src.readMark(1, 100);
		if(r<0) {
			FATAL("발송큐가 접근오류 ." + r + " " + src);
			System.exit(-1);
		} 
		else if(r==0) {
			// With keepAliveSleep 100 and a last run at 5000, the keep-alive runs again at the
			// first empty poll at or after 5100.
			if(keepAliveSleep + keepAliveTime<= System.currentTimeMillis()) {
				doIdle();
				keepAliveTime = System.currentTimeMillis();
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		} 
		
		// Copies the marked record into iBuffer; r is the number of bytes read.
		r = src.readMarked(0, iBuffer, 0, iBuffer.length);
		if(r<=0) {
			FATAL("발송큐가 읽기오류 ." + r);
			src.readRollback();
			System.exit(-1);
		}
		
		if(tmplSendNext==null)
			return false;
		
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("send", new MethodAck());
		mapRootModel.put("M1_ACK", new MethodAck());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		mapRootModel.put("M1_ISDUPKEY", new MethodIsDupKey());
		
		// Wraps only the first r bytes and exposes them under both names.
		ByteSequence bs = new ByteSequence(iBuffer, 0, r);
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);
		boolean br = false;
		long sleepOnError = 5000;
		
		try {
			Writer wout 
				= Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)
					? sysOut
					: nullOut;
			tmplSendNext.process(mapRootModel, wout);
					
			br = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", false);
			// The template may change the wait used after an error; the default is 5000 ms.
			sleepOnError = RuntimeContext.getIn(ctxRuntime.getMapStack(), "sleepOnError", sleepOnError);
			
			if(br)
				src.readCommit(1, false);
			return br;
		} catch (TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트). sleep=" + sleepOnError, e);
			br = false;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류. sleep=" + sleepOnError, e);
			br = false;
		} finally {
			// Rolls back whenever br is false, including a normal template run that returns false,
			// so the record stays queued to be read again.
			if(br==false) {
				src.readRollback();
			}
		}
		
		// only reached after a template error
		if(sleepOnError>0) {
			try {
				Thread.sleep(sleepOnError);
			} catch (InterruptedException e) {e.printStackTrace();}
		}

		return br;
	}
		
	/**
	 * Always reporting writable makes the selector keep offering write chances, each of which
	 * tries one send.
	 */
	@Override
	public boolean writable() {return true;}	
	
	@Override
	public boolean chanceWrite(SocketChannel socketChannel) {
		return sendNext(socketChannel);
	}
	
	
	/**
	 * Runs the "connection" event template once after the base bind; template errors are only
	 * logged and the base result is returned unchanged.
	 */
	@Override
	public int bind(String configTag, SocketChannel sockchnnl, XSource source, XTarget target) {
		int r = super.bind(configTag, sockchnnl, source, target);
		INFO("Handler::bind(source:="+source+",target:="+target);
		
		VelaTemplates vtmpls = VelaTemplates.getGlobal(configTag, Integer.MAX_VALUE);
		Template tmplConnection = vtmpls.getEventTemplate("connection");
		if(tmplConnection!=null) {
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("send", new MethodAck());
			mapRootModel.put("M1_ACK", new MethodAck());
			mapRootModel.put("isDupKey", new MethodIsDupKey());
			mapRootModel.put("M1_ISDUPKEY", new MethodIsDupKey());
			try {
				Writer wout 
				= Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)
					? sysOut
					: nullOut;
				tmplConnection.process(mapRootModel, wout);
			} catch (TemplateException e) {
				ERROR("커넥션 템플릿 처리중 오류", e);
			} catch (IOException e) {
				ERROR("커넥션 템플릿 처리중 오류", e);
			}
		} else {
			INFO("커넥션 템플릿 없음");
		}
		
		
		return r;
	}
}
