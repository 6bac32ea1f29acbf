/*
 * Polls input directories for files whose names match a session-defined handler, moves the oldest
 * such file into a processing directory, and starts a VelaBatchFileTask thread for it. doTask()
 * first gates work on an activation query, which is re-checked at most every queryActivateInterval
 * ms, and runs the recover template when leaving emergency mode. It then rebuilds the
 * scan-directory list through the config-scan template and tries each directory in turn until one
 * starts a task. init() must run first: it loads the templates and reads the handler list from the
 * session. Every template run shares one RuntimeContext and root model map, which are cleared
 * before and after each run, while monitorFiles() warns about files lingering in the process and
 * input directories and prunes old done files.
 */
package com.rentavo.m1vela.csv;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.MapForHashModel;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;
import com.rentavo.m1vela.ftl.obj.JavaFile;

import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Statement;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The shared ctxRuntime and mapRootModel are reused by every template run, including the ftlFilter
 * calls made from inside listFiles filters, so template runs must not overlap.
 */
public class VelaBatchFilePoll extends AbstractTask {
	/**
	 * Read once, when the object is created; an unset property counts as off.
	 */
	boolean debugging = ! (System.getProperty("m1.ftl.debugger", "off").equals("off")); // m1.ftl.debugger가 off가 아니면 파일마다 처리 완료를 기다린다
	/**
	 * Root model handed to every template; it is cleared and refilled with "m1" (plus TARGET_FILE
	 * for the file filter) before each run.
	 */
	Map mapRootModel = RootModel.create();
	RuntimeContext		ctxRuntime = new RuntimeContext();
	/**
	 * Template output is discarded unless the root logger level is exactly DEBUG.
	 */
	Writer	nullOut = new OutputStreamWriter(new DevNullOutput()); // Freemarker process 파라미터
	Writer	sysOut = new OutputStreamWriter(System.out); // Freemarker process 파라미터

	/**
	 * Required: init logs FATAL and stops early when the session template is absent.
	 */
	Template 	tmplSession = null;
	Template	tmplRecover = null;
	/**
	 * When null, init builds a single ScanDirectory from session values and
	 * configScanDirectories() does nothing.
	 */
	Template	tmplConfigScan = null;
	/**
	 * Optional; when null, ftlFilter accepts every file.
	 */
	Template	tmplFileFilter = null;

    //Active 모드 확인 sql
	String		queryActivate = "";

	/**
	 * Copied into checkInterval after a successful active check, so the query runs again only
	 * after this many ms.
	 */
	long		queryActivateInterval = 1000;


	//마지막 체크 후 이 시간이 지나기 전에는 Active 모드를 다시 질의하지 않는다
	long checkInterval = 0;
	//마지막으로 Active 모드 체크를 했던 시간
	long tMark = 0;

	//dataSourceName 대신 쓰는 설정
	String 			tagDB = "";

    //장애 모드 활성화 FLAG
	boolean 		isModeEmergency = false;

    //파일 처리 동시 수행 쓰레드 갯수
	int 			maxFileThreadCnt = 5; //동시 5개 처리
	/**
	 * Initial wait in ms before the first long-wait warning for a tracked file.
	 */
	long			monitorBackoff = 1000 * 60; //60초
	/**
	 * After each warning the file's backoff is multiplied by this, e.g. 60000, then 120000, then
	 * 240000 ms with the default of 2.
	 */
	int				monitorExponent = 2; //승수 지수
	/**
	 * Throttle in ms applied separately to each input directory in monitorFiles.
	 */
	int				monitorInterval = 1000 * 20; //20 초에 한 번씩 감시한다
	/**
	 * IPC alerts are sent only when this is false; when true, only WARN log lines are written.
	 */
	boolean	 		isFileMonitor = true;
	/**
	 * Mode passed to RandomAccessFile; a successful open is one of the two tests in
	 * isCompletelyWritten.
	 */
	String 			fileCheckPrivilege = "rw";
	boolean			removeZeroSizedFile = false;
	long			fileCheckValidTime = 10000; // 최종 기록 후 이 시간(ms)이 지난 파일만 대상
	long			doneRemoveTime = 0; // 처리된 파일을 DONE에서 삭제하기 위한  configuration 값 default 0이면 삭제하지 않는다

	/**
	 * When true, each process, done, error and undone name gets "." plus a separate
	 * TimeTool.ymdhms() call appended.
	 */
	boolean			isDateTimeTrailForProcess = false;

