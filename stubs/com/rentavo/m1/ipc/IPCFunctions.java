// Stand-in for the M1 platform's com.rentavo.m1.ipc.IPCFunctions (not available; the original asks the native
// shared-memory kernel): channels are the folders $M1_HOME/ipc/<name>/, numbered in the order they are first used
// (list in $M1_HOME/ipc/.channels). Counts come from each channel's head/tail, liveness from the last touch of each
// side, and puts per record type are counted per second for the last hour in $M1_HOME/ipc/.stat/pcount.<type>.
package com.rentavo.m1.ipc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class IPCFunctions {
	static final int SLOTS = 3600;

	static File root() {
		return new File(IPCFileQueue.home(), "ipc");
	}

	static List<String> channels() {
		try {
			File f = new File(root(), ".channels");
			return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	static String channelName(int ch) {
		List<String> l = channels();
		return ch >= 0 && ch < l.size() ? l.get(ch) : null;
	}

	// 채널을 열면서 목록에 없으면 등록한다
	static IPCFileQueue channel(String qname) {
		IPCFileQueue.locked(root(), () -> {
			if (!channels().contains(qname))
				Files.write(new File(root(), ".channels").toPath(), (qname + "\n").getBytes(),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return 0;
		});
		return new IPCFileQueue(root(), qname);
	}

	static IPCFileQueue byIndex(int ch) {
		String nm = channelName(ch);
		return nm == null ? null : new IPCFileQueue(root(), nm);
	}

	// M1_HOME 이 있으면 채널 폴더를 만들 수 있다
	public static boolean initialized() {
		return IPCFileQueue.home().isDirectory();
	}

	public static String strerror(int code) {
		switch (code) {
		case IPCFileQueue.ERR_TIMEOUT:
		case -16:
			return "timeout or no space";
		case IPCFileQueue.ERR_IO:
			return "I/O error (see log)";
		case IPCFileQueue.ERR_STATE:
			return "no such transaction or record";
		case IPCFileQueue.ERR_LOST:
			return "records taken by another reader";
		default:
			return code >= 0 ? "OK" : "error " + code;
		}
	}

	public static int channelByName(String qname) {
		return channels().indexOf(qname);
	}

	public static long gcount(int ch) {
		IPCFileQueue q = byIndex(ch);
		return q == null ? -1 : q.ptr("head");
	}

	public static long pcount(int ch) {
		IPCFileQueue q = byIndex(ch);
		return q == null ? -1 : q.ptr("tail");
	}

	public static long getCount(int ch) {
		IPCFileQueue q = byIndex(ch);
		return q == null ? -1 : q.getCount();
	}

	// side 0 = reader, 1 = writer
	public static int isAlive(int ch, int side, int seconds) {
		IPCFileQueue q = byIndex(ch);
		return q == null ? -1 : q.alive(side, seconds) ? 1 : 0;
	}

	static File pcountFile(int type) {
		return new File(new File(root(), ".stat"), "pcount." + type);
	}

	// 초 단위 슬롯: (epoch 초, 건수)
	static void countPut(int type, int n) {
		IPCFileQueue.locked(pcountFile(type).getParentFile(), () -> {
			try (RandomAccessFile f = new RandomAccessFile(pcountFile(type), "rw")) {
				long sec = System.currentTimeMillis() / 1000, pos = sec % SLOTS * 12;
				boolean same = false;
				int c = 0;
				if (f.length() >= pos + 12) {
					f.seek(pos);
					same = f.readLong() == sec;
					c = f.readInt();
				}
				f.seek(pos);
				f.writeLong(sec);
				f.writeInt(same ? c + n : n);
			}
			return 0;
		});
	}

	public static long pcountFor(int typeIdx, int intervalSec) {
		return IPCFileQueue.locked(pcountFile(typeIdx).getParentFile(), () -> {
			if (!pcountFile(typeIdx).exists())
				return 0;
			long now = System.currentTimeMillis() / 1000, sum = 0;
			try (RandomAccessFile f = new RandomAccessFile(pcountFile(typeIdx), "r")) {
				for (long pos = 0; pos + 12 <= f.length(); pos += 12) {
					long sec = f.readLong();
					int c = f.readInt();
					if (sec > now - intervalSec && sec <= now)
						sum += c;
				}
			}
			return sum;
		});
	}
}
