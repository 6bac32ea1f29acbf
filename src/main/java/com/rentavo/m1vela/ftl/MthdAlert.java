/*
 * Sends an alert through IPCAlert from a template call, reading recipients, sender, texts and
 * options from a FreeMarker hash. exec accepts either the hash alone, taking the message text from
 * it, or a message string followed by the hash, and returns the boolean from sms.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.IPCAlert;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes"})
class MthdAlert implements TemplateMethodModelEx {
	// -----------------------------------------
	RuntimeContext ctx = null;
	// -----------------------------------------
	MthdAlert(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List ls) throws TemplateModelException {

		// A call with no arguments does nothing and returns the number 0 rather than a boolean.
		if (ls.size() == 0) return new SimpleNumber(0);
		
		if (ls.get(0) instanceof TemplateHashModelEx) {
			return MthdAlert.sms(null, ls.get(0));
		} 
		// This form needs a second argument; with only one, ls.get(1) throws.
		return MthdAlert.sms(ls.get(0).toString(), ls.get(1));
	}

	// -----------------------------------------
	public static synchronized boolean sms(String msgCtnt, Object reqInfo) {
		System.out.println("SMS is not set. ");

		if (!(reqInfo instanceof TemplateHashModelEx)) {
			System.out.println("parameter is not a TemplateHashModelEx. " + reqInfo.getClass().getName());
			return false;
		}

		TemplateHashModelEx hash = (TemplateHashModelEx) reqInfo;
		Map map = new MapForHashModel(hash);

		// Each getIn reads one key of the wrapped hash with the given default; a non-null msgCtnt
		// takes the place of the hash's message text.
		String telnoSend = RuntimeContext.getIn(map, "발신번호", "");
		String msg = msgCtnt != null ? msgCtnt : RuntimeContext.getIn(map, "메시지내용", "");
		String lms = RuntimeContext.getIn(map, "장문메시지내용", "");
		String extraMsg = RuntimeContext.getIn(map, "사용자정의내용", "");
		String appid = RuntimeContext.getIn(map, "보낸프로그램참고", "");
		RuntimeContext.getIn(map, "이벤트", "");
		String codeService = RuntimeContext.getIn(map, "업무식별자", "");
		String sLevel = RuntimeContext.getIn(map, "레벨", "INFO");

		long ignoreInterval = RuntimeContext.getIn(map, "무시간격", -1);
		String[] telnoRcvs = null;
		Object oRcvs = map.get("수신번호들");

		// A hash without the recipients key sends nothing.
		if (oRcvs == null) {
			return false;
		}

		// A List gives one recipient per element's text, and any other value is taken as a single
		// recipient; an empty list ends with false below.
		if (oRcvs instanceof List) {
			List arr = (List) oRcvs;
			telnoRcvs = new String[arr.size()];
			for (int i = 0; i < arr.size(); i++) {
				telnoRcvs[i] = arr.get(i).toString();
			}
		} else {
			telnoRcvs = new String[1];
			telnoRcvs[0] = oRcvs.toString();
		}

		if (telnoRcvs != null && telnoRcvs.length != 0) {
			System.out.println("SEND SMS to  ");
			IPCAlert.alert(appid, codeService, IPCAlert.toLevel(sLevel), telnoSend, telnoRcvs, msg, lms, extraMsg,
					ignoreInterval);
			return true;
		}

		return false;
	}
}
// -----------------------------------------------------------------------------
