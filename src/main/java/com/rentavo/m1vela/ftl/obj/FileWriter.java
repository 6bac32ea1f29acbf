/*
 * Exposes a file output stream to FreeMarker templates as a hash with "write" and "close" methods
 * that share one stream field. The two-argument constructor chooses between truncating and
 * appending. write accepts either a plain string, sent as its bytes, or a ByteSequence slice with
 * optional start, length and trailing-newline arguments. close releases the stream and nulls the
 * field so that later byte writes raise an error.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

class FileWriter implements TemplateHashModel {
	FileOutputStream out = null;

	FileWriter(File f) {
		this(f,false);
	}
	FileWriter(File f,boolean append) {
		try {
			out = new FileOutputStream(f,append);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	TemplateMethodModelEx write = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {
			// A single string argument is encoded with the platform default charset, and the
			// result is always 0.
			if ( (args.size() == 1 && args.get(0) instanceof SimpleScalar)) {
				
				int r = 0;
				try {
					out.write(args.get(0).toString().getBytes());
				} catch (IOException e) {
					throw (new TemplateModelException(e));
				}

				return new SimpleNumber(r);
			}
			else if (args.size() >= 1 && args.get(0) instanceof ByteSequence) {
				if (out == null)
					throw new TemplateModelException("write method (source open error)");
				ByteSequence bs = (ByteSequence) args.get(0);
				int s = bs.start();
				// By default writes getPosition() bytes from the sequence's start, so write(bs, 4,
				// 8, true) instead writes 8 bytes from offset 4 followed by a newline.
				int sz = bs.getPosition();
				if (args.size() >= 2)
					s = Integer.parseInt(args.get(1).toString().trim());
				if (args.size() >= 3)
					sz = Integer.parseInt(args.get(2).toString().trim());
				
				boolean newLine=false;
				
				// Only a fourth argument that reads "true", in any letter case, adds the newline.
				if (args.size() >= 4)
				newLine=Boolean.parseBoolean(args.get(3).toString());
				

				int r = 0;
				try {
					out.write(bs.getBaseBytes(), s, sz);
					if(newLine)  out.write('\n');
				} catch (IOException e) {
					throw (new TemplateModelException(e));
				}

				return new SimpleNumber(r);
			} else
				throw new TemplateModelException("write method needs   1+ paramerters(bytes[,start,length,newline]) ");
		}
	};

	TemplateMethodModelEx close = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {
			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (IOException e) {
					throw (new TemplateModelException(e));
				}
			}
			return new SimpleNumber(0);
		}
	};

	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if (key.equals("write"))
			return write;
		if (key.equals("close"))
			return close;

		return null;
	}

	@Override
	protected void finalize() throws Throwable {

		if (out != null)
			out.close();

		super.finalize();
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

}
