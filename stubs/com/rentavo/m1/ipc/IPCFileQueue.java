// Stand-in for the M1 platform's com.rentavo.m1.ipc.IPCFileQueue (not available): a persistent, transactional
// FIFO queue in the folder $M1_HOME/fileq/<name>/. Each record is a file <seq>.rec (type, ok flag, bytes); the
// files "head" (next to read) and "tail" (next to write) are replaced atomically, so uncommitted writes never show
// and uncommitted reads come back. A file lock lets a writer and a reader in two processes share the queue.
// IPCWriter/IPCReader keep their channels in the same kind of folder under $M1_HOME/ipc/.
package com.rentavo.m1.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;

public class IPCFileQueue {
	static final int ERR_TIMEOUT = -1, ERR_IO = -2, ERR_STATE = -4, ERR_LOST = -5;
	static final Logger log = Logger.getLogger(IPCFileQueue.class);
	static final Map<String, Object> monitors = new ConcurrentHashMap<String, Object>();
	static final AtomicLong transSeq = new AtomicLong();

	static class Rec {
		int type;
		byte[] data;
		boolean ok;
	}

	interface Op {
		long run() throws IOException;
	}

	final String name;
	final File dir;
	List<Rec> wbuf = null; // 쓰기 트랜잭션 (commit 전에는 메모리에만)
	long trans = 0, rFirst, rNext; // 읽기 트랜잭션
	Rec rLast = null;
	int rLen = 0;

	public IPCFileQueue(String qname) {
		this(qname, true);
	}

	// 등록 여부와 상관없이 폴더가 큐가 된다
	public IPCFileQueue(String qname, boolean registered) {
		this(new File(home(), "fileq"), qname);
	}

	IPCFileQueue(File root, String qname) {
		name = qname;
		dir = new File(root, qname);
		dir.mkdirs();
	}

	static File home() {
		String h = System.getenv("M1_HOME");
		if (h == null || h.equals(""))
			h = System.getProperty("M1_HOME", ".");
		return new File(h);
	}

	// 같은 프로세스에서는 monitor, 다른 프로세스와는 파일 잠금
	static long locked(File dir, Op op) {
		synchronized (monitors.computeIfAbsent(dir.getAbsolutePath(), k -> new Object())) {
			dir.mkdirs();
			try (FileChannel ch = FileChannel.open(new File(dir, ".lock").toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE); FileLock l = ch.lock()) {
				return op.run();
			} catch (IOException e) {
				log.error("queue " + dir + ": " + e);
				return ERR_IO;
			}
		}
	}