	/**
	 * Incremented here before each worker thread starts and passed to the task; doTask compares it
	 * against maxFileThreadCnt.
	 */
	AtomicInteger invokeThreadCount = new AtomicInteger(0);

	/**
	 * String.matches needs the whole name to match, so the default excludes every name starting
	 * with a dot; the session may override it.
	 */
	String 			regExclude = "\\..*";

	/**
	 * Rebuilt on every doTask() call when the config-scan template exists; otherwise it keeps the
	 * single entry made in init.
	 */
	ArrayList<ScanDirectory> dirsScan = new ArrayList<ScanDirectory>();

	int	maxPollIntances = 0;
	/**
	 * Sequence of hashes, each with a "matches" regex and usually a "name"; the first match wins.
	 */
	TemplateSequenceModel mapHandlers = null;

	/**
	 * Keyed by File for files seen in the process or input directories; an entry is dropped once
	 * its file no longer exists.
	 */
	Hashtable<File, AlertOption> htMonitorFiles = new Hashtable<File, AlertOption>();
	/**
	 * Stands in as the last-monitored time for directories absent from htLastMonitored, so each
	 * directory's first check waits monitorInterval after construction.
	 */
	long tLastMonitored = System.currentTimeMillis();
	// 입력 디렉토리별 마지막 감시 시각
	private Hashtable<File, Long> htLastMonitored = new Hashtable<File, Long>();

	// 파일 이동 명령 MessageFormat ({0}: 원본 경로, {1}: 대상 경로), 비어 있으면 rename/복사
	String moveFileCommandFormat = "";

	public VelaBatchFilePoll(String tag) {
		super(tag);
	}

