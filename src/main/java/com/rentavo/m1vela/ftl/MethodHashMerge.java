/*
 * Builds a new insertion-ordered map by copying the non-null entries of every argument hash in
 * turn, leaving the inputs unchanged. For a key found in several hashes the last hash's value
 * wins, while the key keeps the position where it first appeared. At least two arguments are
 * required, and all must be TemplateHashModelEx.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.LinkedHashMap;
import java.util.List;

class   MethodHashMerge implements TemplateMethodModelEx
{
	public Object exec(List args) throws TemplateModelException {

		if( args.size() < 2 ){
			throw new TemplateModelException("hashMerge method needs 2+ parameters.");
		}
		for( int i=0; i< args.size(); i++){
			if( !(args.get(i) instanceof TemplateHashModelEx) ){
				throw new TemplateModelException("hashMerge needs a TemplateHashModelEx parameters not a " + args.get(i).getClass().getName() );
			}
		}
		LinkedHashMap<String, Object> hash = new LinkedHashMap<String, Object>();
		for( int i=0; i< args.size(); i++){
			if( !(args.get(i) instanceof TemplateHashModelEx) ){
				break;
			}
			TemplateHashModelEx  hashRight = (TemplateHashModelEx) args.get(i);
			TemplateCollectionModel keys = hashRight.keys();
			TemplateModelIterator itr = keys.iterator();
			while(itr.hasNext()){
				TemplateModel tm = itr.next();
				String key = tm.toString();
				Object vright = (Object) hashRight.get(key);
				// Null values are skipped, so they never erase a value taken from an earlier hash.
				if( vright != null ){
					hash.put(key, vright);
				}
			}
		}
		return hash;
	}
}
