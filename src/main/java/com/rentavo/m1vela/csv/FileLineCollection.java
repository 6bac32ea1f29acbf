/*
 * Reads a text file in a configured encoding and gives FreeMarker templates one string per record.
 * The handler key "line_delimeter" sets the record end (default "\n"), and "encoding" sets the
 * charset (default is the platform charset). With the default delimiter, each record is one line.
 * Otherwise, lines are joined with "\n" until one ends with the delimiter. The reader is a field
 * of the collection, so iterators share its position, and open must come before iterating.
 */
package com.rentavo.m1vela.csv;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileLineCollection implements FileDataCollection, TemplateCollectionModel
{
	class LineIterator implements TemplateModelIterator{

		@Override
		public boolean hasNext() throws TemplateModelException {
			if(in == null)
			{
				return false;
			}
			
			try {
				// ready() serves as the end test: it is true while characters can be read without
				// blocking. After close, the reader still exists, so ready() throws; that error is
				// logged and false is returned.
				return in.ready();
			} catch (IOException e) {
				Logger.getRootLogger().error("LineIterator",e);
			}
			
			return false;
		}

		@Override
		public TemplateModel next() throws TemplateModelException {
	        if(lineDelimeter.equals("\n"))
	        {
	        	try {
					// readLine strips the line terminator and gives null at end of file.
					String curLine = in.readLine();
					return new SimpleScalar(curLine);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	return null;
	        }
	        
	        StringBuffer sb = new StringBuffer();
	        String str = null;
	        try {
				while((str = in.readLine()) != null){
					sb.append(str);
					// The delimiter is appended before this test, so it stays in the record; with
					// ";" the lines "a" and "b;" give "a\nb;".
					if(str.endsWith(lineDelimeter)){
						break;
					}
					sb.append("\n");
				}
				
		        // When the file ends without a delimiter, the record holds whatever was collected,
		        // which may be "".
		        return new SimpleScalar(sb.toString());
		        
	        } catch (IOException e) {
				e.printStackTrace();
			}	        
	        
	        return null;
		}
	}

	BufferedReader in = null;
	String lineDelimeter = "\n";
	String encoding = Charset.defaultCharset().name(); 

	public FileLineCollection(Map handler) {
		Object value = handler.get("line_delimeter");
		lineDelimeter = value == null?lineDelimeter:value.toString();
		value = handler.get("encoding");
		encoding = value == null?encoding:value.toString();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	public int open(File f){
		try {
			// An unknown encoding name raises UnsupportedEncodingException, so open returns -1.
			InputStreamReader fr = new InputStreamReader(new FileInputStream(f),encoding);
			in = new BufferedReader(fr);
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return -1;
	}

	public int close(){
		if(in != null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public TemplateModelIterator iterator() throws TemplateModelException {
		return new LineIterator();
	}
}
