/*
 * Maps handler keys to templates and picks the template for an incoming byte message. loads()
 * fills it from a FreeMarker hash of key-to-template-name entries, turning keys with "*" into
 * regular expressions; loadFromSession reads that hash and optional key-position settings from the
 * runtime context's session map. getHandler(byte[]) builds a key from a fixed byte range or from
 * header fields, tries an exact lookup, then tests the key against every stored key as a regex in
 * insertion order.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1vela.ftl.MapForHashModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModelException;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.log4j.Logger;

public class VelaTemplateMap  extends LinkedHashMap<String, Template> {
	VelaTemplates vtmpls = null;
	AbstractTask container = null;
	Log log = null;
	/**
	 * Refilled from each message by getHandler(byte[]).
	 */
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	Logger logger = null;
	/**
	 * A negative keyStart or zero keyLength makes getHandler(byte[]) build the key from the header
	 * instead.
	 */
	int keyStart = -1;	// 메세지위치
	int keyLength = 0;
	public VelaTemplateMap(VelaTemplates vtmpls, Log log) {
		super();
		this.vtmpls = vtmpls;
		this.log =  log;
	}

	public VelaTemplateMap(VelaTemplates vtmpls, AbstractTask task) {
		super();
		this.vtmpls = vtmpls;
		this.container =  task;
	}
	
	public VelaTemplateMap(VelaTemplates vtmpls, Logger logger) {
		super();
		this.vtmpls = vtmpls;
		this.logger =  logger;
	}
	
	public int loadFromSession(RuntimeContext ctxRuntime, String key)
	{
		Object setting = ctxRuntime.getMapSession().get(key);
		Object okeyStart = ctxRuntime.getMapSession().get(key+"KeyStart");
		Object okeyLength = ctxRuntime.getMapSession().get(key+"KeyLength");
		
		// Applies only when "<key>KeyStart" is non-empty; "<key>KeyLength" must then be present
		// and numeric, e.g. handlersKeyStart=10 and handlersKeyLength=4 take bytes 10 to 13 as the
		// key.
		if(okeyStart != null && !okeyStart.toString().equals("")){
			keyStart = Integer.parseInt(okeyStart.toString().trim());
			keyLength = Integer.parseInt(okeyLength.toString().trim());
		}
		return loads(setting);
	}
	/**
	 * key= "handlers"로 지정된 value를 문자열로 변환해서 해들러 맵을 생성
	 */
	public int loadFromSession(RuntimeContext ctxRuntime){
		return loadFromSession(ctxRuntime, "handlers");
	}
	
	private Template getHandler(String handlerKey){
		Template t = get(handlerKey);
		// Each stored key is matched as a regex against the whole handler key; the first match in
		// insertion order wins.
		if(t== null){	//	Regx key check
			for (String key: keySet() )
			{
				if(handlerKey.matches(key)){
					return get(key);
				}
			}
		}
		return t; 
				
	}
	/**
	 * keyStart나 keyLength가 제대로 지정이 안된경우 hdr에 정의된 방식으로  handler를 선택한다.
	 * hdr.getSndr().trim() + "."+hdr.getTrnCd().trim()+"."+MSG_FWXHEADER.getCtntType(input, 0).trim()
	 */
	public Template getHandler(byte[] input)
	{
		if(keyStart >= 0 && keyLength > 0){
			return getHandler(input, keyStart, keyLength );
		}
		hdr.fromMessage(input, 0);
		// Sender "ABC", transaction code "T01" and content type "X" give "ABC.T01.X".
		String hadlerkey = hdr.getSndr().trim() + "."+hdr.getTrnCd().trim()+"."+MSG_FWXHEADER.getCtntType(input, 0).trim();
		return getHandler(hadlerkey);
	}
	/**
	 * key 정보를 추출하여 일치하는 handler를 반환한다.
	 */
	public Template getHandler(byte[] input, int start, int length )
	{
		// Bytes decode with the platform default charset.
		if(input.length < start + length)	return null;
		String hadlerkey = new String(input, start, length);
		return getHandler(hadlerkey);
	}
	
	/**
	 * 설정된 맵으로부터 템플릿(handler) 생성해서 해들러 맵을 생성
	 */
	public int loads(Object setting){
		if(setting == null) return 0;
		// Returns 0 for no setting, -1 for a non-hash, -2 or -3 on load errors, otherwise the
		// handler count; the map is cleared only once the setting is a hash.
		if( !(setting instanceof TemplateHashModelEx)  ) return -1;
		clear();
		
		try{
			TemplateHashModelEx handlerMap = (TemplateHashModelEx)setting;
			if( handlerMap!= null && handlerMap.size() > 0){
				MapForHashModel mHndler = new MapForHashModel(handlerMap);
				for(Iterator<Map.Entry> itr=mHndler.entrySet().iterator() ;itr.hasNext() ;)
				{
					Map.Entry e = itr.next();
					String key = e.getKey().toString();
					String value = e.getValue().toString();
					Template tmplHandler = vtmpls.getTemplate(value);
					if(tmplHandler == null){
						// One unresolved template name ends the load with -3, keeping the handlers
						// already added.
						throw new FileNotFoundException(e.getValue().toString() + "템플릿 파일을 찾을수  없습니다.");
					}
					if(key.contains("*")){
						// "ABC.*.X" becomes "ABC\..*?\.X", which matches "ABC.T01.X".
						key = key.replace(".", "\\.").replace("*", ".*?");
					}
					put(key, tmplHandler);
				}
			}
			return size();
		}catch(TemplateModelException e){
			if( log != null)	log.error("핸들러 설정 오류 - TemplateHashModelEx 형식으로 지정 바람", e);
			else if( logger != null)	logger.error("핸들러 설정 오류 - TemplateHashModelEx 형식으로 지정 바람", e);
			else if( container != null)	container.ERROR("핸들러 설정 오류 - TemplateHashModelEx 형식으로 지정 바람", e);
			return -2;
		}catch(Exception e){
			if( log != null)	log.error("핸들러 설정 오류 ", e);
			else if( logger != null)	logger.error("핸들러 설정 오류 ", e);
			else if( container != null)	container.ERROR("핸들러 설정 오류 ", e);
			return -3;
		}
	}
}
