package com.rentavo.m1vela.ftl;

import static org.junit.Assert.*;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 큐 작업(IPC 채널, 파일큐, 경보와 검증)을 home/config/vela/queue 의 스크립트로 Vela 를 통해 실행한다
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QueueTest {

	@BeforeClass
	public static void emptyQueues() throws IOException {
		for (String d : new String[] { "fileq", "ipc" }) {
			File f = new File(VelaTest.HOME, d);
			if (f.exists())
				try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
		}
	}

	static String run(String script) {
		return VelaTest.script("queue/" + script + ".ftl");
	}

	@Test
	public void j1FileQueueWriterAndReaderProcesses() throws Exception {
		Object[] w = VelaTest.vela("", null, "-output=stdout", "queue/fileq-write.ftl");
		assertTrue(w[0].toString(), w[0].toString().contains("write1=5,6\nwriteN=3\ncount=5\n"));
		Object[] r = VelaTest.vela("", null, "-output=stdout", "queue/fileq-read.ftl");
		assertTrue(r[0].toString(), r[0].toString().contains("first=first\nnext=second\nrollback=2 count=5\n"
				+ "read=first\nread=second\nread=batch-a\nread=batch-b\nread=batch-c\ncommit=5 count=0\nempty=0\n"));
	}

	@Test
	public void j2IpcChannel() {
		assertEquals("touch=0,0\nqueue: open=0 write=9 touch=0 close=0\nqwrite=0\nremains=2\n"
				+ "qRead=via queue\nqRead=via qwrite\nempty=0\nwritten=2 read=2 remains=0\n"
				+ "puts of type 0 in 60s=2\nreaderAlive=1 writerAlive=1\nunknown channel=-1\n", run("ipc"));
	}

	@Test
	public void j3AlertsRepeatSuppressed() {
		assertEquals("alert=true\nrepeat=true\nsms=true\nnoReceivers=false\nqueued=2\n", run("alert"));
	}

	@Test
	public void j4ValidateRequestAndQueueMonitor() {
		assertEquals("ok=00\nnoBusinessId=05 lastError=-1\nnoReceiver=02\nnoMessage=02\noutOfWindow=06\ntooOld=06\n"
				+ "tooOldSkipped=00\nsmsqm:\nVELA_CH remains=0 put=2 get=2 reader=1 writer=1\n\nlivestat:\n"
				+ "VELA_CH remains=0 put=2 get=2 reader=1 writer=1\n\n", run("validate"));
	}

	@Test
	public void notOpenedWrongArgumentsAndFailedBatch() throws Exception {
		assertEquals("-51,-51,-51|0,-52,0|error,0", VelaTest.ftl("<#assign fq = m1.new('fileq')><#assign bs = m1.new('bytes', 4)>"
				+ "${fq.read(bs)},${fq.readCommit()},${m1.new('queue').write(bs)}"
				+ "|${fq.open('EMPTY_FQ')},${fq.readRollback()},${fq.read(bs)}"
				// 두 번째 요소가 바이트가 아니면 배치 전체가 롤백된다
				+ "|<#attempt>${fq.writeN('EMPTY_FQ', 1, [bs, 'x'])}<#recover>error</#attempt>,${fq.count('EMPTY_FQ')}"));
		String[][] cases = { { "m1.qRead('VELA_CH', 'x')", "2nd paramerter must be ByteSequence" },
				{ "m1.qwrite('VELA_CH')", "qwrite method needs  2~4 paramerters" },
				{ "m1.new('fileq').write1('EMPTY_FQ', 1)", "write1 method needs  3 paramerters" },
				{ "m1.validateRequest('x')", "validateRequest method needs  1 paramerter" } };
		for (String[] c : cases) {
			try {
				VelaTest.ftl("${" + c[0] + "}");
				fail(c[0]);
			} catch (TemplateException e) {
				assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}
}
