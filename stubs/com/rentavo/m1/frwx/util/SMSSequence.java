// Stand-in for the M1 platform's com.rentavo.m1.frwx.util.SMSSequence (not available): a unique, increasing
// sequence shared by all processes of one M1_HOME. The last value is kept in $M1_HOME/ipc/.sequence under a file
// lock; the next is at least the current time in microseconds, so it keeps growing even if the file is lost.
package com.rentavo.m1.frwx.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

public class SMSSequence {
	public static synchronized long nextSequence() {
		String h = System.getenv("M1_HOME");
		File f = new File(new File(h == null || h.equals("") ? System.getProperty("M1_HOME", ".") : h, "ipc"),
				".sequence");
		f.getParentFile().mkdirs();
		try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE); FileLock l = ch.lock()) {
			ByteBuffer b = ByteBuffer.allocate(8);
			long last = ch.read(b, 0) == 8 ? b.getLong(0) : 0;
			long next = Math.max(last + 1, System.currentTimeMillis() * 1000);
			b.putLong(0, next);
			b.rewind();
			ch.write(b, 0);
			return next;
		} catch (IOException e) {
			throw new UncheckedIOException("SMSSequence " + f, e);
		}
	}
}
