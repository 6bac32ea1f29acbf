/*
 * Holds the inbound and outbound steps of one flow, identified by group, number and number group.
 * It resolves an incoming message to the step that should answer it, recording a result code on
 * the `Transaction` along the way. `add` registers each step in two maps: one keyed by a composite
 * string and one keyed by step id. `findInbound` uses exact key lookups, while
 * `findInboundByPattern` first checks expiry and certification and then scans response steps with
 * `FlowStep.matches`. Both fall back to an "other" step and then an out-of-range step.
 * `dateExpire` must be set before `findInboundByPattern` or `digest` is called, since both
 * dereference it.
 */
package com.syrinex.mo.task.flow;

import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class FlowDefinition {
	
	// 사용자응답오류코드값
	public static final String FLOW_OUT_OF_RAGNE 	= "번외";
	public static final String FLOW_DUP 			= "중복";
	public static final String FLOW_DUP_OVER 		= "중복초과";
	public static final String FLOW_ERR_OVER 		= "오류초과";
	public static final String FLOW_EXPIRED 		= "만료";
	public static final String FLOW_CERT_EXPIRED 	= "인증만료";
	public static final String FLOW_CERT_REQUIRED 	= "미인증";
	public static final String FLOW_SMS 			= "SMS";
	
	// 플로우결과
	public static final String FLOW_RESPONSE 		= "응답";
	public static final String FLOW_INTERMEDIA 		= "단계";
	
	public static final String FLOW_NON_TARGET 		= "대상외";
	public static final String FLOW_DISORDER 		= "순서오류";
	public static final String FLOW_ETC 			= "기타";
	public static final String FLOW_ALL 			= "모두";
	
	// 플로우 오류코드
	public static final String EFLOW_OK 				= "01";
	public static final String EFLOW_OUTOFRANGE 		= "02";
	public static final String EFLOW_DISORDER2 			= "03";
	public static final String EFLOW_DISORDER1 			= "04";
	public static final String EFLOW_OVER_MAX 			= "05";
	public static final String EFLOW_DUP 				= "06";
	public static final String EFLOW_NOSTEP 			= "07";
	public static final String EFLOW_EXPIRED 			= "08";
	public static final String EFLOW_NOMASTER 			= "09";
	
	public static final String EFLOW_OUTOFRANGE_TEMPLATE	= "12"; 
	public static final String EFLOW_DISORDER2_TEMPLATE	= "13";
	public static final String EFLOW_DISORDER1_TEMPLATE	= "14";
	
	public static final String EFLOW_DUP_TEMPLATE		= "16";
	public static final String EFLOW_CERT_EXPIRED		= "17";
	public static final String EFLOW_EXPIRED_TEMPLATE	= "18";
	public static final String EFLOW_NOMASTER_TEMPLATE	= "19";
	public static final String EFLOW_CERT_REQUIRED		= "20";
	
	
	public static final String EFLOW_SYSTEM			= "91";
	
	/**
	 * A message whose trimmed text starts with this prefix is routed straight to the SMS step.
	 */
	public static String charAsSMS = "*";
	
	static {

		// Read once when the class loads, from class properties named after this class, with "*"
		// as the default.
		ClassProperties props = new ClassProperties(FlowDefinition.class.getName());
		charAsSMS = props.getProperty("charAsSMS", "*");
	}
	
	public FlowDefinition(long grpId, String telno, String telnoGrp ) {
		this.groupId = grpId;
		this.telno = telno;
		this.telnoGroup = telnoGrp;
	}
	
	public boolean add(FlowStep step) {
		String key = "";
		if(step.ioDstCd.equals("I")) {
			key = step.ioChannel+"://"+step.telno+"/"+step.telnoGroup+"/"+step.telnoStep+"/"+step.ioDstCd+"/"+step.flowDstCd+"/"+step.getInputContent();
		}
		else {
			key = step.ioChannel+"://"+step.stepId;
		}
		FlowStep old = steps.get(key);

		if( old != null ) {
			System.out.println("WARN .."+old + "=="+ step);
			return false;
		}

		steps.put( key, step );
		stepsByKey.put( step.stepId, step );
		return true;
	}
	
	/**
	 * Looks up answers under the response flow code.
	 */
	public FlowStep findInbound(Transaction moTrans, String ioChannel, String telno, String telnoGroup, String telnoStep, String inputMsg ) {
		return findInbound(moTrans, ioChannel, telno, telnoGroup, telnoStep, FlowDefinition.FLOW_RESPONSE, inputMsg);
	}
	
	/**
	 * Checks in order: SMS prefix, the exact response key, the exact "other" key, then the
	 * out-of-range step, setting the result code on `moTrans` at each stage. Any exception is
	 * printed and the step found so far is returned.
	 */
	public FlowStep findInbound(Transaction moTrans, String ioChannel, String telno, String telnoGroup, String telnoStep, String flowDstCd, String inputMsg ) {
		FlowStep step = null;
		try {
			if(inputMsg.trim().startsWith(charAsSMS)) {
				
				// The SMS key has empty step and input segments, so an SMS step matches only if it
				// was added with both empty. This branch sets no result code.
				String skey = ioChannel+"://"+telno+"/"+telnoGroup+"//I/"+FLOW_SMS+"/";
				
				step = steps.get( skey );
				// On a miss, every registered key is printed for comparison.
				if( step == null ) {
					Iterator<String> itr = steps.keySet().iterator();
					while(itr.hasNext()) {
						String s = itr.next();
						System.out.println("KEY:"+s+" != "+skey);
					}
				}
				return step;
			}
			
			// 응답
			step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+flowDstCd+"/"+inputMsg );
			if( step != null ) {
				// 응답 찾음.
				moTrans.setErrNew("01");
				FlowStep pStep = getStep( moTrans.stepIdLastInbound );
				
				// A repeat is a non-revision message, after an earlier inbound step, whose matched
				// step shares that earlier step's `prevStepId` (the same question answered again).
				// The duplicate step then replaces the match; if none is registered, the code
				// becomes "16" and null is returned.
				if( moTrans.reviseYn.equals("N") && moTrans.stepIdLastInbound != 0 && step.prevStepId == pStep.prevStepId ) {
					moTrans.setErrNew("06");	// 중복패턴
					// 중복응답 액션 결정.
					FlowStep dup = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_DUP+"/" );
					if( dup == null ) {
						moTrans.setErrNew("16");	// 중복패턴 템플릿 없음.
						System.out.println(" 경고! 중복절차 없음. 무시됨."+step);
					}
					step = dup;
				}
				// 수정일때는 중복처리 하지 않음.
				return step;
			}
			// 기타
			step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_ETC+"/"+inputMsg );
			if( step != null ) {
				// 기타.. 양식 찾음.
				moTrans.setErrNew("01");
				FlowStep pStep = getStep( moTrans.stepIdLastInbound );
				
				// Here the repeat check also requires the matched step's `getFlowDstCd()` to be
				// the response code.
				if( step.getFlowDstCd().equals(FlowDefinition.FLOW_RESPONSE) && moTrans.reviseYn.equals("N") && moTrans.stepIdLastInbound != 0 && step.prevStepId == pStep.prevStepId ) {
					moTrans.setErrNew("06");	// 중복패턴
					// 중복응답 액션 결정.
					FlowStep dup = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_DUP+"/" );
					if( dup == null ) {
						moTrans.setErrNew("16");	// 중복패턴 템플릿 없음.
						System.out.println(" 경고! 중복절차 없음. 무시됨."+step);
					}
					step = dup;
				}
				// 수정일때는 중복처리 하지 않음.
				return step;
			}
			
			// 범위밖 응답.
			moTrans.setErrNew("02");
			step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_OUT_OF_RAGNE+"/" );
			if( step == null ) {
				moTrans.setErrNew("12");	// 범외 패턴 템플릿 없음.
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("trans="+moTrans);
		}
		return step;
	}
	
	
	public FlowStep findInboundByPattern(Transaction moTrans, String ioChannel, String telno, String telnoGroup, String telnoStep, String inputMsg ) {
		FlowStep step = null;
		try {
			// Expiry wins over every other check. The step-specific expired step is tried first,
			// then a group-wide one keyed with an empty step segment.
			if( dateExpire.before(new Date()) ) {
				moTrans.setErrNew("08");
				// 응답
				step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_EXPIRED+"/" );
				
				if (step != null) return step;
				
				step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"//I/"+FLOW_EXPIRED+"/" );
				
				if( step == null ) {
					moTrans.setErrNew("18");	// 만료 패턴 템플릿 없음.
				}
				
				return step;
			}
			
			// Certification type "BF" without certification yields code "20". When no
			// certification-required step exists, the code is set to "18" and null is returned.
			if( moTrans.getCertDst().equals("BF") && !moTrans.getCertYn().equals("1")) {
				moTrans.setErrNew("20");
				// 응답
				step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_CERT_REQUIRED+"/" );
				
				if( step != null ) {
					return step;
				}
				
				if( step == null ) {
					moTrans.setErrNew("18");
				}
				
				return step;
			}
			
			if(moTrans.getCertYn().equals("1")) {
				// Certification counts as expired when `TimeTool.toTime` of the expiry value is
				// earlier than the current millisecond clock.
				if(TimeTool.toTime(moTrans.getYmsCertExpire()) < System.currentTimeMillis()) {
					moTrans.setErrNew("17");
					// 응답
					step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_CERT_EXPIRED+"/" );
					
					if( step != null ) {
						return step;
					}
					
					if( step == null ) {
						moTrans.setErrNew("18");
					}
					
					return step;
				}
			}
			
			if( inputMsg.trim().startsWith(charAsSMS)) {
				step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"//I/"+FLOW_SMS+"/" );
				
				return step;
			}	
			
			// Scans all steps in insertion order, across every channel and number, and takes the
			// first response step that matches. The order of `add` calls therefore decides between
			// overlapping patterns.
			Iterator<FlowStep> itr = steps.values().iterator();
			while(itr.hasNext()) {
				FlowStep s = itr.next();
				if( s.flowDstCd.equals(FlowDefinition.FLOW_RESPONSE)  	// 응답만 찾음
						&& s.matches(telnoStep, inputMsg)) {
					step = s;
					break;
				}
			}
			
			if( step != null ) {
				// 응답 찾음.
				moTrans.setErrNew("01");
				FlowStep pStep = getStep( moTrans.stepIdLastInbound );
				
				if( moTrans.reviseYn.equals("N") && moTrans.stepIdLastInbound != 0 && step.prevStepId == pStep.prevStepId ) {
					moTrans.setErrNew("06");	// 중복패턴
					// 중복응답 액션 결정.
					FlowStep dup = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_DUP+"/" );
					if( dup == null ) {
						moTrans.setErrNew("16");	// 중복패턴 템플릿 없음.
						System.out.println(" 경고! 중복절차 없음. 무시됨."+step);
					}
					step = dup;
				}
				// 수정일때는 중복처리 하지 않음.
				return step;
			}
			// 기타
			step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_ETC+"/"+inputMsg );
			if( step != null ) {
				// 기타.. 양식 찾음.
				moTrans.setErrNew("01");
				FlowStep pStep = getStep( moTrans.stepIdLastInbound );
				
				if( moTrans.reviseYn.equals("N") && moTrans.stepIdLastInbound != 0 && step.prevStepId == pStep.prevStepId ) {
					moTrans.setErrNew("06");	// 중복패턴
					// 중복응답 액션 결정.
					FlowStep dup = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_DUP+"/" );
					if( dup == null ) {
						moTrans.setErrNew("16");	// 중복패턴 템플릿 없음.
						System.out.println(" 경고! 중복절차 없음. 무시됨."+step);
					}
					step = dup;
				}
				// 수정일때는 중복처리 하지 않음.
				return step;
			}
			
			// 범위밖 응답.
			moTrans.setErrNew("02");
			step = steps.get( ioChannel+"://"+telno+"/"+telnoGroup+"/"+telnoStep+"/I/"+FLOW_OUT_OF_RAGNE+"/" );
			if( step == null ) {
				moTrans.setErrNew("12");	// 범외 패턴 템플릿 없음.
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("trans="+moTrans);
		}
		return step;
	}
	
	/**
	 * Returns null for an unregistered id.
	 */
	public FlowStep getStep(long stepid ) {
		return stepsByKey.get(stepid);
	}
	
	/**
	 * Linear scan; returns the first step in insertion order whose id equals this step's
	 * `prevStepId`, or null.
	 */
	public FlowStep previousOf(FlowStep step) {
		FlowStep s = null;
		if( step==null ) return null;
		Iterator<FlowStep> itr = steps.values().iterator();
		while( itr.hasNext() ) {
			s = itr.next();
			if( s.stepId == step.prevStepId) return s;
		}
		return null;
	}

	/**
	 * Collects, in insertion order, every step whose `prevStepId` is this step's id; null input
	 * gives an empty list.
	 */
	public ArrayList<FlowStep> nextsOf(FlowStep step) {
		FlowStep s = null;
		ArrayList<FlowStep> nexts = new ArrayList<FlowStep>();
		if( step==null ) return nexts;
		Iterator<FlowStep> itr = steps.values().iterator();
		int i = 0;
		while( itr.hasNext() ) {
			s = itr.next();
			if( s.prevStepId == step.stepId) nexts.add(s);
			i++;
		}
		return nexts;
	}
	
	long groupId = 0;
	String groupName = "";
	String telno = "";
	String telnoGroup = "";
	/**
	 * Insertion order matters, because the pattern scan and `digest` walk these values in the
	 * order they were added.
	 */
	LinkedHashMap<String, FlowStep> steps = 
		new LinkedHashMap<String, FlowStep>();
	
	LinkedHashMap<Long, FlowStep> stepsByKey = 
		new LinkedHashMap<Long, FlowStep>();
	
	/**
	 * Null until `setDateExpire` is called.
	 */
	Date dateExpire = null;
	
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public String getTelno() {
		return telno;
	}
	public void setTelno(String telno) {
		this.telno = telno;
	}
	public String getTelnoGroup() {
		return telnoGroup;
	}
	public void setTelnoGroup(String telnoGroup) {
		this.telnoGroup = telnoGroup;
	}
	
	public String toString() {
		return groupId +","+ telno +","+ telnoGroup;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	/**
	 * The string is the hash of "expiry-millis/telno/group", then '|', then each step's digest
	 * followed by '/' (for two steps: "h|d1/d2/"). It therefore changes when the expiry, a step,
	 * or the order of steps changes.
	 */
	public String digest() {
		Iterator<FlowStep> itr = steps.values().iterator();
		String dgst = dateExpire.getTime()+"/"+telno +"/"+ telnoGroup ;
		dgst = dgst.hashCode()+"|";
		int i = 0;
		while(itr.hasNext()) {
			FlowStep s = itr.next();
			
			dgst +=  s.digest()+"/";
			i++;
		}
		return dgst;
	}
	
	/**
	 * Prints each composite key with its position, prefixed by the group name.
	 */
	public void report() {
		Iterator<String> itr = steps.keySet().iterator();
		int i = 0;
		while(itr.hasNext()) {
			System.out.println(groupName + "("+i+")=" + itr.next());
			i++;
		}
	}
	public Date getDateExpire() {
		return dateExpire;
	}
	public void setDateExpire(Date dateExpire) {
		this.dateExpire = dateExpire;
	}
}
