package com.rentavo.m1vela.m1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static com.rentavo.m1vela.m1.VelaListenerTest.read;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

import com.rentavo.m1.eai.adapter.SocketSelectorThread;
import com.rentavo.m1.frwx.xconn.target.FileQSource;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;

// 리포터(VelaReporter, VelaMCITask)가 파일큐 레코드를 루프백 상대에게 보낸다 (home/config/vela/RPT1, SYN1, MCI1)
public class VelaReporterTest {

	@After
	public void stop() {
		for (SocketSelectorThread t : VelaReporter.selectThreads)
			t.shutdown();
		for (SocketSelectorThread t : VelaMCITask.selectThreads)
			t.shutdown();
		VelaReporter.selectThreads.clear();
		VelaMCITask.selectThreads.clear();
		System.clearProperty("m1.NioReporterClass");
	}

	static IPCFileQueue queue(String name, String... recs) {
		IPCFileQueue q = new IPCFileQueue(name);
		byte[] b = new byte[1024];
		for (long t; (t = q.read(b, 0, b.length)) > 0;)
			q.readCommit(t);
		for (String r : recs)
			q.write(0, r.getBytes(), 0, r.length());
		return q;
	}

	static Socket accept(ServerSocket ss) throws IOException {
		ss.setSoTimeout(15000);
		Socket s = ss.accept();
		s.setSoTimeout(5000);
		return s;
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void reporterSendsQueuedRecordsAndKeepalive() throws Exception {
		queue("RPT1Q", "r-1", "r-2");
		try (ServerSocket ss = new ServerSocket(0)) {
			String port = "" + ss.getLocalPort();
			daemon(() -> VelaReporter.main(new String[] { "RPT1", "127.0.0.1", port }));
			try (Socket s = accept(ss)) {
				assertEquals("00000003r-100000003r-200000004PING", read(s, 34));
				s.getOutputStream().write("00000007ACK:r-1".getBytes());
				// 상대가 끊으면 다시 접속해서 보낸다
			}
			queue("RPT1Q", "r-3");
			try (Socket s = accept(ss)) {
				assertEquals("00000003r-3", read(s, 11));
			}
		}
	}

	@Test
	public void failedSendIsRolledBack() throws Exception {
		IPCFileQueue q = queue("RPT1Q", "r-4");
		try (ServerSocket ss = new ServerSocket(0)) {
			SocketChannel ch = SocketChannel.open(ss.getLocalSocketAddress());
			Socket peer = ss.accept();
			peer.setSoLinger(true, 0);
			peer.close();
			Thread.sleep(100);
			FileQSource src = new FileQSource();
			src.init("RPT1Q");
			src.open(src.getTimeout());
			VelaReportAdapter a = new VelaReportAdapter();
			assertEquals(0, a.bind("RPT1#0", ch, src, null));
			try {
				a.chanceWrite(ch);
				fail("send to a reset peer");
			} catch (UncheckedIOException e) {
			}
			assertEquals(1, q.getCount());
		}
	}

	@Test
	public void syncReporterWaitsForAck() throws Exception {
		queue("SYN1Q", "s-1", "s-2");
		System.setProperty("m1.NioReporterClass", VelaSyncReportAdapter.class.getName());
		try (ServerSocket ss = new ServerSocket(0)) {
			Hashtable<String, Object> ctx = new Hashtable<String, Object>();
			FileQSource src = new FileQSource();
			src.init("SYN1Q");
			src.open(src.getTimeout());
			ctx.put("host", "127.0.0.1");
			ctx.put("port", ss.getLocalPort());
			ctx.put("source", src);
			VelaReporter.EAIReporterSelector sel = new VelaReporter.EAIReporterSelector();
			sel.config("SYN1#0", ctx);
			VelaReporter.selectThreads.add(sel);
			sel.start();
			try (Socket s = accept(ss)) {
				assertEquals("00000003s-1", read(s, 11));
				s.setSoTimeout(500);
				try {
					s.getInputStream().read();
					fail("sent before ACK");
				} catch (SocketTimeoutException e) {
				}
				s.setSoTimeout(5000);
				s.getOutputStream().write("00000007ACK:s-1".getBytes());
				assertEquals("00000003s-2", read(s, 11));
			}
		}
	}

	@Test
	public void syncRecordNotSentStaysQueued() throws Exception {
		IPCFileQueue q = queue("SYN1Q", "s-3");
		ClassProperties.global.setProperty(VelaSyncReportAdapter.class.getName() + "[SYN1#9].velaTask", "LSR2");	// sendnext 가 없다
		try (ServerSocket ss = new ServerSocket(0); SocketChannel ch = SocketChannel.open(ss.getLocalSocketAddress())) {
			FileQSource src = new FileQSource();
			src.init("SYN1Q");
			src.open(src.getTimeout());
			VelaSyncReportAdapter a = new VelaSyncReportAdapter();
			assertEquals(0, a.bind("SYN1#9", ch, src, null));
			assertFalse(a.chanceWrite(ch));
			assertEquals(1, q.getCount());
		}
	}

	@Test
	public void mciTaskLogsOnAndSends() throws Exception {
		queue("MCI1Q", "m-1");
		try (ServerSocket ss = new ServerSocket(18803)) {
			daemon(new VelaMCITask("MCI1"));
			try (Socket s = accept(ss)) {
				assertEquals("00000005LOGON00000003m-100000004PING", read(s, 13 + 11 + 12));
			}
		}
	}
}