	static boolean waitFor(BooleanSupplier cond, int timeoutMillis) {
		long end = System.currentTimeMillis() + Math.max(timeoutMillis, 0);
		while (!cond.getAsBoolean()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			try {
				Thread.sleep(Math.min(left, 20));
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	static void replace(File f, byte[] content) throws IOException {
		File tmp = new File(f.getPath() + ".tmp");
		Files.write(tmp.toPath(), content);
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	long ptr(String which) {
		try {
			File f = new File(dir, which);
			return f.exists() ? Long.parseLong(new String(Files.readAllBytes(f.toPath())).trim()) : 0;
		} catch (IOException e) {
			return ERR_IO;
		}
	}

	File recFile(long seq) {
		return new File(dir, seq + ".rec");
	}

	public String getName() {
		return name;
	}

	public long getCount() {
		return locked(dir, () -> ptr("tail") - ptr("head"));
	}

	// 0 = reader, 그 외 = writer 쪽 생존 표시
	public int touch(int mode) {
		try {
			Files.write(new File(dir, mode == 0 ? "reader.alive" : "writer.alive").toPath(),
					Long.toString(System.currentTimeMillis()).getBytes());
			return 0;
		} catch (IOException e) {
			return ERR_IO;
		}
	}

	boolean alive(int side, int seconds) {
		File f = new File(dir, side == 0 ? "reader.alive" : "writer.alive");
		return f.exists() && System.currentTimeMillis() - f.lastModified() <= seconds * 1000L;
	}

	public int write(int type, byte[] buf, int off, int len) {
		return write(type, buf, off, len, true);
	}

	public int write(int type, byte[] buf, int off, int len, boolean isOk) {
		List<Rec> one = new ArrayList<Rec>();
		add(one, type, buf, off, len, isOk);
		int r = commit(one);
		return r < 0 ? r : len;
	}

	static void add(List<Rec> l, int type, byte[] buf, int off, int len, boolean isOk) {
		Rec r = new Rec();
		r.type = type;
		r.data = Arrays.copyOfRange(buf, off, off + len);
		r.ok = isOk;
		l.add(r);
	}

	// 레코드 파일을 tail 뒤에 쓰고 tail 을 옮기면 한꺼번에 보인다
	int commit(List<Rec> recs) {
		return (int) locked(dir, () -> {
			long t = ptr("tail");
			for (int i = 0; i < recs.size(); i++) {
				Rec r = recs.get(i);
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(recFile(t + i)))) {
					out.writeInt(r.type);
					out.writeBoolean(r.ok);
					out.write(r.data);
				}
			}
			replace(new File(dir, "tail"), Long.toString(t + recs.size()).getBytes());
			return recs.size();
		});
	}

	public boolean isInWriting() {
		return wbuf != null;
	}

	public int writeBuf(int type, byte[] buf, int off, int len, boolean isOk) {
		if (wbuf != null)
			return ERR_STATE;
		wbuf = new ArrayList<Rec>();
		return writeBufNext(type, buf, off, len, isOk);
	}

	public int writeBufNext(int type, byte[] buf, int off, int len, boolean isOk) {
		if (wbuf == null)
			return ERR_STATE;
		add(wbuf, type, buf, off, len, isOk);
		return wbuf.size();
	}

	public int writeBufCommit() {
		if (wbuf == null)
			return ERR_STATE;
		int r = commit(wbuf);
		wbuf = null;
		return r;
	}

	public int writeBufRollback() {
		int n = wbuf == null ? 0 : wbuf.size();
		wbuf = null;
		return n;
	}

	public long read(byte[] buf, int off, int len) {
		trans = 0;
		long h = ptr("head");
		if (h < 0)
			return h;
		rFirst = rNext = h;
		trans = transSeq.incrementAndGet();
		long r = readNext(trans, buf, off, len);
		if (r <= 0)
			trans = 0;
		return r;
	}

	public long readNext(long trans, byte[] buf, int off, int len) {
		if (trans <= 0 || trans != this.trans)
			return ERR_STATE;
		return locked(dir, () -> {
			if (rNext >= ptr("tail"))
				return 0;
			File f = recFile(rNext);
			Rec r = new Rec();
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				r.type = in.readInt();
				r.ok = in.readBoolean();
				r.data = new byte[(int) f.length() - 5];
				in.readFully(r.data);
			}
			rLast = r;
			rLen = Math.min(len, r.data.length);
			System.arraycopy(r.data, 0, buf, off, rLen);
			rNext++;
			return trans;
		});
	}

	public int readBytes(long trans) {
		return trans > 0 && trans == this.trans ? rLen : ERR_STATE;
	}

	// head 를 옮기면 읽은 레코드가 소비된다. 파일은 그 다음에 지운다
	public int readCommit(long trans) {
		if (trans <= 0 || trans != this.trans)
			return ERR_STATE;
		this.trans = 0;
		return (int) locked(dir, () -> {
			if (ptr("head") != rFirst)
				return ERR_LOST;
			replace(new File(dir, "head"), Long.toString(rNext).getBytes());
			for (long s = rFirst; s < rNext; s++)
				recFile(s).delete();
			return rNext - rFirst;
		});
	}

	public int readRollback(long trans) {
		if (trans <= 0 || trans != this.trans)
			return ERR_STATE;
		this.trans = 0;
		return (int) (rNext - rFirst);
	}
}
