/*
 * Exposes a file to FreeMarker templates as a hash with read and close methods that share one
 * input stream opened at construction. read fills a ByteSequence's backing bytes from the stream
 * and moves its position; close releases the stream, after which read throws. If opening fails,
 * the stream stays null and read throws.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

class FileReader implements TemplateHashModel {
	FileInputStream in = null;

	FileReader(File f) {
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	   TemplateMethodModelEx  read  = new  TemplateMethodModelEx () {
		   public  Object exec(List args)  throws  TemplateModelException {
			   if (args.size()  <  1  ||  !(args.get(0)  instanceof  ByteSequence ))  
				   throw  new TemplateModelException("read method needs   1+ paramerters(bytes,+) ");
				if(in==null) throw new TemplateModelException("read method (source open error)");
				ByteSequence bs=(ByteSequence)args.get(0);
				 int s=bs.getPosition();
				 // Defaults to the bytes left after the position, e.g. size 10 at position 4 gives
				 // 6.
				 int sz=bs.size()-bs.getPosition();
				 int r=0;
				if (args.size() >= 2) 
					s=Integer.parseInt(args.get(1).toString().trim());
				if (args.size() >= 3) 
					sz=Integer.parseInt(args.get(2).toString().trim());
				
				try {
					// The write offset adds start() to s, so s counts from the sequence's own
					// start rather than the backing array's.
					r=in.read(bs.getBaseBytes(), bs.start()+s, sz);
					bs.setPosition(s+r);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return new SimpleNumber(r);
		   }
	};
	
	   TemplateMethodModelEx  close  = new  TemplateMethodModelEx () {
		   public  Object exec(List args)  throws  TemplateModelException {
			if(in!=null){
				try {
					in.close();
					// Clearing the field makes a repeated close do nothing and later read calls
					// fail.
					in=null;
				} catch (IOException e) {
					throw(new TemplateModelException(e));
				}
			}
			return new SimpleNumber(0);
		}
	   };
	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if(key.equals("read")) 	return read;
		if(key.equals("close")) return close;
		
		// Any other key yields null, which FreeMarker treats as undefined.
		return null;
	}
	@Override
	protected void finalize() throws Throwable {
		
		if(in!=null)  in.close();
		 	
		super.finalize();
	}
	
	@Override
	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

}
