/*
 * Reports whether a key has been seen before, using the shared RuntimeMethods.dupMap. It returns
 * true for a repeat and false the first time, and records the key in both cases.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class   MethodIsDup implements TemplateMethodModelEx
{
	public Object exec(List args) throws TemplateModelException {

		if( args.size() < 1 ){
			throw new TemplateModelException("isDup needs 1 paramerter(key)");
		}
		String key = args.get(0).toString();
		// Removing and re-adding a found key stores it again as a fresh entry.
		Object v = RuntimeMethods.dupMap.remove(key);
		if( v != null ){
			RuntimeMethods.dupMap.put(key, "");
			return new Boolean(true);
		}else{
			// Above 300000 entries, the first key from the map's iterator is dropped before
			// adding, which keeps the size bounded.
			if( RuntimeMethods.dupMap.size() > 300000 ){
				RuntimeMethods.dupMap.remove(RuntimeMethods.dupMap.keySet().iterator().next());
			}
			RuntimeMethods.dupMap.put(key, "");
			return new Boolean(false);
		}
	}
}
