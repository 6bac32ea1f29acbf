/*
 * Runs one input file through a FreeMarker handler template, then moves the file according to the
 * result the template left behind. doFile loads the template named by the handler map's "handler"
 * entry and opens the file as a row, line or binary collection. It passes that collection and the
 * file paths to the template through a root model that is reused and cleared on each run.
 * Afterwards it reads "return", "move", "tot_count" and "CUSTOM_DONE_FILE_PATH" back from the
 * runtime context's map stack to choose the destination and return code. Every call to doFile
 * decrements the shared invokeThreadCount exactly once.
 */
package com.rentavo.m1vela.csv;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaBatchFileTask  extends AbstractTask{ 
	
	/**
	 * Reused across runs, so doFile clears it and re-puts the runtime context under "m1" before
	 * each template call.
	 */
	Map mapRootModel=RootModel.create();
	RuntimeContext ctxRuntime=new RuntimeContext();
	
	/**
	 * Template output goes here unless the root logger is at DEBUG level.
	 */
	Writer nullOut=new OutputStreamWriter(new DevNullOutput());
	Writer sysOut=new OutputStreamWriter(System.out);
	
	String base="";
	Map handler=null;	
	File input_file=null,done_file=null,
			error_file=null,undone_file=null;
	
	AtomicInteger invokeThreadCount;
	/**
	 * Always passed empty to VelaBatchFilePoll.moveTo, since nothing here assigns it.
	 */
	String moveFileCommandFormat="";
	
	public VelaBatchFileTask(String base,String tag,  
			Map handler,File f,
			File fdone, File ferror,File fundone,  
			AtomicInteger invokeThreadCount) {
		super(tag);
		this.base=base;
		this.handler=handler;
		this.input_file=f;
		this.done_file=fdone;
		this.error_file=ferror;
		this.undone_file=fundone;
		
		this.invokeThreadCount=invokeThreadCount;
	}

	@Override
	public void init() {
	}

	@Override
	public void close() {
	}
	
	/**
	 *  @return 
	 *   -300 --> 처리 완료
	 *   -1 --> 처리 오류
	 */
	public int doFile() {
		// Returns -300 on success and -1 on any failure, including a failed template load or a
		// script error. The two early returns sit outside the try block, so they decrement
		// invokeThreadCount themselves; every later path relies on the finally block for that.
		VelaTemplates vtmpls=new VelaTemplates(base);
		
		if(vtmpls.config() == false) {
			FATAL("템플릿 초기화에 실패했습니다.");
			this.invokeThreadCount.decrementAndGet();
			return -1;
		}
		
		String tpath=handler.get("handler").toString();
		Template tmpl=vtmpls.getTemplate(tpath);
		if(tmpl == null) {	
			FATAL("템플릿 로딩 실패."+vtmpls.getAbsolutePath(tpath));
			this.invokeThreadCount.decrementAndGet();
			return -1;
		}
		
		try {
		  	ctxRuntime.getMapStack().clear();
		  	mapRootModel.clear();
			mapRootModel.put("m1",ctxRuntime);				

		 	FileDataCollection fdc=null;
			// Binary mode wins over the extension; otherwise ".XLS" and ".XLSX" are matched
			// case-insensitively, and anything else is read as text lines.
			if(handler.get("binary") != null && handler.get("binary").toString().equals("true"))
				fdc=new FileBinaryCollection(handler);
			else {
				fdc=(input_file.getName().toUpperCase().endsWith(".XLS")) ? new ExcelRowCollection(handler)
					: (input_file.getName().toUpperCase().endsWith(".XLSX")) ? new ExcelXRowCollection(handler)
						: new FileLineCollection(handler);
			}
			long t0=System.currentTimeMillis();
			fdc.open(input_file);
			long t1=System.currentTimeMillis();
			
			mapRootModel.put("INPUT_FILE",fdc);
			mapRootModel.put("INPUT_FILE_NAME",input_file.getName());
			mapRootModel.put("INPUT_FILE_PATH",input_file.getAbsolutePath());
			mapRootModel.put("DONE_FILE_PATH",done_file.getAbsolutePath());
			if(error_file != null)
				mapRootModel.put("ERROR_FILE_PATH",error_file.getAbsolutePath());
			if(undone_file != null)
				mapRootModel.put("UNDONE_FILE_PATH",undone_file.getAbsolutePath());
			// Template output is echoed to stdout only at DEBUG level; otherwise it is discarded.
			Writer wout=(Logger.getRootLogger() != null
					&&Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
			tmpl.process(mapRootModel, wout);	
			long t2=System.currentTimeMillis();
			fdc.close();	

			// These values are set by the template, with true, 0, 0 and "" passed as the fallbacks
			// when it leaves them unset.
			boolean rm=RuntimeContext.getIn(ctxRuntime.getMapStack(),"return",true);
			long cnt=RuntimeContext.getIn(ctxRuntime.getMapStack(),"tot_count",0);
			int move=RuntimeContext.getIn(ctxRuntime.getMapStack(),"move",0);
			
			String customDoneFilePath=RuntimeContext.getIn(ctxRuntime.getMapStack(),"CUSTOM_DONE_FILE_PATH","");
			
			if(customDoneFilePath.equals("") == false) {
				done_file=new File(customDoneFilePath);
				// An existing target is not overwritten: the path gets a timestamp suffix from
				// TimeTool.ymdhms().
				if(done_file.exists()) {
					done_file=new File(customDoneFilePath+"."+TimeTool.ymdhms());
				}
			}
			
			// On a failed run, move 1 sends the file to the error path and move 2 to the undone
			// path; with any other value, or a null target, the file stays in place. Every failure
			// branch returns -1, even when the move succeeds.
			if(rm == false) {
				String errmsg=RuntimeContext.getIn(ctxRuntime.getMapStack(),"errorMsg","no-message");
				ERROR("처리오류(open:"+(t1-t0)
						+", do:"+(t2-t1)+", tot:"+cnt+") "
							+input_file.getName()+" :"+errmsg+" r="+rm);
				
				if( (move == 1) && (error_file != null)) {
					boolean moveTo = VelaBatchFilePoll.moveTo(moveFileCommandFormat, input_file  , error_file) ;
					if(moveTo) {
						INFO("처리 완료 파일 이동 성공: ["+input_file.getName()+"]"+" "+ " to ["+error_file.getAbsolutePath()+"]");
						return -1;
					}
					else {
						ERROR("처리 완료 파일 이동 실패: ["+input_file.getName()+"]"+" "+ " to ["+error_file.getAbsolutePath()+"]");
						return -1;
					}
				}
				else if( (move == 2) && (undone_file != null)) {
					boolean moveTo = VelaBatchFilePoll.moveTo(moveFileCommandFormat, input_file  , undone_file) ;
					if(moveTo) {
						INFO("처리 완료 파일 이동 성공: ["+input_file.getName()+"]"+" "+ " to ["+undone_file.getAbsolutePath()+"]");
						return -1;
					}
					else {
						ERROR("처리 완료 파일 이동 실패: ["+input_file.getName()+"]"+" "+ " to ["+undone_file.getAbsolutePath()+"]");
						return -1;	
					}
				}					
				
				return -1;
			}
			
			INFO("처리성공(open:"+(t1-t0)
					+", do:"+(t2-t1)+", tot:"+cnt+") "+input_file.getName());			
			
			// On success the move codes work the same way, but the default is the done path, which
			// may be the custom one chosen above.
			if( (move == 1) && (error_file != null)) {
				boolean moveTo = VelaBatchFilePoll.moveTo(moveFileCommandFormat, input_file  , error_file) ;
				if(moveTo) {
					INFO("처리 완료 파일 이동 성공: ["+input_file.getName()+"]"+" "+ " to ["+error_file.getAbsolutePath()+"]");
				}
				else {
					ERROR("처리 완료 파일 이동 실패: ["+input_file.getName()+"]"+" "+ " to ["+error_file.getAbsolutePath()+"]");
				}
			}
			else if( (move == 2) && (undone_file != null)) {
				boolean moveTo = VelaBatchFilePoll.moveTo(moveFileCommandFormat, input_file  , undone_file) ;
				if(moveTo) {
					INFO("처리 완료 파일 이동 성공: ["+input_file.getName()+"]"+" "+ " to ["+undone_file.getAbsolutePath()+"]");
				}
				else {
					ERROR("처리 완료 파일 이동 실패: ["+input_file.getName()+"]"+" "+ " to ["+undone_file.getAbsolutePath()+"]");
				}
			}	
			else {
				boolean moveTo = VelaBatchFilePoll.moveTo(moveFileCommandFormat, input_file  , done_file) ;
				if(moveTo) {
					INFO("처리 완료 파일 이동 성공: ["+input_file.getName()+"]"+" "+ " to ["+done_file.getAbsolutePath()+"]");
				}
				else {
					ERROR("처리 완료 파일 이동 실패: ["+input_file.getName()+"]"+" "+ " to ["+done_file.getAbsolutePath()+"]");
				}
			}				
			
			return -300;
		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).",e);
			return -1;
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.",e);
			return -1;
		} catch(Exception e) {
			ERROR("세션초기화  처리중 오류.",e);
			return -1;			
		}
		finally {
			this.invokeThreadCount.decrementAndGet();
			try {
				ctxRuntime.clearStack();
			}catch(Exception e) {
				ERROR("Stack Clear ERR",e);
			}
		}		
	}
	
	/**
	 * 동시에 하나의 엑셀 파일만 처리되도록 함.
	 */
	static private Object justOneExcel=new Object();

	/**
	 * Only ".XLS" files are serialized through the static lock, so at most one of them is
	 * processed at a time across all tasks; ".XLSX" and other files run concurrently.
	 */
	public int doTask() {
		if(input_file.getName().toUpperCase().endsWith(".XLS")) {
			synchronized(justOneExcel) {
				return doFile();
			}
		}else
			return doFile();
	}
	
	@Override
	public int idle(long t) {
		return 0;
	}	

	/**
	 * Lets a caller open a second file with the same reader choice as doFile; the caller must
	 * later pass the result to closeFile.
	 */
	public static TemplateCollectionModel openFile(Map handler,String filepath) {
		File f=new File(filepath);
		FileDataCollection fdc=null;
		if(handler.get("binary") != null && handler.get("binary").toString().equals("true"))
			fdc=new FileBinaryCollection(handler);
		else {
			fdc=(f.getName().toUpperCase().endsWith(".XLS")) ? new ExcelRowCollection(handler)
				: (f.getName().toUpperCase().endsWith(".XLSX")) ? new ExcelXRowCollection(handler)
					: new FileLineCollection(handler);
		}
		long t0=System.currentTimeMillis();
		fdc.open(f);
		long t1=System.currentTimeMillis();		
		return (TemplateCollectionModel)fdc;
	}
	
	/**
	 * Returns -1 without closing anything when the model is not a FileDataCollection, and 0 after
	 * closing it.
	 */
	public static int closeFile(TemplateCollectionModel tcl) {
		if((tcl instanceof FileDataCollection) == false)
			return -1;
		
		FileDataCollection fdc=(FileDataCollection)tcl;
		fdc.close();
		return 0;
	}	
}
