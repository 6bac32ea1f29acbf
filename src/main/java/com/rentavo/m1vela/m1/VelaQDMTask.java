/*
 * Routes records from one source file queue to one of several target file queues. init runs the
 * session template, which names the source queue in fqSource and the targets in a comma-separated
 * fqTargets list. Each doTask call reads a record and passes its bytes to the doflex template as
 * qsource. It then takes the template's selectedTarget stack value as the target name. The record
 * is written to that queue and the source read committed; on any failure the read is rolled back,
 * so the record stays in the source queue.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaQDMTask extends AbstractTask {

	Map mapRootModel = RootModel.create();
	RuntimeContext ctxRuntime = new RuntimeContext();
	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);
	Template tmplSession = null;
	Template tmplDoFlex = null;
	IPCFileQueue fqSrc = null;
	IPCFileQueue[] fqTargets = null;

	/**
	 * Shared 150 KB read buffer, zero-filled before each read.
	 */
	byte[] rbuf = new byte[1024 * 150]; 

	/**
	 * @param tag
	 *            태스크 별칭
	 */
	public VelaQDMTask(String tag) {
		super(tag);
		setConfig(tag);
	}

	/**
	 * 템플릿을 준비하고 session 템플릿을 실행하여 원본큐와 대상큐들을 초기화함.
	 */
	public void init() {
		VelaTemplates vtmpls = new VelaTemplates(getConfigTag());
		// 템플릿 설정
		if (vtmpls.config() == false) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}
		tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}
		tmplDoFlex = vtmpls.getEventTemplate("doflex");
		if (tmplDoFlex == null) {
			FATAL(vtmpls.getAbsolutePath("doflex") + "가 존재하지 않습니다.");
			return;
		}
		moduleName = getConfigTag();
		// 세션 초기화처리
		try {
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("m1", ctxRuntime);
			Writer wout = nullOut;
			if (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))
				wout = sysOut; // debug 모드
			tmplSession.process(mapRootModel, wout);
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if (rm == false) {
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
				return;
			}
			
			String fqNm = RuntimeContext.getIn(ctxRuntime.getMapSession(), "fqSource", "unknownq");
			this.fqSrc = new IPCFileQueue(fqNm);
			// 쉼표로 구분된 대상큐 목록
			String targets = RuntimeContext.getIn(ctxRuntime.getMapSession(), "fqTargets", "unknownq");
			// Example: fqTargets "qa, qb" yields queues named qa and qb after trimming; doTask
			// matches selectedTarget against these names exactly.
			String[] targetNms = targets.split(",");
			if (targetNms.length > 0) {
				fqTargets = new IPCFileQueue[targetNms.length];
				for (int i = 0; i < targetNms.length; ++i) {
					fqTargets[i] = new IPCFileQueue(targetNms[i].trim());
				}
			}
		} catch (TemplateException e) {
			ERROR("세션초기화  처리중 오류(스크립트).", e);
		} catch (IOException e) {
			ERROR("세션초기화  처리중 오류.", e);
		} catch (Exception e) {
			ERROR("세션초기화  처리중 오류.", e);
		} finally {
			ctxRuntime.clearStack();
		}
	}

	public void close() {
	}

	/**
	 * 원본큐에서 한 건을 읽어 선택된 대상큐로 옮김.
	 * @return  proc한 건수
	 */
	public int doTask() {
		int cnt = 0;
		// Every branch of the body returns or breaks, so each call moves at most one record; trans
		// stays pending until it is committed or rolled back.
		for (int i = 0; i < 1000; ++i) {
			
			Arrays.fill(rbuf, (byte) 0);
			long trans = fqSrc.read(rbuf, 0, rbuf.length);
			if (trans > 0) {
				// trans is a handle to the pending read; readBytes gives the record's size, and
				// zero or less is treated as bad data.
				int sz = fqSrc.readBytes(trans);
				if(sz<=0) {
					fqSrc.readRollback(trans);
					trans = 0 ;
					FATAL("비정상 데이터가 있습니다. [" + trans + "]");
					return -1;
				}else {
					try {
						// Stack 초기화
						ctxRuntime.getMapStack().clear();
						mapRootModel.clear();
						mapRootModel.put("TASKNAME", getConfigTag());
						mapRootModel.put("m1", ctxRuntime);
						// Input설정처리
						mapRootModel.put("qsource", new ByteSequence(rbuf, 0, sz));
						
						Writer wout = nullOut;
						if (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))
							wout = sysOut; // debug 모드
						tmplDoFlex.process(mapRootModel, wout); 
						// The doflex template must put the chosen queue name on the stack; without
						// it the read is rolled back and -4 is returned.
						Object p = ctxRuntime.getMapStack().get("selectedTarget");
						if (p == null) {
							ERROR("stack(\"selectedTarget\") 가 설정되지 않았습니다.(on Result)");
							fqSrc.readRollback(trans);
							return -4;
						}
						String selTarget = p.toString();
						IPCFileQueue target = null;
						for(int t=0; t < fqTargets.length ; ++t) {
							// Exact, case-sensitive name comparison; a name not in the list rolls
							// the read back and returns -4.
							if(fqTargets[t].getName().equals(selTarget) == true) {
								target = fqTargets[t];
								break;
							}
						}
						if(target == null) {
							ERROR(selTarget + "은 등록된 Targets 리스트가 아닙니다.");
							fqSrc.readRollback(trans);
							return -4;
						}
						// 대상큐에 put
						int r = target.write( 0, rbuf, 0, sz);
						// The source read is committed only after the target write succeeds, so a
						// failed write leaves the record in the source queue and returns -1.
						if(r >=0 ) {
							fqSrc.readCommit(trans); // 정상 처리시 커밋
							trans = 0 ;
							++cnt;
							return cnt;
						}else {
							fqSrc.readRollback(trans);
							trans = 0 ;
							return -1;
						}
						
					} catch (TemplateException e) {
						fqSrc.readRollback(trans);
						ERROR(new String(rbuf,0,sz) + " 처리중 오류(스크립트).", e);
						return -3;
					} catch (IOException e) {
						fqSrc.readRollback(trans);
						ERROR(new String(rbuf,0,sz) + " 처리중 오류(스크립트).", e);
						return -2;
					} catch (Exception e) {
						fqSrc.readRollback(trans);
						ERROR(new String(rbuf,0,sz) + " 처리중 오류(스크립트).", e);
						return -5;
					} finally {
						ctxRuntime.clearStack();
					}
				}
			} else if (trans == 0) {
				TRACE("접수된 건이 없습니다.");
				break;
			} else {
				FATAL("파일큐 접근 오류입니다. [" + trans + "]");
				return -1;
			}
		}
		return cnt;
	}

	public int idle(long life) {
		return 0;
	}
}
