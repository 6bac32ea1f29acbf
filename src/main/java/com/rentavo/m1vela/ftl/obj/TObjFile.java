/*
 * Exposes file operations to templates. open, write and close work on one file held at a time,
 * while exists, move and copy act directly on paths. open first closes any stream left by an
 * earlier open, so the object holds at most one open stream, and write needs an output stream.
 * path keeps the last opened name for error messages, and close resets it.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TObjFile extends TObject {
	/**
	 * After any open, at most one of fo and fi is non-null.
	 */
	FileOutputStream fo = null;
	FileInputStream fi = null;
	String path = "";

	public TObjFile(RuntimeContext ctx) {
		super(ctx);
		put("open", new MthdOpen());
		put("write", new MthdWrite());
		put("move", new MthdMove());
		put("copy", new MthdCopy());
		put("exists", new MthdExists());
		put("close", new MthdClose());
	}

	/**
	 * 파일을 연다. mode "w"=출력, mode "a"=추가출력, 그 외=입력
	 * 
	 */
	class MthdOpen implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 2)
				throw new TemplateModelException("open method needs  2 paramerters(path,mode) ");
			String newPath = args.get(0).toString();
			String mode = args.get(1).toString();
			try {
				if (fo != null) {
					fo.close();
					fo = null;
				}
				if (fi != null) {
					fi.close();
					fi = null;
				}
				// Mode matching is exact: "w" truncates, "a" appends, and any other text opens the
				// file for reading.
				if (mode.equals("w")) {
					fo = new FileOutputStream(new File(newPath));
					path = newPath;
					return new SimpleNumber(0);
				} else if (mode.equals("a")) {
					fo = new FileOutputStream(new File(newPath), true);
					path = newPath;
					return new SimpleNumber(0);
				} else { // r
					// A file opened this way leaves fo null, so a following write fails with "not
					// open for writing".
					fi = new FileInputStream(new File(newPath));
					path = newPath;
					return new SimpleNumber(0);
				}
			} catch (Exception e) {
				throw new TemplateModelException(e);
			}
		}
	}

	/** 기록 */
	class MthdWrite implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1)
				throw new TemplateModelException("open method needs  1 paramerters(path) ");
			if (fo == null)
				throw new TemplateModelException("File" + path + " is not open for writing!!!");
			try {
				// getBytes uses the platform default charset, so the count returned is in bytes;
				// multi-byte text gives more than the string's length.
				byte[] bs = args.get(0).toString().getBytes();
				fo.write(bs);
				return new SimpleNumber(bs.length);
			} catch (IOException e) {
				throw new TemplateModelException(e);
			}
		}
	}

	/**
	 * 파일을 닫는다.
	 */
	class MthdClose implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			try {
				if (fo != null) {
					fo.close();
					fo = null;
				}
				if (fi != null) {
					fi.close();
					fi = null;
				}
				path = "";
				return new SimpleNumber(0);
			} catch (IOException e) {
				throw new TemplateModelException(e);
			}
		}
	}

	class MthdExists implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1)
				throw new TemplateModelException("exists method needs  1 paramerters(path) ");
			String newPath = args.get(0).toString();
			File f = new File(newPath);
			return new Boolean(f.exists());
		}
	}
	
	/**
	 * 파일이나 디렉토리를 이동한다. 
	 * 
	 */
	class MthdMove implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 2)
				throw new TemplateModelException("move method needs  2 paramerters(path1,path2) ");
			String p1 = args.get(0).toString();
			String p2 = args.get(1).toString();
			File f = new File(p1);
			// renameTo reports failure by returning false rather than throwing, so the failure is
			// turned into a template error here.
			if (!f.renameTo(new File(p2)))
				throw new TemplateModelException("move " + p1 + " to " + p2 + " failed");
			return new SimpleNumber(0);
		}
	}

	class MthdCopy implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 2)
				throw new TemplateModelException("copy method needs  2 paramerters(path1,path2) ");
			String p1 = args.get(0).toString();
			String p2 = args.get(1).toString();
			File f1 = new File(p1);
			File f2 = new File(p2);
			// These locals shadow the fields, so copy never disturbs a file held open by open.
			FileInputStream fi = null;
			FileOutputStream fo = null;
			try {
				fi = new FileInputStream(f1);
				// An existing target file is truncated and overwritten.
				fo = new FileOutputStream(f2);
				byte[] buf = new byte[1024];
				int sz = 0;
				while ((sz = fi.read(buf)) > 0) {
					fo.write(buf, 0, sz);
				}
				fi.close();
				// Streams are nulled once closed, so the finally block closes only the ones left
				// open after an error.
				fi = null;
				fo.close();
				fo = null;
			}catch(IOException ex){
				throw new TemplateModelException(ex);
			} finally {
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException e) {
						throw new TemplateModelException(e);
					}
				}
				if (fo != null) {
					try {
						fo.close();
					} catch (IOException e) {
						throw new TemplateModelException(e);
					}
				}
			}
			return new SimpleNumber(0);
		}
	}

}
