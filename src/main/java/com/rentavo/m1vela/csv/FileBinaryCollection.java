/*
 * Streams a file's bytes to FreeMarker templates as ByteSequence items. When the handler key
 * "lineBytes" holds a positive number, each item is a chunk of up to that many bytes; otherwise
 * each item is a line split at '\n'. open replaces any earlier stream with a buffered one. close
 * releases the stream and sets it to null, after which hasNext answers false. The stream and the
 * line buffer are fields of the collection, so all iterators share one read position and one
 * buffer.
 */
package com.rentavo.m1vela.csv;

import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileBinaryCollection implements FileDataCollection, TemplateCollectionModel
{	
	class BinaryIterator implements TemplateModelIterator{

		@Override
		public boolean hasNext() throws TemplateModelException {
			if(lineBytes <= 0);
			if(in == null)
			{
				return false;
			}
			
			try {
				// Treats any bytes still readable without blocking as "more data", whether they
				// are buffered or still in the file.
				return in.available() > 0;
			} catch (IOException e) {
				Logger.getRootLogger().error("LineIterator",e);
			}
			
			return false;
		}

		@Override
		public TemplateModel next() throws TemplateModelException {
	        if(lineBytes > 0)
	        {
	        	byte[] bytes = new byte[lineBytes];
	        	try {
					// A read can return fewer than lineBytes bytes, so only count bytes are
					// wrapped; with lineBytes 4, a 10-byte file gives chunks of 4, 4 and 2.
					int count = in.read(bytes);
					ByteSequence sequence = new ByteSequence(bytes,0,count);
	        		return sequence;
				} catch (IOException e) {
					throw new TemplateModelException(e);
				}
	        	
	        }
	        	
			int ch = 0;
			// The shared buffer is cleared so each line starts empty.
			bos.reset();
			try {				
				// Stops at '\n' or end of stream; the '\n' is dropped, but a '\r' before it stays
				// in the line.
				while((ch = in.read()) >= 0 && ch != '\n')
				{
					bos.write(ch);
				}
				byte[] bytes = bos.toByteArray();
				ByteSequence sequence = new ByteSequence(bytes,0,bytes.length);
		        return sequence;
			} catch (IOException e) {
				throw new TemplateModelException(e);
			}
		}
	}
		
	InputStream in = null;
	int lineBytes = -1;
	ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public FileBinaryCollection(Map handler) {
		Object value = handler.get("lineBytes");
		// The value is parsed with Integer.parseInt, so non-numeric text throws
		// NumberFormatException from the constructor.
		if(value != null) lineBytes = Integer.parseInt(value.toString());
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	@Override
	public int open(File f) {
		try {
			if(in != null) in.close();
			in = new BufferedInputStream(new FileInputStream(f),2048);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return -1;
	}

	@Override
	public int close() {
		if(in != null){
			try {
				in.close();
				in = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public TemplateModelIterator iterator() throws TemplateModelException {
		return new BinaryIterator();
	}
}
