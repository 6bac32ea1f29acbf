/*
 * Serves as a socket handler that, whenever its channel may be written, takes one record from its
 * source queue and runs the send template over it, with acknowledge and duplicate-key helper
 * functions in the template model. The record is committed only when the template leaves "return"
 * true on the runtime stack; otherwise it is rolled back for a later try. Outside the sending
 * window the handler only waits, and on an empty queue it runs the keep-alive template. Each call
 * rebuilds the shared ctxRuntime stack and mapRootModel before running a template.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaReportAdapter extends VelaListenAdapter {

	/**
	 * Bounds of the sending window passed to TimeTool.isInTime before every read; outside it
	 * sendNext sleeps one second and sends nothing.
	 */
	String workTimeStart = "00";
	String workTimeEnd = "60";
	int timeoutAck = 10000;
	ByteBuffer bb0size = ByteBuffer.allocate(1);

	public VelaReportAdapter() {
	}

	/**
	 * Returns the keep-alive template's "return" stack value, or false when there is no keep-alive
	 * template or the template fails.
	 */
	public boolean doIdle() {
		if (tmplKeepAlive == null)
			return false;
		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("send", new MethodAck());
		mapRootModel.put("M1_ACK", new MethodAck());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		mapRootModel.put("M1_ISDUPKEY", new MethodIsDupKey());
		boolean br = false;
		try {
			// Template output is echoed to sysOut only while the root logger is at DEBUG;
			// otherwise it is discarded.
			Writer wout = Logger.getRootLogger() != null
					&& Logger.getRootLogger().getLevel().equals(Level.DEBUG)  ? this.sysOut : this.nullOut;
			tmplKeepAlive.process(mapRootModel, wout);
			br = RuntimeContext.getIn(ctxRuntime.getMapStack(),
					"return", false);
		} catch (TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트).", e);
			return false;
		} catch (IOException e) {
			ERROR("읽기 처리중 오류.", e);
			return false;
		}finally {
			// Clearing the stack here means a failed run leaves no values behind for the next
			// template call.
			ctxRuntime.clearStack();
		}
		return br;
	}

	public boolean sendNext(SocketChannel socketChannel) {
		XSource src = this.getSource();
		if (src == null) {
			FATAL("발송큐가 null입니다.");
			System.exit(-1);
			return false;
		}
		// The source is touched before the one-second pause, and no record is marked.
		if (!TimeTool.isInTime(workTimeStart, workTimeEnd)) {
			DEBUG("발송시간대 아님. 설정 " + workTimeStart + "-" + workTimeEnd);
			src.touch();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
		// Marks at most one record. A negative result exits the process, and zero means the queue
		// is empty, so keep-alive runs and the call waits five seconds.
		int r = src.readMark(1, 100);
		if (r < 0) {
			FATAL("발송큐가 접근오류 ." + r + " " + src);
			System.exit(-1);
		} else if (r == 0) {
			doIdle();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
		// Copies the marked record into iBuffer, and r becomes its length.
		r = src.readMarked(0, iBuffer, 0, iBuffer.length);
		if (r <= 0) {
			FATAL("발송큐가 읽기오류 ." + r);
			src.readRollback();
			System.exit(-1);
		}
		if (tmplSendNext == null)
			return false;

		ctxRuntime.getMapStack().clear();
		mapRootModel.clear();
		mapRootModel.put("m1", ctxRuntime);
		mapRootModel.put("send", new MethodAck());
		mapRootModel.put("M1_ACK", new MethodAck());
		mapRootModel.put("isDupKey", new MethodIsDupKey());
		mapRootModel.put("M1_ISDUPKEY", new MethodIsDupKey());
		ByteSequence bs = new ByteSequence(iBuffer, 0, r);
		mapRootModel.put("received", bs);
		mapRootModel.put("M1_INPUT", bs);
		boolean br = false;
		// The default pause in milliseconds, which the template may replace through
		// "sleepOnError". The pause also follows a success, so a template that sets return=true
		// and sleepOnError=0 commits and continues at once.
		long sleepOnError = 5000;
		try {
			Writer wout = Logger.getRootLogger() != null
					&& Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? this.sysOut : this.nullOut;
			tmplSendNext.process(mapRootModel, wout);
			br = RuntimeContext.getIn(ctxRuntime.getMapStack(),"return", false);
			sleepOnError = RuntimeContext.getIn(ctxRuntime
					.getMapStack(), "sleepOnError", sleepOnError);
			// A commit happens only inside the try, so an exception can never commit the record.
			if(br) src.readCommit(1, false);
		} catch (TemplateException e) {
			ERROR("읽기 처리중 오류(스크립트). sleep=" + sleepOnError, e);
		} catch (IOException e) {
			ERROR("읽기 처리중 오류. sleep=" + sleepOnError, e);
		}
		finally {
			// the queue record is only consumed when the script reports success
			if (!br)
				src.readRollback();
		}
		if (sleepOnError > 0)
			try {
				Thread.sleep(sleepOnError);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		return br;
	}

	@Override
	public boolean writable() {
		return true;
	}

	@Override
	public boolean chanceWrite(SocketChannel socketChannel) {
		return sendNext(socketChannel);
	}

	@Override
	public int bind(String configTag, SocketChannel sockchnnl,
			XSource source, XTarget target) {
		int r = super.bind(configTag, sockchnnl, source , target);
		INFO("Handler::bind(source:=" + source + ",target:=" + target);
		return r;
	}
}