	/**
	 * A file counts as finished only when it is at least fileCheckValidTime old and opens with
	 * fileCheckPrivilege; with 10000 ms, a file modified 4 s ago returns false without an open
	 * attempt.
	 */
	private boolean isCompletelyWritten(File file) {
		if (System.currentTimeMillis() - file.lastModified() < fileCheckValidTime) {
			// 최근에 수정된 파일은 아직 기록 중일 수 있다
			return false;
		}
		RandomAccessFile stream = null;
		try {
			// Opened only to test access; the finally block closes it at once.
			stream = new RandomAccessFile(file, fileCheckPrivilege);
			return true;
		} catch (FileNotFoundException e) {
			ERROR("심각한 오류(열기) 발생 file= " + file.getAbsolutePath(), e);
		} catch(SecurityException se){
			ERROR("읽기/쓰기권한 오류(열기) 발생 file= " + file.getAbsolutePath(), se);
		} catch (Exception ex) {
			ERROR("심각한 오류(열기 기타) 발생 file= " + file.getAbsolutePath(), ex);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					ERROR("심각한 오류(열기 후 닫기) 발생 file= " + file.getAbsolutePath(), e);
				}
			}
		}
		return false;
	}

	/**
	 * Runs the file-filter template with TARGET_FILE bound to f and reads "return" from the stack,
	 * defaulting to false, so the template must set it to true to accept; any error rejects the
	 * file.
	 */
	boolean		ftlFilter(File f) {
		if(tmplFileFilter== null) return true;

		boolean rm = true;
		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1",ctxRuntime);
			mapRootModel.put("TARGET_FILE",new JavaFile(f.getAbsolutePath()));
			Writer		wout = (Logger.getRootLogger() != null
			&& Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut);
			tmplFileFilter.process(mapRootModel, wout);
			rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", false);

		} catch (TemplateException e) {
			ERROR("FileFilter  처리중 오류(스크립트).", e);
			rm = false;
		} catch (IOException e) {
			rm = false;
			ERROR("FileFilter  처리중 오류.", e);
		} catch (Exception e) {
			rm = false;
			ERROR("FileFilter  처리중 오류.", e);
		} finally {
			// Runs on every path so no stack values leak into the next template run.
			ctxRuntime.clearStack();
		}
		return rm;
	}

	/**
	 * config()를 해주는 곳
	 * */
	public void init() {
		// Templates are looked up by this task's config tag.
		VelaTemplates vtmpls = new VelaTemplates(getConfigTag());

		isDateTimeTrailForProcess = this.getProperty("isDateTimeTrailForProcess",isDateTimeTrailForProcess);
		doneRemoveTime  = this.getProperty("doneRemoveTime",doneRemoveTime);
		//설정값 읽어오기
		maxFileThreadCnt  = this.getProperty("maxFileThreadCnt",maxFileThreadCnt);
		monitorBackoff  = this.getProperty("monitorBackoff",(int)monitorBackoff);
		monitorExponent  = this.getProperty("monitorExponent",monitorExponent);
		monitorInterval  = this.getProperty("monitorInterval",monitorInterval);
		moveFileCommandFormat  = this.getProperty("moveFileCommandFormat",moveFileCommandFormat);

		isFileMonitor = this.getProperty("isFileMonitor",isFileMonitor);
		fileCheckPrivilege = this.getProperty("fileCheckPrivilege",fileCheckPrivilege);
		removeZeroSizedFile = this.getProperty("removeZeroSizedFile",removeZeroSizedFile);
		fileCheckValidTime = this.getProperty("fileCheckValidTime",fileCheckValidTime);
		isModeEmergency =this.getProperty("isModeEmergency",isModeEmergency);

		tagDB = this.getProperty("tagDB",tagDB);

		// A non-empty tagDB replaces dataSourceName, which getConnection() in isActive then uses.
		if(! tagDB.equals("")){
			this.dataSourceName = tagDB;
			WARN("tagDB설정은 권장되지 않습니다. dataSourceName 설정으로 변경하시기 바랍니다.");
		}
		this.queryActivate = this.getProperty("queryActivate",queryActivate);
		this.queryActivateInterval = this.getProperty("queryActivateInterval",queryActivateInterval);

		// On failure init returns with all template fields still null.
		if (! vtmpls.config()) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}

		//처리 프로세서 항목 초기화
		//session.ftl -- 현재 파일 감지/탐지시 호출될 핸들러 리스트를 로딩해준다.
		tmplSession = vtmpls.getEventTemplate("session");
		if(tmplSession== null){
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}

		//config-scan.ftl -- 현재 스캔할 디렉토리를 설정한다. (매 스캔 Cycle 마다) ex)scan-directories
		tmplConfigScan = vtmpls.getEventTemplate("config-scan");
		// Unlike a missing session template, missing config-scan or recover templates are logged
		// but init continues.
		if(tmplConfigScan == null){
			FATAL(vtmpls.getAbsolutePath("config-scan") + " 은 셋팅되지 않았습니다.");
		}

		//recover.ftl -- DB 장애 복구 시 실행
		tmplRecover = vtmpls.getEventTemplate("recover");
		if(tmplRecover == null){
			FATAL(vtmpls.getAbsolutePath("recover") + " 은 셋팅되지 않았습니다.");
		}

		//file-filter.ftl -- 처리할 대상 파일에 대한 필터 스크립트 (매파일 Scan 시 적용)
		tmplFileFilter = vtmpls.getEventTemplate("file-filter");
		if(tmplFileFilter == null) {
			INFO(vtmpls.getAbsolutePath("file-filter") + " 은 셋팅되지 않았습니다.");
		}

		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1",ctxRuntime);
			Writer		wout = (Logger.getRootLogger() != null
				&& Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut);
			// The session template fills the session map with handlers, maxPollIntances and,
			// optionally, directory paths.
			tmplSession.process(mapRootModel, wout);
			// Defaults to true, so a session template that sets no "return" counts as success.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if( ! rm ){
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}
			maxPollIntances = RuntimeContext.getIn(ctxRuntime.getMapSession(), "maxPollIntances", maxPollIntances);
			// A value that is not a sequence throws ClassCastException, which the generic catch
			// logs.
			mapHandlers = (TemplateSequenceModel) ctxRuntime.getMapSession().get("handlers");
			if(mapHandlers == null){
				ERROR("세션초기화  처리오류:session에 handlers 설정이 없거나,형식이 맞지 않습니다.");
				return;
			}

			//계속 처리할 디렉토리 정보 설정
			if(tmplConfigScan == null){
				// Fallback for a single scan directory; unset sub-directories default to children
				// of the input directory, e.g. ./file_input/process.
				File	file_input_dir = null;
				File	file_process_dir = null;
				File	file_done_dir = null;
				File	file_error_dir = null;
				File	file_undone_dir = null;

				file_input_dir =new File(RuntimeContext.getIn(ctxRuntime.getMapSession(), "file_input_dir", "./file_input"));
				file_process_dir = new File(RuntimeContext.getIn(ctxRuntime.getMapSession(), "file_process_dir",new File(file_input_dir, "process").getAbsolutePath()));
				file_done_dir = new File(RuntimeContext.getIn(ctxRuntime.getMapSession(), "file_done_dir",new File(file_input_dir, "done").getAbsolutePath()));
				file_error_dir = new File(RuntimeContext.getIn(ctxRuntime.getMapSession(), "file_error_dir", new File(file_input_dir, "error").getAbsolutePath()));
				file_undone_dir = new File(RuntimeContext.getIn(ctxRuntime.getMapSession(), "file_undone_dir", new File(file_input_dir, "undone").getAbsolutePath()));
				regExclude = RuntimeContext.getIn(ctxRuntime.getMapSession(), "regExclude", regExclude);

				// Sub-directories are created only when the input directory exists, and mkdir
				// creates one level only.
				if(file_input_dir.exists()){
					if(! file_process_dir.exists()) file_process_dir.mkdir();
					if(! file_done_dir.exists()) file_done_dir.mkdir();
					if(! file_error_dir.exists()) file_error_dir.mkdir();
					if(! file_undone_dir.exists()) file_undone_dir.mkdir();
				}

				ScanDirectory scanDir = new ScanDirectory(file_input_dir,file_process_dir,file_done_dir,file_error_dir,file_undone_dir);
				dirsScan.add(scanDir);
			}
			moduleName = getConfigTag();

		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
			return;
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
			return;
		} finally {
			ctxRuntime.clearStack();
		}
	}

	public void close() {
	}

	/**
	 * Walks the handlers in order and returns the first whose "matches" regex matches the whole
	 * file name, wrapped as a Map; null when none matches or a template error occurs.
	 */
	Map matchedHandler(File f){
		try {
			TemplateHashModelEx h;
			for(int i = 0 ;i < mapHandlers.size() ; i ++){
				h = (TemplateHashModelEx)mapHandlers.get(i);
				String matches = h.get("matches").toString();

				if(f.getName().matches(matches)){
					return new MapForHashModel(h);
				}
			}
			return null;
		}catch(TemplateModelException te){
			ERROR("matchedHandler",te);
			return null;
		}
	}


	/**
	 * Runs config-scan and replaces dirsScan with the "scan-directories" list the template leaves
	 * on the stack.
	 */
	public void configScanDirectories() {
		//config-scan
		if(tmplConfigScan == null) return;
		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1",ctxRuntime);
			Writer		wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut);
			tmplConfigScan.process(mapRootModel, wout);
			Object o = ctxRuntime.getMapStack().get("scan-directories");
			if(o == null){
				FATAL(" config-scan 템플릿에서 stack변수 scan-directories가 지정되지 않았습니다.entries=" + ctxRuntime.getMapStack().size());
				return;
			}
			if(!(o instanceof TemplateSequenceModel)){
				FATAL(" stack변수 scan-directories의 값이 리스트가 아닙니다.");
				return;
			}
			// Cleared only after the value is checked, so a missing or non-list value keeps the
			// previous directories.
			dirsScan.clear();

			TemplateSequenceModel tlist = (TemplateSequenceModel)o ;

			for(int i = 0 ; i < tlist.size() ; i++){
				o = tlist.get(i);
				// A null element stops the rebuild, leaving only the directories added before it.
				if(o == null){
					FATAL(" scan-directories 요소가 null입니다.");
					return;
				}
				// A non-hash element is skipped and the rest of the list is still read.
				if(!(o instanceof TemplateHashModel)){
					FATAL(" scan-directories 요소가 사전이 아닙니다.");
					continue;
				}
				TemplateHashModel h = (TemplateHashModel)o ;
				// Error and undone directories are optional and are passed as "" when absent.
				ScanDirectory dirScan = new ScanDirectory(
					h.get("file_input_dir").toString(),
					h.get("file_process_dir").toString(),
					h.get("file_done_dir").toString(),
					h.get("file_error_dir")==null ? "" : h.get("file_error_dir").toString(),
					h.get("file_undone_dir")==null ? "" : h.get("file_undone_dir").toString()
				);
				dirsScan.add(dirScan);
				INFO("스캔설정 " + dirScan);
			}


			ctxRuntime.clearStack();
		} catch (TemplateException e) {
			ERROR("config-scan   처리중 오류(스크립트).", e);
			return;
		} catch (IOException e) {
			ERROR("config-scan   처리중 오류.", e);
			return;
		} catch (Exception e) {
			ERROR("config-scan   처리중 오류.", e);
			return;
		} finally {
			ctxRuntime.clearStack();
		}
	}

	/**
	 * Tries a rename first; if that fails, copies in 8 KB chunks, deletes the source and restores
	 * the original modification time. It returns true or throws IOException.
	 */
	public static boolean moveTo(File source,File target) throws IOException{
		if(source.renameTo(target)){
			// ok
		}else{
			// rename이 실패하면 복사 후 원본을 삭제한다
			long t = source.lastModified();
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(target);
			byte fbuf[] = new byte[1024 * 8];
			int read = 0;
			// read returns -1 at end of file, so a 0-byte read simply loops.
			while((read = fis.read(fbuf)) >= 0){
				fos.write(fbuf, 0, read);
			}
			fos.close();
			fis.close();
			source.delete();
			// Keeps the original age for the oldest-first sort and the done-file expiry that read
			// lastModified.
			target.setLastModified(t);
		}
		return true;
	}
	/**
	 * An empty format falls back to rename or copy. Otherwise the format is split on whitespace
	 * and each token goes through MessageFormat with {0} as source and {1} as target, e.g. "mv {0}
	 * {1}" becomes ["mv", "/in/a.csv", "/proc/a.csv"]. Paths with spaces stay single arguments
	 * because substitution happens after the split, and apostrophes in a token are MessageFormat
	 * quote characters.
	 */
	public static boolean moveTo(String cmdFormat,final File source,final File target) throws IOException, InterruptedException{
		if(cmdFormat.equals("")) return moveTo(source,target);

		Object[] params = {source.getAbsolutePath(),target.getAbsolutePath()};
		StringTokenizer st = new StringTokenizer(cmdFormat);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			MessageFormat format = new MessageFormat(st.nextToken());
			FieldPosition fp = new FieldPosition(0);
			fp.setBeginIndex(0); fp.setEndIndex(1);
			StringBuffer sb = new StringBuffer();
			sb = format.format(params,sb,fp);
			cmdarray[i] = sb.toString();
		}

		Process p = Runtime.getRuntime().exec(cmdarray);

		// Blocks until the command ends; only exit code 0 counts as a move.
		p.waitFor();
		return p.exitValue() == 0 ? true : false;
	}

	/**
	 * dirScan의 입력 폴더를 scan 합니다.
	 * 		파일명이 handler에 명시된 matches절에 매칭되는 파일 중 가장 오래된 것 하나를 처리 폴더로 옮기고
	 * 		별도 쓰레드로 처리합니다. 처리를 시작하면 1, 대상이 없으면 0, 입력 폴더가 없으면 -1을 돌려줍니다.
	 * */
	public int doTask(final ScanDirectory dirScan) {
		try {
			// Runs before scanning on every call, but monitorFiles throttles itself per directory.
			monitorFiles(dirScan);

			final File file_input_dir = dirScan.file_input_dir;
			File file_process_dir = dirScan.file_process_dir;
			File file_done_dir = dirScan.file_done_dir;
			File file_error_dir = dirScan.file_error_dir;
			File file_undone_dir = dirScan.file_undone_dir;
			if (! file_input_dir.exists()){
				FATAL("Invalid Dir/File:" + file_input_dir.getAbsolutePath());
				return -1;
			}

			File [] files = null;
			// A file given as the input path is taken as is, skipping the completeness, handler,
			// exclude and filter checks and the empty-list return.
			if(file_input_dir.isFile()){
				files = new File[1];
				files[0] = file_input_dir;
			}else{
				//핸들러 mathces절에 매칭되는 것들을 찾아서
				files = file_input_dir.listFiles(new FileFilter(){
					public boolean accept(File f) {
						if (! f.isFile()) return false;

						//이동 명령이 지정되지 않았으면 기록이 끝난 파일만 대상
						if(moveFileCommandFormat.equals("") && ! isCompletelyWritten(f)) return false;

						// The handler check runs before the exclude and filter checks, so the
						// filter template sees only handler-matching names.
						Map h = matchedHandler(f);
						if(h == null) return false;

						try{
							// A broken regExclude is logged and the file is still accepted.
							if(f.getName().matches(regExclude)) return false;
						}catch(Exception e){
							ERROR("regExclude syntax error ",e);
						}

                                                if(!ftlFilter(f)) return false;

						return true;
					}
				} );

				//파일 디렉토리중 오래된 순서대로 (정렬)
				java.util.Arrays.sort(files,new java.util.Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						// Orders files oldest first, so files[0] is the least recently modified
						// candidate.
						long m1 = o1.lastModified();
						long m2 = o2.lastModified();
						if (m1 == m2) return 0;
						return (m1 < m2 ? -1 : +1);
					}
				});
				INFO("SCAN: " + file_input_dir.getAbsolutePath() + " = " + files.length) ;
				if (files.length <= 0) {
					return 0;
				}
			}

			//동시 처리 쓰레드 수가 maxFileThreadCnt 이상이면 대기
			int threadCount = invokeThreadCount.get();
			// Checked after the scan; a maxFileThreadCnt of 0 or less means no limit.
			if (maxFileThreadCnt > 0 && threadCount >= maxFileThreadCnt) return 0;

			//처리할 파일의 핸들러
			Map h = matchedHandler(files[0]);

			// 폴링 디렉토리 파일을 프로세스 디렉토리로 이동
			final File f = new File(file_process_dir, files[0].getName() + (isDateTimeTrailForProcess ? "." + TimeTool.ymdhms() : ""));
			final File fDone = new File(file_done_dir, files[0].getName() + (isDateTimeTrailForProcess ? "." + TimeTool.ymdhms() : ""));
			final File fError = (file_error_dir == null ? null : new File(file_error_dir, files[0].getName() + (isDateTimeTrailForProcess ? "." + TimeTool.ymdhms() : "")));
			final File fUndone = (file_undone_dir == null ? null : new File(file_undone_dir, files[0].getName() + (isDateTimeTrailForProcess ? "." + TimeTool.ymdhms() : "")));

			// On failure the file stays in the input directory and 0 lets doTask() try the next
			// directory.
			if( ! moveTo(moveFileCommandFormat,files[0],f) ){
				ERROR("Poll move Failed: [" + files[0].getName() + "] by " + h.get("name") + " to " + f.getAbsolutePath());
				return 0;
			}

			Object nameObj = h.get("name");
			String nm = (nameObj != null ? nameObj.toString() : "NONAME");
			INFO("\nPolled: [" + files[0].getName() + "] by [" + nm + "] to " + f.getAbsolutePath());

			AbstractTask task = null;
			// Counted before the thread starts, so the next poll already sees this worker.
			invokeThreadCount.incrementAndGet();
			VelaBatchFileTask vtask =  new VelaBatchFileTask(getConfigTag(), nm, h, f,fDone,fError,fUndone,invokeThreadCount);
			vtask.moveFileCommandFormat = moveFileCommandFormat;
			task = vtask;

			// The handler name selects the task's config and the process file name becomes its
			// module name.
			task.setConfig(nm);
			task.setModuleName(f.getName());
			Thread t = new Thread(task);
			t.start();

			// debug시는 대기한다...
			if(debugging) {
				INFO("##디버깅 모드에서는 파일1개의 처리 마다 대기합니다... ");
				t.join();
			}

			return 1;
		} catch (Exception ex) {
			ERROR("알수없는 오류.", ex);
		}
		return 0;
	}

	/**
	 * checkInterval starts at 0, so the first call always queries. With an interval of 1000 and a
	 * successful check at 5000, the next query runs once more than 1000 ms have passed. tMark
	 * moves only on success.
	 */
	public int doTask() {
		long nowMark = System.currentTimeMillis();
		if(checkInterval < (nowMark - tMark) ) {
			int active = isActive();
			// active < 0: DB 오류, 0: 비활성, > 0: 활성
			if (active < 0 && tmplRecover != null ) {
				DEBUG("DB 장애로 판단되어 장애모드로 전환됩니다.");
				isModeEmergency = true;
				checkInterval = 0;
				return 0;
			} else if (active <= 0){ //active모드가 아니면 처리하지 않는다.
				DEBUG("Active모드가 아닙니다.");
				checkInterval = 0; // 다음 호출 시 즉시 재질의
				return 0;
			} else {	//active > 0인경우
				if (isModeEmergency == true) {
					//isModeEmergency == true인 장애 모드에서 복구 성공하면 플래그 변경
					DEBUG("DB 장애 복구 FTL 기동");
					try {
						ctxRuntime.getMapStack().clear();
						mapRootModel.clear();
						mapRootModel.put("m1",ctxRuntime);
						Writer		wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut);

						tmplRecover.process(mapRootModel, wout);
						// Defaults to true, so a recover template that sets no "return" clears
						// emergency mode.
						boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
						if( rm ){
							INFO("DB 장애 복구 성공");
							isModeEmergency = false;
						}

					} catch (TemplateException e) {
						ERROR("리커버리 처리중 오류(스크립트).", e);
						return 0;
					} catch (IOException e) {
						ERROR("리커버리  처리중 오류.", e);
						return 0;
					} catch (Exception e) {
						ERROR("리커버리  처리중 오류.", e);
						return 0;
					} finally {
						ctxRuntime.clearStack();
					}
				}
				// Still in emergency mode after a failed recovery, so checkInterval and tMark stay
				// unchanged and the next call retries.
				if (isModeEmergency == true ) {
					INFO("장애는 해소 되었지만 정상 동작여건을 충족하지 않습니다. recover." + getConfigTag() + ".ftl 을 확인하세요.");
					return 0;
				}
			}
			checkInterval = queryActivateInterval;
			tMark = nowMark;
		}

		try {
			// The directory list is re-read from config-scan on every call.
			configScanDirectories();

			Iterator<ScanDirectory> itr = dirsScan.iterator();
			int polled = 0;
			// The first directory that starts a task ends the call; later directories wait for the
			// next call, while a missing one (-1) is passed over.
			while(itr.hasNext()){
				ScanDirectory s = itr.next();
				polled = doTask(s);
				if(polled > 0)
					return polled;
			}
			return 0;
		} catch (Exception ex) {
			ERROR("알수없는 오류.", ex);
		}
		return 0;
	}

	/**
	 * An empty query means always active (1). Otherwise the update count is returned: 0 means
	 * inactive, more than 0 active, and -1 a missing connection or any exception.
	 */
	public int isActive(){
		if (this.queryActivate.trim().equals("")) {
			return 1;
		}
		Connection		conn = null;
		Statement		stmt = null;
		int upCnt = 0 ;
		try {
			conn = getConnection();
			if(conn == null){
				ERROR("activate DB연결오류");
				return -1;
			}
			stmt = conn.createStatement();
			upCnt = stmt.executeUpdate(this.queryActivate);
			// Closing and nulling inside the try keeps the finally block from closing them a
			// second time.
			stmt.close();stmt = null;
			conn.close();conn = null;
		} catch (Exception e) {
			ERROR("SQL/Java 오류", e);
			return -1;
		}finally{
			if (stmt != null) {
				try{stmt.close();}catch(Exception ignoreEx){ignoreEx.printStackTrace();}
				stmt = null;
			}
			if (conn != null) {
				try{conn.close();}catch(Exception ignoreEx){ignoreEx.printStackTrace();}
				conn = null;
			}
		}
		return upCnt;
	}

	public int idle(long t) {
		return 0;
	}

	public void monitorFiles() {
		Iterator<ScanDirectory> itr = dirsScan.iterator();
		while(itr.hasNext()){
			ScanDirectory s = itr.next();
			monitorFiles(s);
		}
	}
	/**
	 * Tracks how long files stay in the process and input directories, warning with growing
	 * intervals, logs files that vanished after a long wait, and deletes expired done files.
	 */
	public void monitorFiles(ScanDirectory dirScan) {

		long tNow = System.currentTimeMillis();
		Long tLast = htLastMonitored.get(dirScan.file_input_dir);
		// Per-directory throttle: with an interval of 20000 and a last check at 100000, a call at
		// 115000 returns at once.
		if (tNow - (tLast != null ? tLast.longValue() : this.tLastMonitored) < this.monitorInterval) {
			return ; // monitorInterval 마다 한 번만 감시한다
		}
		htLastMonitored.put(dirScan.file_input_dir, tNow);

		File dirProcess = dirScan.file_process_dir;
		File dirWait = dirScan.file_input_dir;
		File dirDone = dirScan.file_done_dir;

		File monDirs[] = { dirProcess, dirWait };
		// When the input path is a file, only the process directory is scanned as a directory.
		if(dirWait.isFile()){
			monDirs = new File[1];
			monDirs[0] = dirProcess;
		}

		// Drops entries whose file is gone; only those whose first time lies more than
		// monitorBackoff back produce a completion notice.
		Iterator<Map.Entry<File, AlertOption>> itr = htMonitorFiles.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<File, AlertOption> e = itr.next();
			if (e.getKey().exists())
				continue;
			if (tNow - e.getValue().first > this.monitorBackoff) {
				String sms;
				AlertOption ao = e.getValue();
				// Minutes come from integer division, e.g. 150000 ms gives 2.
				sms = " File[" + e.getKey().getPath() + "] 처리완료 (" +(tNow - ao.last)/60000 + " 분 경과)";
				WARN(sms);
				if (isFileMonitor == false) {
					IPCAlert.alert(getConfigTag(), "BATF000001", 1, sms, "", "");
				}
			}
			itr.remove();
		}
		// Every regular, non-excluded file here is tracked, whether or not a handler matches it.
		File [] processFiles = dirProcess.listFiles();
		if(processFiles != null){
			for (File f : processFiles) {
				DEBUG("SCAN ProcessDir:" + f.getName());
				if (f.isFile() == false) continue;

				try{
					if(f.getName().matches(regExclude)) continue;
				}catch(Exception e){
					ERROR("regExclude syntax error ",e);
				}

				//특정지연시간이 지난 파일 상태를 추적한다.

				//기록이 끝난 0 바이트 파일은 삭제한다.
				if (removeZeroSizedFile && f.length() == 0 && isCompletelyWritten(f)) {
					boolean delete = f.delete();
					WARN("사이즈 0 대기 파일 [" + f.getPath() + "] 삭제 " + (delete ? "성공" : "실패"));
					continue;
				}
				// A new entry starts the clock; the first warning comes once the file has been
				// tracked longer than its backoff.
				if (htMonitorFiles.containsKey(f) == false) {
					AlertOption ao = new AlertOption();
					ao.backoff = monitorBackoff;
					ao.exponent = monitorExponent;
					htMonitorFiles.put(f, ao);
				} else {
					String sms;
					AlertOption ao = htMonitorFiles.get(f);
					if (tNow - ao.last > ao.backoff) {
						sms = " 장기 대기/처리 파일[" + f.getPath() + "] (" + (tNow - ao.last)/60000 + " 분 경과)";
						WARN(sms);
						if (isFileMonitor == false) {
							IPCAlert.alert(getConfigTag(), "BATF000000", 1, sms, "", "");
						}
						// Each warning widens the gap to the next, e.g. 60000, then 120000 ms.
						ao.backoff *= ao.exponent;
						ao.last = tNow;
					}
				}
			}
		}

		// Unlike doTask, this filter applies no completeness test, so files still being written
		// are tracked too.
		File [] waitFiles = dirWait.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (! f.isFile()) return false;

				Map h = matchedHandler(f);
				if(h == null) return false;

				try{
					if(f.getName().matches(regExclude)) return false;
				}catch(Exception e){
					ERROR("regExclude syntax error ",e);
				}
				if(!ftlFilter(f)) return false;
				return true;
			}
		} );

		if(waitFiles != null){
			for (File f : waitFiles) {
				DEBUG("SCAN WaitDir:" + f.getName());
				if (removeZeroSizedFile && f.length() == 0 && isCompletelyWritten(f)) {
					boolean delete = f.delete();
					WARN("사이즈 0 대기 파일 [" + f.getPath() + "] 삭제 " + (delete ? "성공" : "실패"));
					continue;
				}
				if (htMonitorFiles.containsKey(f) == false) {
					AlertOption ao = new AlertOption();
					ao.backoff = monitorBackoff;
					ao.exponent = monitorExponent;
					htMonitorFiles.put(f, ao);
				} else {
					String sms;
					AlertOption ao = htMonitorFiles.get(f);
					if (tNow - ao.last > ao.backoff) {
						sms = " 장기 대기/처리 파일[" + f.getPath() + "] (" + (tNow - ao.last)/60000 + " 분 경과)";
						WARN(sms);
						if (isFileMonitor == false) {
							IPCAlert.alert(getConfigTag(), "BATF000000", 1, sms, "", "");
						}
						ao.backoff *= ao.exponent;
						ao.last = tNow;
					}
				}
			}
		}

		//Done 폴더 파일삭제
		//doneRemoveTime(ms) 이상 지난 것들을 지운다.
		if(doneRemoveTime > 0L){
			File [] doneFiles = dirDone.listFiles();
			if(doneFiles != null){
				for (File f : doneFiles) {
					// With doneRemoveTime 3600000, a done file modified 50 minutes ago is kept and
					// one modified 70 minutes ago is deleted.
					if(tNow - f.lastModified() < doneRemoveTime) continue;
					else{
					// Name and time are captured before deletion, because File.lastModified
					// returns 0 once the file no longer exists.
					String fName = f.getPath();
					long fModified = f.lastModified();
					boolean delete = f.delete();
					WARN("Done 파일 [" + fName + "] (" + (tNow - fModified)/60000 + ")분 경과 - 삭제 " + (delete ? "성공" : "실패"));
					}
				}
			}
		}
	}
}
