/*
 * Exposes a template method that stores data into a named cached-properties entry. It resolves the
 * entry for the tag in the first argument and fails if none is found. A hash payload is wrapped in
 * a MapForHashModel, and the payload goes to storeCache with the optional value type and backup
 * size change; whatever storeCache returns is the result.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.CachedPropertiesEx;

import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * template method for CachedProperties Object&lt;SimpleCachedProperties&gt;
 * runtime DB cached data load. 
 */
class MethodStoreDBCacheEx implements TemplateMethodModelEx{
	RuntimeContext ctx = null;
	
	MethodStoreDBCacheEx(RuntimeContext ctx){
		this.ctx = ctx;
	}
	
	@SuppressWarnings("rawtypes")
	public Object exec(List args) throws TemplateModelException {
		if(args .size() < 2){
			throw new TemplateModelException("storeDBCacheEx method needs at least 2 paramerters(cachefileTag string,sql string or hash[, valueType string ,[backupSizeChange number]]) " );
		}

		String cachefileTag = args.get(0).toString();
		Object obj = args.get(1);
		String valueType="";
		long backupSizeChange=0;
		// Optional arguments default to an empty value type and a backup size change of 0. A
		// non-numeric fourth argument makes Long.parseLong throw NumberFormatException instead of
		// a TemplateModelException.
		if(args.size()>=3){
			valueType = args.get(2).toString();			
		}
		if(args.size()>=4){
			backupSizeChange = Long.parseLong(args.get(3).toString());
		}		
		
		CachedPropertiesEx cprops = CachedPropertiesEx.getInstance();		
		CachedPropertiesEx.SimpleCachedProperties cprop = cprops.getCachedProperties(cachefileTag);
		if(cprop == null){
			throw new TemplateModelException(cachefileTag+" dbcache file loading failure.");			
		}
		if(obj instanceof TemplateHashModelEx ){
			obj = new MapForHashModel((TemplateHashModelEx)obj);			
		}
		return cprop.storeCache(obj,valueType ,backupSizeChange);
	}
}
