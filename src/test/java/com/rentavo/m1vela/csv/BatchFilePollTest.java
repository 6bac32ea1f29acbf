package com.rentavo.m1vela.csv;

import static org.junit.Assert.*;

import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1vela.ftl.Vela;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// 배치 파일 작업: BATCH/samples.ftl 이 만든 견본 파일을 입력 폴더에 넣고, TaskManager 가 BATCHX 의 BATCH 작업(VelaBatchFilePoll)을 돌린다
public class BatchFilePollTest {
	static File batch = new File(System.getenv("M1_HOME"), "batch");
	static StringWriter samples = new StringWriter(), log = new StringWriter();

	@BeforeClass
	public static void start() throws Exception {
		if (batch.exists())
			try (Stream<java.nio.file.Path> s = Files.walk(batch.toPath())) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		assertEquals(0, new Vela().runScript("BATCH/samples.ftl", new HashMap<String, Object>(), samples));
		new File(batch, "in").mkdirs();
		for (File f : new File(batch, "samples").listFiles())
			Files.copy(f.toPath(), new File(batch, "in/" + f.getName()).toPath());
		Logger.getLogger(VelaBatchFileTask.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
		TaskManager.doTaskMgr("BATCHX");
	}

	@AfterClass
	public static void stop() {
		TaskManager.stopTasks("BATCH");
	}

	static String read(String path) throws Exception {
		File f = new File(batch, path);
		for (int i = 0; i < 200 && f.length() == 0; i++) // 파일이 생긴 뒤 내용이 쓰이기까지 기다린다
			Thread.sleep(100);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void linesToDone() throws Exception {
		assertEquals("first\nsecond\nthird\n", read("out/lines.txt.out"));
		read("in/done/lines.txt");
		assertTrue(log.toString(), log.toString().contains("tot:3) lines.txt"));
	}

	@Test
	public void recordsAndSheets() throws Exception {
		assertEquals("0001KIM \n0002LEE \n0003PARK\n", read("out/records.bin.out"));
		assertEquals("name,amount\nkim,100\nlee,200\n", read("out/rows.xls.out"));
		assertEquals("name,amount\nkim,100\nlee,200\n", read("out/rows.xlsx.out"));
		read("in/done/rows.xlsx");
	}

	@Test
	public void moveFilterEmpty() throws Exception {
		read("in/error/move1.txt");
		read("in/undone/move2.txt");
		assertEquals("sum=300\n", read("out/sum.csv.out"));
		read("in/done/sum.csv");
		Thread.sleep(1500);
		assertTrue(new File(batch, "in/hold.txt").exists());
		assertFalse(new File(batch, "in/empty.txt").exists() || new File(batch, "in/done/empty.txt").exists());
	}

	@Test
	public void openFileFromScript() {
		assertEquals("lines.txt: [first] [second] [third]\nrecords.bin: [0001KIM ] [0002LEE ] [0003PARK]\n"
				+ "rows.xls: [name|amount] [kim|100] [lee|200]\nrows.xlsx: [name,amount] [kim,100] [lee,200]\n", samples.toString());
	}

	@Test
	public void scriptErrorToErrorDir() throws Exception {
		read("in/error/bad.csv");
		assertTrue(log.toString(), log.toString().contains("bad.csv :lee,abc r=false"));
		Thread.sleep(1500); // stopOnError: 실패한 파일의 스레드는 다시 돌지 않는다
		assertFalse(log.toString(), log.toString().contains("tot:0) bad.csv"));
	}
}
