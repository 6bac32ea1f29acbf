/*
 * Template method that checks a message hash for required fields, a send-time window and a 24-hour
 * request age, returning a two-character error code string, "00" when all pass. Checks run in a
 * fixed order and stop at the first failure, which also sets lastError to a value from -1 to -6.
 * Calling with no arguments returns lastError from the previous call, so each instance keeps state
 * between calls.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.TimeTool;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class MthdValidateRequest implements TemplateMethodModelEx {
	SimpleDateFormat dfYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
	RuntimeContext ctx = null;
	Calendar cal = Calendar.getInstance();
	int lastError = 0;

	MthdValidateRequest( RuntimeContext ctx){
		this.ctx = ctx;
	}

	/**
	 * Parses yyyyMMddHHmmss in the default time zone and reports expired when the request is more
	 * than 86400 seconds old, so a stamp 25 hours back gives nowt-reqt 90000 and true; a future
	 * stamp gives a negative difference and passes, and an unparseable value counts as expired.
	 */
	public boolean isExpired(String ymdhms){
		try {
			Date req = dfYMDHMS.parse(ymdhms);
			long reqt = req.getTime()/1000;
			long nowt = System.currentTimeMillis()/1000;
			if (nowt-reqt> 24*60*60) {
				ctx.log.error("발송기한 오류내역[ "+ymdhms+" ]now-reqt:"+(nowt-reqt));
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			ctx.log.error("parser 오류.", e);
			return true;
		}
		return false;
	}

	/**
	 * A check is skipped only when the options hash maps the field to "N" in any case; a missing
	 * options hash or a missing field leaves the check enabled.
	 */
	boolean checkYes( TemplateHashModel opt, String field) throws TemplateModelException {
		if (opt == null) return true;
		Object v = opt.get(field);
		if (v == null) return true;
		if( v.toString().toUpperCase().equals("N"))
			return false;
		return true;
	}

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		if (args.size() == 0)
			return new SimpleNumber( lastError );
		lastError = 0;
		String ecode = "00";
		TemplateHashModel opt = null;
		if (args.size() >= 1 && args.get(0) instanceof TemplateHashModel) {
			if (args.size() > 1 && args.get(1) instanceof TemplateHashModel)
				opt = (TemplateHashModel) args.get(1);
			TemplateHashModel hash = (TemplateHashModel) args.get(0);
			Object v = null;
			if(checkYes(opt,"업무식별자" ) && ((v = hash.get("업무식별자"))==null ||
					v.toString().trim().equals(""))) {
				ctx.log.error("업무식별자 없음." + hash.get("발송서버접수식별자"));
				ecode = "05";
				lastError = -1;
			} else if(checkYes(opt,"수신전화번호") && ((v = hash.get("수신전화번호"))==null ||
					v.toString().trim().equals(""))) {
				ctx.log.error("수신전화번호 없음." + hash.get("발송서버접수식별자"));
				ecode = "02";
				lastError = -2;
			} else if(checkYes(opt,"발신전화번호") && ((v = hash.get("발신전화번호"))==null ||
					v.toString().trim().equals(""))) {
				ctx.log.error("발신전화번호 없음." + hash.get("발송서버접수식별자"));
				ecode = "02";
				lastError = -3;
			} else if(checkYes(opt,"메시지구분") && (v = hash.get("메시지구분"))!=null &&
					v.toString().trim().equals("S") && ((v = hash.get("메시지내용"))==null ||
							v.toString().trim().equals(""))) {
				ctx.log.error("메시지구분 없음." + hash.get("발송서버접수식별자"));
				ecode = "02";
				lastError = -4;
			} else if(checkYes(opt,"메시지내용") && (v = hash.get("메시지내용"))!=null &&
					v.toString().trim().equals("S") && ((v = hash.get("메시지내용"))==null ||
							v.toString().trim().equals(""))) {
				ctx.log.error("메시지내용 없음." + hash.get("발송서버접수식별자"));
				ecode = "02";
				lastError = -4;
			} else if(checkYes(opt,"유효발송일중시간") && (v = hash.get("유효발송일중시간"))!=null && (!v.toString().trim().equals("")) &&
					TimeTool.isOutOfService(v.toString().substring(0,6),v.toString().substring(6,12))) {
				ctx.log.error("유효발송일중시간외 ."+v.toString() + " "+hash.get("발송서버접수식별자") );
				ecode = "06";
				lastError = -5;
			} else if(checkYes(opt,"요청일시") && ((v = hash.get("요청일시"))==null ||
					isExpired( v.toString() ))) {
				ctx.log.error("요청일시 24시간  초과 ."+v + " "+hash.get("발송서버접수식별자") );
				ecode = "06";
				lastError = -6;
			}
			return new SimpleScalar( ecode );
		}
		// Reached when the first argument is not a hash; the second argument is used as options
		// only when it is a hash too.
		throw new TemplateModelException("validateRequest method needs  1 paramerter(msgHash) ");
	}
}
