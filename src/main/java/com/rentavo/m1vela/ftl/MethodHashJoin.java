/*
 * Overlays values from later hash arguments onto the first argument, a SimpleHash, changing it in
 * place and returning that same object. Only keys already in the first hash are visited. For each
 * key, a later hash's value replaces the current one when the current value is missing, or when
 * the later value is non-null and does not render as an empty string. Hashes are applied left to
 * right, so the last matching hash wins.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateScalarModel;

import java.util.List;

/**
 * 해시맵들(...)에  값이  존재한다면, 해시맵(hashMap1)의 값을 그 값으로 대체 한다.
 */
class   MethodHashJoin implements TemplateMethodModelEx
{
	public Object exec(List args) throws TemplateModelException {

		if( args.size() < 2 ){
			throw new TemplateModelException("hashJoin method needs 2+ parameters.");
		}
		if( !(args.get(0)  instanceof SimpleHash )   ){
			System.out.println( args.get(0).getClass().getName() );
			throw new TemplateModelException("hashJoin needs a SimpleHash parameter(1st).");
		}
		if( !(args.get(1)  instanceof TemplateHashModel)   ){
			System.out.println( args.get(1).getClass().getName() );
			throw new TemplateModelException("hashJoin needs a TemplateHashModel parameter(2nd).");
		}
		SimpleHash  hash = (SimpleHash) args.get(0);
		// Starts at index 1 and silently skips non-hash arguments after the second one; only index
		// 1 is forced to be a hash by the check above.
		for( int i=1; i< args.size(); i++){
			if( !(args.get(i) instanceof TemplateHashModel) ){
				continue;
			}
			TemplateHashModel  hashRight = (TemplateHashModel) args.get(i);
			// Keys come from the target hash itself, so a key that exists only in hashRight is
			// never added.
			TemplateCollectionModel keys = hash.keys();
			TemplateModelIterator itr = keys.iterator();
			while(itr.hasNext()){
				TemplateModel tm = itr.next();
				String key = tm.toString();
				Object v = hash.get(key);
				Object vRight = hashRight.get(key);
				// With no current value, the right value is stored as is, even when it is null.
				if( v == null ){
					hash.put(key,vRight);
				}else if( vRight == null ){
					continue;
				}else if( vRight instanceof TemplateScalarModel){
					TemplateScalarModel tvt = (TemplateScalarModel) vRight;
					// A scalar that is "" keeps the existing value, so an empty string cannot
					// blank out data already in the target.
					if( tvt.getAsString().equals("") || vRight.toString().equals("") ){
						continue;
					} else{
						hash.put(key,vRight);
					}
				} else if( vRight.toString().equals("") ){
					continue;
				} else {
					hash.put(key,vRight);
				}
			}
		}
		return hash;
	}
}
