/*
 * Takes one inbound record from an input file queue on each doTask call and parses it into a
 * header and an MO request. It then finds the transaction master and flow definition for the
 * receiving number and matches the inbound step. Depending on the case, it writes follow-up
 * records to per-channel or per-group output queues, or builds a KBF75194R0 record with copied MMS
 * attachments. The updated record and the transaction are passed to a stored procedure or SQL
 * text. Output writes and the input read are committed only after the database commit and are
 * rolled back otherwise. init must run before doTask, because it opens the queues and loads the
 * SQL.
 */
package com.syrinex.mo.task;

import com.syrinex.eai.message.MSG_KBF75194R0;
import com.syrinex.mo.message.MSG_FWXREQUESTMO;
import com.syrinex.mo.task.flow.FlowDefinition;
import com.syrinex.mo.task.flow.FlowDefinitionRegistry;
import com.syrinex.mo.task.flow.FlowStep;
import com.syrinex.mo.task.flow.TelephoneNo;
import com.syrinex.mo.task.flow.Transaction;
import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.CVSTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 15881688 오더 접수시의 절차 <br/>
 */
public class Vela1588FlowTask extends AbstractTask
{
	/**
	 * Base directory for relative ".SQL" file names in getSQL; while it is empty, the configured
	 * path is used as given.
	 */
	String sqlDir = "";
	
	
	/**
	 * 수신메시지유형 프로시저 명.
	 */
	String procName = "";
	/**
	 * True unless the "procedure" property ends in ".SQL". When true, doTask builds a call from
	 * procName; when false, it runs the loaded sqlTask text as it is.
	 */
	boolean isProcedure = true;
	
	/** 실행할 SQL 문 */
	String sqlTask = "";
	int[] posToks = new int[6];
	
	String bizCode = "XXXXXXXXXX";
	
	/**
	 * IPC FILE QUEUE of SMS.
	 */
	IPCFileQueue fq = null;
	
	
	/**
	 * Output queues that are written with writeBuf during doTask and then committed or rolled back
	 * together with the input read.
	 */
	IPCFileQueue fqSMS = null;
	IPCFileQueue fqWEB = null;
	IPCFileQueue fqEML = null;
	IPCFileQueue fqTLM = null;
	
	/**
	 * Group queues: ZLO or KBB is chosen when the receiving number's group part equals
	 * groupTelnoZLO or groupTelnoKBB. KAE receives response-step copies, and KBF receives the
	 * built KBF75194R0 records.
	 */
	IPCFileQueue fqZLO = null;
	IPCFileQueue fqKBB = null;
	IPCFileQueue fqKAE = null;
	IPCFileQueue fqRTMKT = null;
	IPCFileQueue fqKBF = null;
	
	/**
	 * Target directory that copied MMS attachments are written to; it can be overridden by the
	 * "mmsPath4Web" property.
	 */
	String mmsPath4Web = "/nfsimg2/img2/upload/cdscreensys/rightdoc";
	String mmsPath = "/fsfile/data/CXU/16613338";
	/**
	 * Compared with TelephoneNo.getNoGroup() to send next steps to the ZLO or KBB queue instead of
	 * the channel queues.
	 */
	String groupTelnoZLO = "59";
	String groupTelnoKBB = "78";
	/**
	 * Compared with the master part of the receiving number when no transaction master was found,
	 * to choose the KBF branch.
	 */
	String telnoKBF = "16613338";
	
	/**
	 * A transaction whose getSendCount() has reached this value gets error code 05 and no outbound
	 * records.
	 */
	int maxSendCount = 10;
	/**
	 * Only stores the config tag; properties are read later in init.
	 */
	public Vela1588FlowTask(String configTag)
	{
		super(configTag);
		setConfig(configTag);
	}
	/**
	 * Returns false only when the property value ends with ".SQL", ignoring case. For example,
	 * "mo.sql" gives false and "PKG.PROC" gives true.
	 */
	public boolean isSQLProcedure(String key ,String defaultVal)
	{
		String sql = getProperty(key,defaultVal);
		return sql.toUpperCase().endsWith(".SQL")? false : true;
	}
	
