package com.rentavo.m1vela.m1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.test.VelaBMT;

// 리스너(VelaListenTask, VelaListenTaskWithSend)를 루프백 포트에 띄우고 home/config/vela/LSR1, LSR2 템플릿으로 주고받는다
public class VelaListenerTest {

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// VelaListener.main 처럼 포트를 설정에 넣고 작업을 스레드로 띄운다
	static int start(String tag, java.util.function.Function<String, AbstractTask> task) throws Exception {
		int port = freePort();
		ClassProperties.global.setProperty("com.rentavo.m1.eai.process.EAIListener[" + tag + "].port", "" + port);
		Thread t = new Thread(task.apply(tag));
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100; i++)
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		throw new IOException("listener not up");
	}

	static Socket connect(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(3000);
		return s;
	}

	static String read(Socket s, int n) throws IOException {
		byte[] b = new byte[n];
		new DataInputStream(s.getInputStream()).readFully(b);
		return new String(b);
	}

	@Test
	public void lengthFramedTelegramsAreAcked() throws Exception {
		int port = start("LSR1", VelaListenTask::new);
		try (Socket s = connect(port)) {
			OutputStream out = s.getOutputStream();
			out.write("00000002hi00000003abc0000".getBytes());
			out.flush();
			Thread.sleep(100);
			out.write("0002xy".getBytes());
			assertEquals("00000006ACK:hi00000007ACK:abc00000006ACK:xy", read(s, 14 + 15 + 14));
			// 헤더가 숫자가 아니면 버리고 연결을 끊는다
			out.write("XXXXXXXXjunk".getBytes());
			assertEquals(-1, s.getInputStream().read());
		}
		// 전문 중간에 끊긴 상대 뒤에도 리스너는 계속 받는다
		try (Socket s = connect(port)) {
			s.getOutputStream().write("00000010abc".getBytes());
		}
		try (Socket s = connect(port)) {
			s.getOutputStream().write("00000002ok".getBytes());
			assertEquals("00000006ACK:ok", read(s, 14));
		}
		// accept 에 들지 않는 주소(127.0.0.2)는 L4 로 받아서 버린다
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			s.setSoTimeout(500);
			s.getOutputStream().write("00000002hi".getBytes());
			try {
				s.getInputStream().read();
				assertTrue("L4 connection got a reply", false);
			} catch (SocketTimeoutException e) {
			}
		}
	}

	@Test
	public void delimiterFramedTelegramsAreAcked() throws Exception {
		int port = start("LSR2", VelaListenTask::new);
		try (Socket s = connect(port)) {
			OutputStream out = s.getOutputStream();
			out.write("a\r\nEND\r\nb\r\nEN".getBytes());
			out.flush();
			Thread.sleep(100);
			out.write("D\r\n".getBytes());
			assertEquals("ACK:a\r\nEND\r\nACK:b\r\nEND\r\n", read(s, 24));
		}
	}

	@Test
	public void listenerWithSendPushesSendnext() throws Exception {
		int port = start("LSR1", VelaListenTaskWithSend::new);
		try (Socket s = new Socket()) {	// L4(127.0.0.2)가 접속했다 끊어도 리스너는 계속 받는다
			s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
		}
		try (Socket s = connect(port)) {
			assertEquals("00000004PUSH", read(s, 12));
			s.getOutputStream().write("00000002hi".getBytes());
			assertEquals("00000006ACK:hi", read(s, 14));
		}
	}

	// VelaBMT 의 리스너 어댑터 경로: EAI_LSNR301 템플릿, 짧은 전문은 스크립트 오류(-1)
	@Test
	public void bmtRunsListenerAdapterTemplates() {
		VelaBMT bmt = new VelaBMT();
		assertEquals(0, bmt.bind("EAI_LSNR301", null, null, null));
		byte[] msg = "00000030020110512vasapp2 1725010313777301".getBytes();
		assertEquals(0, bmt.handleReceivedMsg(null, msg, msg.length));
		assertEquals(-1, bmt.handleReceivedMsg(null, msg, 20));
	}
}
