package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.ext.beans.BooleanModel;
import freemarker.template.SimpleHash;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class JavaFile implements TemplateHashModel {
	
	File file = null;
	/**
	 * Byte position just past the last tail read; -1 means tail has not read yet, which makes the
	 * next default read start 1024 bytes before the end.
	 */
	long tailOffset = -1;
	/**
	 * Start position of the most recent tail read.
	 */
	long tailOffsetOld = -1;
	/**
	 * Upper bound on bytes one tail call returns (30720); earlier offsets are moved forward to
	 * fit.
	 */
	long tailSzMax = (1024 * 30);
	
	public JavaFile(String path) {
		this.file = new File(path);
	}
	
	private JavaFile(File file) {
		this.file = file;
	}
	
	/**
	 * Returns bytes copied, summed over a whole tree, or -1 when src is neither file nor
	 * directory. Copies keep the source's modification time. If to is an existing directory, a
	 * file lands inside it under its own name; otherwise to is the target path itself.
	 */
	long copyFile(File src, File to) throws IOException {
		if (src.isFile() && to.exists() && to.isDirectory()) {
			byte[] buffer = new byte[1024];
			FileInputStream is = new FileInputStream(src);
			File toFile = new File(to, src.getName());
			FileOutputStream os = new FileOutputStream(toFile);
			int n = 0;
			long copied = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = is.read(buffer)) > 0) {
				copied += n;
				os.write(buffer, 0, n);
			}
			os.close();
			is.close();
			toFile.setLastModified(src.lastModified());
			return copied;
		} else if (src.isFile()) {
			byte[] buffer = new byte[1024];
			FileInputStream is = new FileInputStream(src);
			FileOutputStream os = new FileOutputStream(to);
			int n = 0;
			long copied = 0;
			while ((n = is.read(buffer)) > 0) {
				copied += n;
				os.write(buffer, 0, n);
			}
			os.close();
			is.close();
			to.setLastModified(src.lastModified());
			return copied;
		} else if (src.isDirectory()) {
			to.mkdirs();
			File[] files = src.listFiles();
			long copied = 0;
			// Each child goes to to/childName, so nested files take the plain-path branch unless
			// that name is already a directory.
			for (File f: files) {
				copied += copyFile(f, new File(to, f.getName()));
			}
			return copied;
		} else {
			return -1;
		}
	}
	
	/**
	 * Fills h with relative path to modification time for every entry below f and returns how many
	 * were added. The root itself is skipped by identity with this.file, so only the first call
	 * should pass that exact object.
	 */
	long listPaths(File f, String[] excludes, SimpleHash h) {
		long cnt = 0;
		if (this.file != f) {
			// Strips the root path and its separator: root "/data" and f "/data/logs/a.txt" give
			// "logs/a.txt".
			String relativePath = f.getPath().substring(this.file.getPath().length()+1);
			if (excludes != null) {
				for (int i = 0; i < excludes.length; i++) {
					// An exclude matches a name prefix or a relative-path prefix; returning here
					// also skips the whole subtree of an excluded directory.
					if (f.getName().startsWith(excludes[i]) || relativePath.startsWith(excludes[i])) {
						return 0;
					}
				}
			}
			h.put(relativePath, f.lastModified());
			cnt++;
		}
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File sf: files) {
				cnt += listPaths(sf, excludes, h);
			}
		}
		return cnt; 
	}
	
	/**
	 * Total size of a file, or of all files under a directory; 0 when the path does not exist.
	 */
	long fileLength(File f) {
		long size = 0;
		if (f.isFile()) {
			return f.length();
		} else if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File sf: files) {
				if (sf.isFile()) {
					size += sf.length();
				} else if (sf.isDirectory()) {
					size += fileLength(sf);
				}
			}
			return size;
		} else {
			return size;
		}
	}
	
	/**
	 * Deletes children first because a non-empty directory cannot be deleted; the result only
	 * reflects the final delete of f.
	 */
	boolean deleteFile(File f) {
		if (f.isFile()) {
			return f.delete();
		} else if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File sf: files) {
				if (sf.isFile()) {
					sf.delete();
				} else if (sf.isDirectory()) {
					deleteFile(sf);
				}
			}
			return f.delete();
		} else {
			return false;
		}
	}
	
	TemplateMethodModelEx open = new TemplateMethodModelEx() {
		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
			// Arguments are compared by their string form: "1" selects writing, and "a" as the
			// second argument selects append mode; anything else opens for reading.
			if (args.size() >= 1 && args.get(0).toString().equals("1")) {
				if (args.size() >= 2 && args.get(1).toString().equals("a")) {
					return new FileWriter(file, true);
				} else {
					return new FileWriter(file);
				}
			} else {
				return new FileReader(file);
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	TemplateMethodModelEx copyTo = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {

			if (args.size() < 1) {
				throw new TemplateModelException("copyTo method needs  " + " 1 paramerters(pathTo) ");
			}
			
			if (file == null) {
				throw new TemplateModelException("copyTo method (source file null)");
			}
			if (!file.exists()) {
				throw new TemplateModelException("copyTo method (" + file.getPath() + ") is not valid)");
			}
			String pathTo = args.get(0).toString();
			File fileTo = new File(pathTo);
			long sz = -1;
			try {
				// An IOException leaves sz at -1, so the template gets -1 instead of an exception.
				sz = copyFile(file, fileTo);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new SimpleNumber(sz);
		}
	};
	
	TemplateMethodModelEx listPathsEx = new TemplateMethodModelEx() {
		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args) 
				throws TemplateModelException {
			String[] excludes = new String[0];
			// Excludes are read only when the first argument is a sequence; any other argument
			// lists everything.
			if (0 < args.size() && args.get(0) instanceof TemplateSequenceModel) {
				TemplateSequenceModel tsm = (TemplateSequenceModel) args.get(0);
				excludes = new String[tsm.size()];
				for (int i = 0; i < excludes.length; i++) {
					excludes[i] = tsm.get(i).toString();
				}
			}
			if (file == null) {
				throw new TemplateModelException("listPathsEx method (source file null)");
			}
			if (!file.exists()) {
				throw new TemplateModelException("listPathsEx method (" + file.getPath() + ") is not valid)");
			}
			SimpleHash sh = new SimpleHash();
			listPaths(file, excludes, sh);
			return sh;
		}
	};

	@SuppressWarnings("unchecked")
	TemplateMethodModelEx renameTo = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args)
				throws TemplateModelException {
			if (args.size() < 1) {
				throw new TemplateModelException("rename method needs  " + " 1 paramerters(pathTo) ");
			}
			
			if (file == null || !file.exists()) {
				throw new TemplateModelException("rename method (source file is not valid)");
			}
			String pathTo = args.get(0).toString();
			File fileTo = new File(pathTo);
			// On failure falls back to copy then delete, and deletes the source only when the
			// copied byte count equals its size (a tree of 5000 bytes must copy 5000). The wrapped
			// file still points at the old path afterwards.
			boolean success = file.renameTo(fileTo);
			if (!success) {
				// File was not successfully renamed
				try {
					long s1 = copyFile(file, fileTo);
					long s2 = fileLength(file);
					if (s2 == s1) {
						success = deleteFile(file);
					}
				} catch (IOException e) {
					System.out.println("Failed to delete original file '" + file.getAbsolutePath() +
						"' after copy to '"+ pathTo + "'");
					e.printStackTrace();
				}
			}
			return (success) ? BooleanModel.TRUE : BooleanModel.FALSE;
		}
	};

	@SuppressWarnings("unchecked")
	TemplateMethodModelEx newFile = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1) {
				throw new TemplateModelException("file method needs  " + " 1 paramerters(path) ");
			}
			
			if (file == null) {
				throw new TemplateModelException("file method (source file is null)");
			}
			String pathTo = args.get(0).toString();
			// Resolves relative to this file as parent: "/data" with "x.txt" gives "/data/x.txt".
			File f2 = new File(file, pathTo);
			return new JavaFile(f2);
		}
	};

	@SuppressWarnings("unchecked")
	TemplateMethodModelEx createFile = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args) throws TemplateModelException {
			String fPath = "";
			boolean isCreate = false; 

			if (args.size() < 1) {
				throw new TemplateModelException("file method needs" + " 1 paramerters(path) ");
			} else if (!(args.get(0) instanceof SimpleScalar)) {
				throw new TemplateModelException("1 param must be String Type");
			} else {
				fPath = args.get(0).toString();
			}
			
			// Unlike the file key, this path is not resolved against the wrapped file.
			File f = new File(fPath);
			if(f.exists()) throw new TemplateModelException("file is already exists");
			
			try {
				// An IOException leaves isCreate false, so the template sees FALSE.
				isCreate = f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return (isCreate) ? BooleanModel.TRUE : BooleanModel.FALSE;
		}
	};
	
	@SuppressWarnings("unchecked")
	TemplateMethodModelEx tail = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args)
				throws TemplateModelException {
			// Arguments are [offset[, charset]]. A negative offset counts back from the end, and
			// -1 or no offset continues from tailOffset.
			if (file == null || !file.exists() || !file.isFile() || !file.canRead()) {
				throw new TemplateModelException("tail method (source file is not valid)");
			}
			long offset = 0;
			long fsz = file.length();
			if (args.size() > 0) {
				offset = Long.parseLong(args.get(0).toString());
				// First call on a 5000-byte file: offset -1024 becomes 3976, 1024 bytes are read,
				// and tailOffset becomes 5000; if the file grows to 5200, the next call reads only
				// the new 200 bytes.
				if (offset == -1) offset = (tailOffset == -1) ? (1024*-1) : tailOffset;
			} else {
				offset = (tailOffset == -1) ? (1024*-1) : tailOffset;
			}
			String enc = (args.size() > 1) ? args.get(1).toString() : "";
			if (offset < 0) {
				offset = fsz + offset;
				offset = (offset < 0) ? 0 : offset;
			}
			// On a 100000-byte file, offset 0 is raised to 69280, so at most tailSzMax bytes are
			// read.
			if (offset < (fsz - tailSzMax)) offset = fsz - tailSzMax;
			// When nothing is new, or the file shrank below the saved offset, the position is set
			// to the current end and an empty string is returned.
			if (offset >= fsz || fsz == 0) {
				tailOffset = fsz;
				return "";
			}
			int sz = (int) (fsz - offset);
			byte[] buffer = new byte[sz];
			int n = 0;
			try {
				FileInputStream fis = new FileInputStream(file);
				tailOffsetOld = offset;
				fis.skip(offset);
				n = fis.read(buffer);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Advances by the bytes actually read, which may be fewer than sz.
			tailOffset = offset + n;
			
			String r = "";
			try {
				// No charset argument means the platform default charset.
				r = (enc.equals("")) ? new String(buffer, 0, n) : new String(buffer, 0, n, enc);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return new SimpleScalar(r);
		}
	};
	
	@SuppressWarnings("unchecked")
	TemplateMethodModelEx log = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args)
				throws TemplateModelException {
			// Arguments are bytes[, start[, length]]; other argument types are rejected before any
			// file access.
			if (args.size() < 1 || !(args.get(0) instanceof ByteSequence)) {
				throw new TemplateModelException("log/append method needs  "
						+ " 1+ paramerters(bytes[,start,length,newline]) ");
			}
			
			if (file == null) {
				throw new TemplateModelException("log/append method (file open error)");
			}
			ByteSequence bs = (ByteSequence) args.get(0);
			byte[] bytes = bs.getBaseBytes();
			int start = 0;
			int length = bytes.length;
			// With only start, the rest of the array is written: 100 bytes and start 10 write 90.
			if (args.size() >= 2) { start = Integer.parseInt(args.get(1).toString().trim()); length = bytes.length - start; }
			if (args.size() >= 3) length = Integer.parseInt(args.get(2).toString().trim());
			int written = 0;
			FileOutputStream out = null;
			try {
				// Opens in append mode on every call, so each call adds to the end of the file and
				// creates it if missing.
				out = new FileOutputStream(file, true);
				out.write(bytes, start, length);
				written = length;
				out.close();
				// Cleared after a successful close so the finally block does not close it again.
				out = null;
			} catch (IOException e) {
				throw new TemplateModelException(e);
			} finally {
				if (out != null) {
					try {
						out.close();
						out = null;
					} catch (IOException e) {
						throw new TemplateModelException(e);
					}
				}
			}
			return new SimpleNumber(written);
		}
	};
	
	@SuppressWarnings("unchecked")
	TemplateMethodModelEx touch = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args)
				throws TemplateModelException {
			String fPath = "";
			// Without an argument the time is now; a number argument is taken as milliseconds
			// since the epoch.
			long time = System.currentTimeMillis(); 
			boolean isTouch = false;

			if (file == null) {
				throw new TemplateModelException("touch  (source file is not valid)");
			} else if (args.size() >= 1) {
				if (!(args.get(0) instanceof SimpleNumber)) {
					throw new TemplateModelException("1 param must be Number Type");
				}
				SimpleNumber num = (SimpleNumber) args.get(0);
				time = num.getAsNumber().longValue();
			}

			// A missing file is created empty first; if creation fails, FALSE is returned instead
			// of throwing.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (file.exists()) {
				isTouch = file.setLastModified(time);
			} else {
				return BooleanModel.FALSE;
			}
			return (isTouch) ? BooleanModel.TRUE : BooleanModel.FALSE;
		}
	};
	
	TemplateMethodModelEx extension = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args) throws TemplateModelException {
			String delimiter = ".";
			if (file == null || !file.exists() || !file.isFile() || !file.canRead()) {
				throw new TemplateModelException("tail method (source file is not valid)");
			}
			if (args.size() > 0 && args.get(0) instanceof SimpleScalar) {
				delimiter = args.get(0).toString();
			}
			
			String fileName = file.getName();
			// Text after the last delimiter: "a.tar.gz" gives "gz". With no delimiter, lastIndexOf
			// is -1 and the whole name is returned.
			String fileExtension = fileName.substring(fileName.lastIndexOf(delimiter) + 1);
			return new SimpleScalar(fileExtension);
		}
	};
	
	@SuppressWarnings("unchecked")
	TemplateMethodModelEx createSymbolicLink = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args)
				throws TemplateModelException {
			SimpleScalar result = null;
			String symbolicLinkParam = null;
			String targetFileParam = null;

			// Arguments are linkPath[, target]; with one argument the link points at the wrapped
			// file.
			if (file == null) {
				throw new TemplateModelException("createSymbolicLink  (source file is not valid)");
			} else if (args.size() < 1) { // createSymbolicLink 최소 파라미터 체크
				throw new TemplateModelException("createSymbolicLink method needs"
						+ " 1 paramerters(symbolicLinkPath, targetFilePath)"
						+ " or 2 paramerters(symbolicLinkPath, targetFilePath)");
			} else if (!(args.get(0) instanceof SimpleScalar)) { // 1argument 타입 체크
				throw new TemplateModelException("1 param must be String Type");
			}
			symbolicLinkParam = args.get(0).toString();

			if (args.size() == 1) { // targetFilePath 가 1argument 일경우
				targetFileParam = file.getPath();
			} else if (args.size() == 2) { // targetFilePath 가 2argument 일경우
				if (!(args.get(1) instanceof SimpleScalar)) { // 2argument 타입 체크
					throw new TemplateModelException("2 param must be String Type");
				}
				targetFileParam = args.get(1).toString();
			}
			
			// With more than two arguments the target stays null, Paths.get throws, and the result
			// is an empty string.
			try {
				Path symbolicLinkPath = Paths.get(symbolicLinkParam);
				Path targetFilePath = Paths.get(targetFileParam);
				
				try {
					result = new SimpleScalar(Files.createSymbolicLink(symbolicLinkPath, targetFilePath).toString());
				} catch (FileAlreadyExistsException fe) {
					// An existing path at the link location is deleted and the link is created
					// once more; if deletion fails, the existing path's name is returned as if
					// created.
					File f = new File(symbolicLinkParam);
					if (f.delete()) {
						result = new SimpleScalar(Files.createSymbolicLink(symbolicLinkPath, targetFilePath).toString());
					} else { 
						System.out.println("[ERR] failed to delete symbolicLink file. Use an existing link file."
								+ " @symbolicLinkPath=[" + symbolicLinkPath +"]"
								+ " @Exception=" + fe.getMessage());
						result = new SimpleScalar(symbolicLinkPath.toString());
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				result = new SimpleScalar("");
			}
			return result;
		}
	};
	
	
	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if (key == null) {
			return null;
		} else if (key.startsWith("file://")) {
			return new JavaFile(new File(key.substring(7)));
		} else if (file == null) {
			return null;
		} else if (key.equals("listFiles")) {
			SimpleSequence ss = new SimpleSequence();
			File[] fs = file.listFiles();
			// listFiles returns null for a non-directory or unreadable path, which becomes an
			// empty sequence.
			if (fs == null) {
				return ss;
			}
			for (File f: fs) {
				ss.add(new JavaFile(f));
			}
			return ss;
		} else if (key.equals("listPaths")) {
			if (file == null || !file.exists()) {
				throw new TemplateModelException("listPaths  (source file is not valid)");
			}
			SimpleHash sh = new SimpleHash();
			listPaths(file, null, sh);
			return sh;
		} else if (key.equals("listPathsEx")) {
			return listPathsEx;
		} else if (key.equals("name")) {
			return new SimpleScalar(file.getName());
		} else if (key.equals("path")) {
			return new SimpleScalar(file.getPath());
		} else if (key.equals("absolutePath")) {
			return new SimpleScalar(file.getAbsolutePath());
		} else if (key.equals("parent")) {
			return new SimpleScalar(file.getParent());
		} else if (key.equals("parentFile")) {
			return new JavaFile(file.getParentFile());
		} else if (key.equals("isDirectory")) {
			return (file.isDirectory()) ? BooleanModel.TRUE : BooleanModel.FALSE;
		} else if (key.equals("isFile")) {
			return (file.isFile()) ? BooleanModel.TRUE : BooleanModel.FALSE;
		} else if (key.equals("lastModified")) {
			return new SimpleNumber(file.lastModified());
		} else if (key.equals("exists")) {
			return (file.exists()) ? BooleanModel.TRUE : BooleanModel.FALSE; 
		} else if (key.equals("length")) {
			return new SimpleNumber(file.length());
		} else if (key.equals("log")) {
			return log;
		} else if (key.equals("append")) {
			return log;
		} else if (key.equals("touch")) {
			return touch;
		} else if (key.equals("mkdir")) {
			// mkdir, mkdirs and delete act when the key is read, so each read of these keys is an
			// action, not a query.
			return (file.mkdir()) ? BooleanModel.TRUE : BooleanModel.FALSE; 
		} else if (key.equals("mkdirs")) {
			return (file.mkdirs()) ? BooleanModel.TRUE : BooleanModel.FALSE; 
		} else if (key.equals("copyTo")) {
			return copyTo; 
		} else if (key.equals("renameTo")) {
			return renameTo; 
		} else if (key.equals("tail")) {
			return tail; 
		} else if (key.equals("file")) {
			return newFile; 
		} else if (key.equals("createFile")) {
			return createFile; 
		} else if (key.equals("createSymbolicLink")) {
			return createSymbolicLink; 
		} else if (key.equals("tailOffset")) {
			return new SimpleNumber(tailOffset);
		} else if (key.equals("delete")) {
			return file.delete() ? BooleanModel.TRUE :BooleanModel.FALSE;
		} else if (key.equals("open")) {
			return open;
		} else if (key.equals("extension")) {
			return extension;
		} else if (key.equals("canWrite")) {
			return file.canWrite() ? BooleanModel.TRUE : BooleanModel.FALSE;
		} else if (key.equals("canRead")) {
			return file.canRead() ? BooleanModel.TRUE : BooleanModel.FALSE;
		} else if (key.equals("canExecute")) {
			return file.canExecute() ? BooleanModel.TRUE : BooleanModel.FALSE;
		} else if (key.equals("isHidden")) {
			return file.isHidden() ? BooleanModel.TRUE : BooleanModel.FALSE;
		} else if (key.equals("creationTime")) {
			try {
				// Returns the modification time.
				return new SimpleNumber(file.lastModified());
			} catch (Exception e) {
				e.printStackTrace();
				return new SimpleNumber(file.lastModified());
			}
		} else if (key.equals("hashCode")) {
			return new SimpleNumber(file.hashCode());
		} else if (key.equals("checksumCRC32")) {
			try {
				return new SimpleNumber(FileUtils.checksumCRC32(file));
			} catch (IOException e) {
				e.printStackTrace();
				// Wraps the IOException in an unchecked exception, so it is not reported as a
				// TemplateModelException.
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

}