	/**
	 * Returns the property value unchanged unless it ends with ".SQL"; otherwise it returns the
	 * file's text. If reading fails, the stack trace is printed and the file name itself is
	 * returned.
	 */
	public String getSQL(String key, String defaultVal)
	{
		String sql = getProperty(key,defaultVal);
		if(!sql.toUpperCase().endsWith(".SQL"))
			return sql;
		
		File f = new File(sql);
		if(!sqlDir.equals(""))
			f = new File(new File(sqlDir),sql);
		
		try{
			FileInputStream fi = new FileInputStream(f);
			// The buffer is sized by available() and filled with a single read call.
			byte[] b = new byte[fi.available()];
			fi.read(b);
			sql = new String(b);
			fi.close();
			// Dropping CR leaves LF-only line endings, so a file saved with CRLF gives the same
			// statement text.
			sql = sql.replace("\r","");
			INFO("LOAD SQL="+f.getAbsolutePath());
			DEBUG("SQL "+key+"="+sql);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return sql;
	}
	/**
	 * Each queue name has a default of "unknownq" except the KBF queue, which has its own default.
	 * The flow registry is started here so that find() works in doTask.
	 */
	@Override
	public void init()
	{
		procName	= 
			getProperty("procedure",
			""
			);
		
		isProcedure = isSQLProcedure("procedure","");
		
		if(!isProcedure )
			sqlTask = getSQL("procedure","");
		
		fq = new IPCFileQueue(getProperty("fileq", "unknownq"));
		fqSMS = new IPCFileQueue(getProperty("fileqSMS", "unknownq"));
		fqWEB = new IPCFileQueue(getProperty("fileqWEB", "unknownq"));
		fqEML = new IPCFileQueue(getProperty("fileqEML", "unknownq"));
		fqTLM = new IPCFileQueue(getProperty("fileqTLM", "unknownq"));
		fqZLO = new IPCFileQueue(getProperty("fileqZLO", "unknownq"));
		fqKBB = new IPCFileQueue(getProperty("fileqKBB", "unknownq"));
		fqKAE = new IPCFileQueue(getProperty("fileqKAE", "unknownq"));
		fqKBF = new IPCFileQueue(getProperty("fileqKBF", "XMO_1661KBF"));
		moduleName = getConfigTag();
		
		bizCode = getProperty("bizCode","CDSO000001");
		
		// The int overload of getProperty keeps the current value of 10 as the default.
		maxSendCount = getProperty("maxSendCount",maxSendCount);
		
		groupTelnoZLO = getProperty("groupTelnoZLO",groupTelnoZLO);
		groupTelnoKBB = getProperty("groupTelnoKBB",groupTelnoKBB);
		telnoKBF = getProperty("telnoKBF",telnoKBF);
		
		mmsPath4Web = getProperty("mmsPath4Web",mmsPath4Web);
		FlowDefinitionRegistry.startRegistry();
	}
	
	@Override
	public void close() 
	{
		
	}
	/**
	 * A single buffer reused on every call. It holds the inbound record and is overwritten in
	 * place by each outbound record, so every write uses the inbound size sz.
	 */
	byte[] rbuf = new byte[20480];
	@Override
	public int idle(long cycle) 
	{
		return 0;
	}
	

	/**
	 * Returns 0 when the queue is empty, after a failed MMS copy, or after an SQL failure; -1 on a
	 * queue read error; and 1 after a successful commit.
	 */
	@Override
	public int doTask()
	{
		// Zero-filling stops bytes left from a longer earlier record from showing up in the fields
		// of a shorter one.
		Arrays.fill(rbuf,(byte)0);
		// A zero result means nothing is queued and a negative one means an error. Any other value
		// is the handle later passed to readCommit or readRollback.
		long trans = fq.read(rbuf,0,rbuf.length);
		if(trans == 0)
		{
			TRACE("접수된 건이 없습니다.");
			return 0;
		}
		if(trans < 0)
		{
			FATAL("파일큐 접근 오류입니다. ["+trans+"]");
			return -1;
		}
		int sz = fq.readBytes(trans);
		
		MSG_FWXHEADER header = new MSG_FWXHEADER();
		MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO();
		
		header.fromMessage(rbuf, 0);
		req.fromMessage(rbuf, header.getSize());
		
		// The sequence and sender are saved because outbound records overwrite these header
		// fields. They are restored before the record is handed to the database.
		String seqLocalCurrent = header.getSeqLocal();
		String sndrCurrent = header.getSndr();
		
		
		
		TelephoneNo tphnNo = TelephoneNo.parse(req.getTelnoRcv());
		//거래마스터 GET
		Transaction moTrans = null;
		
		FlowDefinition flow = null;
		FlowStep step = null;
		
		// Text starting with charAsSMS is looked up by master number and reply number only; other
		// text also uses the group part.
		boolean bAsSMS = req.getMsgCtnt().trim().startsWith(FlowDefinition.charAsSMS);
		
		if(bAsSMS)
			moTrans = Transaction.lookup(tphnNo.getNoMaster(), req.getTelnoRply());
		else
			moTrans = Transaction.lookup(tphnNo.getNoMaster(),tphnNo.getNoGroup(), req.getTelnoRply());
		// A group id of 0 means no transaction master exists. Error 09 is set, and the flow is
		// looked up by "master/group"; for example, master 1234 and group 59 give the key
		// "1234/59".
		if(moTrans.getGroupId() == 0)
		{
			INFO("거래마스터 없음. "+mask(tphnNo.getNoMaster())+","+mask(tphnNo.getNoGroup())+" <- "+mask(req.getTelnoSnd()));
			moTrans.setErrNew("09");
			
			flow = FlowDefinitionRegistry.getRegistry().find(tphnNo.getNoMaster()+"/"+tphnNo.getNoGroup());
		}
		else
		{
			flow = FlowDefinitionRegistry.getRegistry().find(moTrans.getGroupId());
		}
		
		// Error 07 is set only when a master exists but has no flow; without a master, the 09 set
		// above is kept.
		if(flow == null || flow.getGroupId() == 0)
		{
			if(moTrans.getGroupId() != 0)
			{
				ERROR("절차정의가 없음. "+moTrans.getGroupId());
				moTrans.setErrNew("07");
			}
		}
		else
		if(bAsSMS)
		{
			step = flow.findInbound(moTrans, "SMS", tphnNo.getNoMaster().trim(),moTrans.getTelnoGroup(),"",FlowDefinition.charAsSMS );	
		}
		else
		{
			// CR and LF become spaces so that a multi-line reply is matched against the step
			// patterns as one line.
			String rescnt = req.getMsgCtnt().trim();
			rescnt = rescnt.replace('\r', ' ');
			rescnt = rescnt.replace('\n', ' ');
			
			step = flow.findInboundByPattern(moTrans, "SMS", tphnNo.getNoMaster().trim(), tphnNo.getNoGroup().trim(), tphnNo.getNoStep().trim(), rescnt);	
		}
		
		header.setTrnCd(moTrans.getTrnCd());
		
		int smsOut = 0;
		int webOut = 0;
		int emlOut = 0;
		int tlmOut = 0;
		
		int zloOut = 0;
		int kbbOut = 0;
		int kaeOut = 0;
		int kbfOut = 0;
		
		// For ZLO or KBB group numbers that have a flow, the transaction is reset to that flow and
		// outbound next steps go to the group queue. This branch is checked before the send-count
		// limit.
		if( ( tphnNo.getNoGroup().equals(groupTelnoZLO) || tphnNo.getNoGroup().equals(groupTelnoKBB) )
		&& (flow != null && flow.getGroupId() != 0 )
		)
		{
			moTrans.setGroupId(flow.getGroupId());
			moTrans.setOrgRcptIdfr(req.getSeqLocal());
			moTrans.setPhnNo(req.getTelnoRply());
			moTrans.setCustUniqNo("");
			moTrans.setCertDst("");
			moTrans.setCertYn("N");
			
			req.setIoDstCd("I");
			req.setSeqBatch(""+moTrans.getGroupId());
			req.setGuidTrace(moTrans.getOrgRcptIdfr());
			
			// Only successors whose getIoDstCd() is "O" produce a record.
			ArrayList<FlowStep> nsteps =  flow.nextsOf(step); 
			if(nsteps.size() == 0)
			{
				DEBUG("후처리절차가  없음. "+mask(tphnNo.getNoMaster())+","+tphnNo.getNoGroup()+" <- "+mask(req.getTelnoSnd()));
			}
			Iterator<FlowStep> itr = nsteps.iterator();
			while(itr.hasNext())
			{
				FlowStep  nstep = itr.next();
				
				DEBUG("Next Step:"+nstep);
				
				
				if(nstep.getIoDstCd().equals("O"))
				{
					// Every outbound record gets a new sequence number, so several next steps
					// yield distinct records.
					String seqLocalNew = SMSSequence.nextSequence()+"";
					header.setSeqLocal(seqLocalNew);
					
					req.setSeqLocal(seqLocalNew);
					
					req.setStepId(nstep.getStepId()+"");
					req.setStepIdPrev(step.getStepId()+"");
					req.setTemplateId(nstep.getOutputTemplateId()+"");
					
					// The fields are re-serialized into rbuf, which is then written with the
					// inbound length sz.
					header.toMessage(rbuf, 0);
					req.toMessage(rbuf, header.getSize());
				
					int r = -2;
					if(tphnNo.getNoGroup().equals(groupTelnoZLO))
					{
						r = fqZLO.writeBuf(0, rbuf, 0, sz, true);
						if(r < 0)
						{
							FATAL("ZLO FILEQUEUE WRITE ERROR("+r+")");
							// A failed queue write ends the process.
							System.exit(-1);
						}
						else
							zloOut ++;
					}
					else
					if(tphnNo.getNoGroup().equals(groupTelnoKBB))
					{
						r = fqKBB.writeBuf(0, rbuf, 0, sz, true);
						if(r < 0)
						{
							FATAL("KBB FILEQUEUE WRITE ERROR("+r+")");
							System.exit(-1);
						}
						else
							kbbOut ++;
					}
				}
			}
			// Restores the inbound sequence and sets the matched step's ids, or 0 when no step
			// matched, so that the database record describes the received step.
			header.setSeqLocal(seqLocalCurrent);
			
			req.setSeqLocal(seqLocalCurrent);
			req.setStepId(step == null? 0+"": step.getStepId()+"");
			req.setStepIdPrev(step == null? 0+"":flow.previousOf(step).getStepId()+"");
			req.setTemplateId(step == null? 0+"": step.getOutputTemplateId()+"");
			

		}
		else
		if(moTrans.getGroupId() > 0 && moTrans.getSendCount() >= maxSendCount)
		{
			// For example, with maxSendCount 10 a transaction at send count 10 lands here; nothing
			// is sent and the step fields become 0.
			moTrans.setErrNew("05");
			INFO("발송건수 초과 . "+mask(tphnNo.getNoMaster())+","+tphnNo.getNoGroup()+","+tphnNo.getNoStep()+","+req.getMsgCtnt()+" <- "+mask(req.getTelnoSnd())+" "+moTrans.getSendCount()+" 건");

			req.setStepId(0+"");
			req.setStepIdPrev(0+"");
			req.setTemplateId(0+"");
			
		}
		else
		if(moTrans.getGroupId() > 0 && step !=null)
		{
			// Normal branch: outbound next steps are routed by their channel (SMS, WEB, EML or
			// TLM). Any other channel writes nothing, but it still takes a sequence number and
			// overwrites rbuf.
			req.setIoDstCd("I");
			req.setSeqBatch(""+moTrans.getGroupId());
			req.setGuidTrace(moTrans.getOrgRcptIdfr());
			ArrayList<FlowStep> nsteps =  flow.nextsOf(step); 
			if(nsteps.size() == 0)
			{
				DEBUG("후처리절차가  없음. "+tphnNo.getNoMaster()+","+tphnNo.getNoGroup()+" <- "+req.getTelnoSnd());
			}
			Iterator<FlowStep> itr = nsteps.iterator();
			while(itr.hasNext())
			{
				FlowStep  nstep = itr.next();
				
				DEBUG("Next Step:"+nstep);
				
				
				if(nstep.getIoDstCd().equals("O"))
				{
					String seqLocalNew = SMSSequence.nextSequence()+"";
					header.setSeqLocal(seqLocalNew);
					
					req.setSeqLocal(seqLocalNew);
					req.setStepId(nstep.getStepId()+"");
					req.setStepIdPrev(step.getStepId()+"");
					req.setTemplateId(nstep.getOutputTemplateId()+"");

					header.toMessage(rbuf, 0);
					req.toMessage(rbuf, header.getSize());
				
					
					if(nstep.getIoChannel().equals("SMS"))
					{
						DEBUG(" TO SMS BY "+nstep);
						int r = fqSMS.writeBuf(0, rbuf, 0, sz, true);
						if(r < 0)
						{
							FATAL("SMS FILEQUEUE WRITE ERROR("+r+")");
							System.exit(-1);
						}
						else
							smsOut ++;
					}
					else if(nstep.getIoChannel().equals("WEB"))
					{
						int r = fqWEB.writeBuf(0, rbuf, 0, sz, true);
						if(r < 0)
						{
							FATAL("WEB FILEQUEUE WRITE ERROR("+r+")");
							System.exit(-1);
						}
						else
							webOut ++;
					}
					else if(nstep.getIoChannel().equals("EML"))
					{
						int r = fqEML.writeBuf(0, rbuf, 0, sz, true);
						if(r < 0)
						{
							FATAL("EML FILEQUEUE WRITE ERROR("+r+")");
							System.exit(-1);
						}
						else
							emlOut ++;
					}
					else if(nstep.getIoChannel().equals("TLM"))
					{
						int r = fqTLM.writeBuf(0, rbuf, 0, sz, true);
						if(r < 0)
						{
							FATAL("TM FILEQUEUE WRITE ERROR("+r+")");
							System.exit(-1);
						}
						else
							tlmOut ++;
					}
				}
			}
			// A step whose flow type is "응답" also sends a copy to the KAE queue with a replaced
			// sender, but only while the transaction has no earlier inbound step
			// (getStepIdLastInbound() is 0).
			if(step !=null)
			if(step.getFlowDstCd().equals("응답") && moTrans.getStepIdLastInbound() == 0)
			{
				String seqLocalNew = SMSSequence.nextSequence()+"";
				header.setSeqLocal(seqLocalNew);
				
				req.setSeqLocal(seqLocalNew);
				
				header.setSndr("1588KAE");
				
				req.setStepId(step.getStepId()+"");
				req.setStepIdPrev(flow.previousOf(step).getStepId()+"");
				req.setTemplateId(step.getOutputTemplateId()+"");
				
				header.toMessage(rbuf, 0);
				req.toMessage(rbuf, header.getSize());
			
				int r = fqKAE.writeBuf(0, rbuf, 0, sz, true);
				if(r < 0)
				{
					FATAL("KAE FILEQUEUE WRITE ERROR("+r+")");
					System.exit(-1);
				}
				else
					kaeOut ++;
			
			}
			
			
			// A subclass hook. It is called before the header and request are restored, so it sees
			// the fields of the last outbound record.
			doMoFinalResponse(header, req, moTrans);
			
			header.setSeqLocal(seqLocalCurrent);
			// The sender is restored because the KAE copy replaced it.
			header.setSndr(sndrCurrent);
			req.setSeqLocal(seqLocalCurrent);
			req.setStepId(step.getStepId()+"");
			req.setStepIdPrev(flow.previousOf(step).getStepId()+"");
			req.setTemplateId(step.getOutputTemplateId()+"");
		}
		else
		// 거래마스터 없이 KBF 번호로 수신된 건은 KBF 큐로 전달
		if(moTrans.getGroupId()==0 && tphnNo.getNoMaster().equals(telnoKBF))
		{
			// The transaction is looked up again with lookupKBF. Its variables are name/value
			// pairs parsed by CVSTool.
			moTrans = Transaction.lookupKBF(tphnNo.getNoMaster(), req.getTelnoRply());
			
			String vars = moTrans.getVariables();
			Hashtable<String, String> dic = new Hashtable<String, String>(10);
			CVSTool.parseNVPairs(vars, dic);
			
			// The last three characters give the order number and the rest gives the issue number;
			// for example, "AB12345007" gives "AB12345" and "007". Values of three characters or
			// fewer leave both empty.
			String issueAndOrder = dic.get("$발송이력식별자");
			String issueNo = "";
			String orderNo = "";
			if(issueAndOrder != null && issueAndOrder.length()>3)
			{
				issueNo = issueAndOrder.substring(0,issueAndOrder.length()-3);
				orderNo = issueAndOrder.substring(issueAndOrder.length()-3);
			}
			
			MSG_FWXREQUEST_MMS reqmms = new MSG_FWXREQUEST_MMS();
			
			// The transaction code and content length are set to the KBF layout because this
			// header is sent with a KBF body instead of the request.
			header.setTrnCd("KBF75194R0");
			
			MSG_KBF75194R0 kbf = new MSG_KBF75194R0();
			
			header.setCtntLen(""+kbf.getSize());
			
			kbf.setSendSevrRceptIdnfr(header.getSeqLocal()); 		//	발송서버접수식별자
			kbf.setChnlDstic("01"); 		//	채널구분값
			kbf.setCphnNo(req.getTelnoRply()); 				//	수신전화번호
			kbf.setMsgGbn(req.getCodeMsgType()+"M"); 				//	메시지구분
			kbf.setRsultDstcd("01"); 			//	결과메시지구분코드
			kbf.setMsgTitle(req.getMsgCtnt().trim());
			kbf.setIssueNo(issueNo); 			//	발행번호
			kbf.setSendRankNo(orderNo); 			//	발송순위번호
			// The request timestamps are split after 8 characters: the first part holds the date
			// and the rest holds the time.
			kbf.setSendYmd(req.getYmdHmsReq().substring(0,8)); 				//	발송일자
			kbf.setSendHMS(req.getYmdHmsReq().substring(8)); 				//	발송시간
			kbf.setRsultRegiYmd(req.getYmdHmsRcv().substring(0,8)); 		//	결과접수등록일자
			kbf.setRsultRegiHMS(req.getYmdHmsRcv().substring(8)); 		//	결과접수등록시간
			
			kbf.setFileCount("0"); 				//	첨부파일수
					
			// For message types M and L, the still-unmodified rbuf is parsed again as an MMS
			// request to get the body and up to three attachment paths.
			if(req.getCodeMsgType().equals("M") || req.getCodeMsgType().equals("L"))
			{
				reqmms.fromMessage(rbuf, header.getSize());
				
				kbf.setMsgCtnt(reqmms.getMMSMsgCtnt().trim());
				
				int files = 0;
				String base = reqmms.getMMSBasePath().trim();
				try{
					if(!reqmms.getMMSFile1().trim().equals(""))
					{
						String fpath = reqmms.getMMSFile1().trim();
						// A null result, returned when the path has a ".." segment, skips the
						// attachment without counting it.
						File ffrom = mmsSourceFile(base, fpath);
						if(ffrom != null)
						{
							files++;
							// The destination name is the sequence, then "_1.", then the last
							// three characters of the source path; for example, sequence 123 and
							// "a/pic.jpg" give "123_1.jpg".
							File fto = new File(new File(mmsPath4Web), req.getSeqLocal()+"_1."+fpath.substring(fpath.length()-3));
							copyTo(ffrom,fto);
						}
					}
					if(!reqmms.getMMSFile2().trim().equals(""))
					{
						String fpath = reqmms.getMMSFile2().trim();
						File ffrom = mmsSourceFile(base, fpath);
						if(ffrom != null)
						{
							files++;
							File fto = new File(new File(mmsPath4Web), req.getSeqLocal()+"_2."+fpath.substring(fpath.length()-3));
							copyTo(ffrom,fto);
						}
					}
					if(!reqmms.getMMSFile3().trim().equals(""))
					{
						String fpath = reqmms.getMMSFile3().trim();
						File ffrom = mmsSourceFile(base, fpath);
						if(ffrom != null)
						{
							files++;
							File fto = new File(new File(mmsPath4Web), req.getSeqLocal()+"_3."+fpath.substring(fpath.length()-3));
							copyTo(ffrom,fto);
						}
					}
				}
				catch(IOException e)
				{
					//파일시스템 오류
					ERROR("MMS파일 복사/이동 오류 발송서버접수식별자:"+reqmms.getSeqLocal(), e);
					
					// On a copy failure, pending queue writes and the input read are rolled back
					// so the record is read again on a later cycle. Files already copied are not
					// removed.
					if(smsOut > 0) fqSMS.writeBufRollback();
					if(webOut > 0) fqWEB.writeBufRollback();
					if(emlOut > 0) fqEML.writeBufRollback();
					
					if(zloOut > 0) fqZLO.writeBufRollback();
					if(kbbOut > 0) fqKBB.writeBufRollback();
					
					if(kaeOut > 0) fqKAE.writeBufRollback();
					
					if(kbfOut > 0) fqKBF.writeBufRollback();
					
					if(trans != 0)
					{
						fq.readRollback(trans);
						trans = 0;
					}
					
					return 0;
				}
				// Copying any attachment changes the message type to "MM".
				kbf.setFileCount(files+""); 				//	첨부파일수
				if(files > 0)
					kbf.setMsgGbn("MM"); 				//	메시지구분	
				
			}
			
			// A separate buffer sized for the header plus the KBF body, because this layout
			// differs from the request held in rbuf.
			byte[] bskbf = new byte[header.getSize()+kbf.getSize()];

			header.toMessage(bskbf, 0);
			kbf.toMessage(bskbf, header.getSize());
			
			
			//KBF 큐 등록
			int r = fqKBF.writeBuf(0, bskbf, 0, bskbf.length, true);
			if(r < 0)
			{
				FATAL("KBF FILEQUEUE WRITE ERROR("+r+")");
				System.exit(-1);
			}
			else
				kbfOut ++;
		
			
			req.setStepId(0+"");
			req.setStepIdPrev(0+"");
			req.setTemplateId(0+"");

			
		}
		else
		{
			// No branch applied, for example when there is no flow or matched step; nothing is
			// sent and the step fields become 0.
			req.setStepId(0+"");
			req.setStepIdPrev(0+"");
			req.setTemplateId(0+"");
		}
		
		// This final serialization, with the inbound sequence restored, is passed as the second
		// parameter.
		header.toMessage(rbuf, 0);
		req.toMessage(rbuf, header.getSize());
		
		byte[] msgTrans = new byte[moTrans.getSize()];
		moTrans.toMessage(msgTrans, 0);
		
		// The SQL text loaded from a file must also take exactly three parameters.
		String callexpr = isProcedure? "{call "+ procName +"(?,?,?) }" : sqlTask;
		
		int rc = 0;;
		
		Connection conn = null;
		CallableStatement call = null;
		try{
			conn = SMSConnectionFactory.getConnection();
			// With autocommit off, the explicit commit decides when the queue commits below may
			// run.
			conn.setAutoCommit(false);
			
			call = conn.prepareCall(callexpr);
			call.setString(1,"15881688");
			call.setString(2, new String(rbuf,0,sz));
			call.setString(3, new String(msgTrans));
			
			call.execute();
			conn.commit();
	
			// Each queue written to is committed and its counter reset, so that the finally block
			// does not roll it back.
			if(smsOut > 0) 
			{
				fqSMS.writeBufCommit();
				smsOut = 0;
			}
			if(webOut > 0) 
			{
				fqWEB.writeBufCommit();
				webOut = 0;
			}
			
			if(emlOut > 0) 
			{
				fqEML.writeBufCommit();
				emlOut = 0;
			}
			
			if(tlmOut > 0) 
			{
				fqTLM.writeBufCommit();
				tlmOut = 0;
			}
			
			if(zloOut > 0) 
			{
				fqZLO.writeBufCommit();
				zloOut = 0;
			}
			
			if(kbbOut > 0) 
			{
				fqKBB.writeBufCommit();
				kbbOut = 0;
			}
			
			if(kaeOut > 0) 
			{
				fqKAE.writeBufCommit();
				kaeOut = 0;
			}
			
			if(kbfOut > 0) 
			{
				fqKBF.writeBufCommit();
				kbfOut = 0;
			}
			
			// The input read is committed last; setting trans to 0 tells the finally block not to
			// roll it back.
			fq.readCommit(trans);
			
			trans = 0;
			
			// Setting these to null makes the finally block skip closing and rolling back.
			call.close();call = null;
			conn.close();conn = null;
			
			rc = 1;
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Any counter still above zero, or a nonzero trans, here means the database step
			// failed, so the pending work is rolled back.
			if(smsOut > 0) fqSMS.writeBufRollback();
			if(webOut > 0) fqWEB.writeBufRollback();
			if(emlOut > 0) fqEML.writeBufRollback();
			if(tlmOut > 0) fqTLM.writeBufRollback();
			
			if(zloOut > 0) fqZLO.writeBufRollback();
			if(kbbOut > 0) fqKBB.writeBufRollback();
			
			if(kaeOut > 0) fqKAE.writeBufRollback();
			
			if(kbfOut > 0) fqKBF.writeBufRollback();
			
			
			if(trans != 0)
			{
				fq.readRollback(trans);
				trans = 0;
			}
			
			
			if(call != null)
			{
				try
				{
					call.close();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
				call = null;
			}
			if(conn != null)
			{
				try
				{
					conn.rollback();
					conn.close();
					fq.readRollback(trans);
					trans = 0;
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
				conn = null;
			}
		}
		
		return rc;
	}
	/**
	 * An empty hook for subclasses, called in the normal branch after all outbound writes.
	 */
	protected void doMoFinalResponse(MSG_FWXHEADER header, MSG_FWXREQUESTMO req, Transaction moTrans)
	{
		
		//모업무 분리시 사용자가 구현
		
	}
	/**
	 * Joins base and fpath with no separator added, splits the result on "/" or "\", and returns
	 * null if any segment is "..".
	 */
	private File mmsSourceFile(String base, String fpath)
	{
		String full = base + fpath;
		for(String seg : full.split("[/\\\\]"))
		{
			if(seg.equals(".."))
			{
				ERROR("MMS파일 경로 오류:"+full);
				return null;
			}
		}
		return new File(full);
	}
	/**
	 * Reads the whole source into memory and then writes it to fto. IOExceptions reach the
	 * caller's catch, and the return value is always 0.
	 */
	int copyTo(File ffrom, File fto) throws IOException
	{
		FileInputStream fis = new FileInputStream(ffrom);
		byte[] bs = new byte[fis.available()];
		fis.read(bs);
		fis.close();
		
		FileOutputStream fos = new FileOutputStream(fto);
		fos.write(bs);
		fos.close();
		return 0;
	}
}
