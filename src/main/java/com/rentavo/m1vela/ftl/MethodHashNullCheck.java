package com.rentavo.m1vela.ftl;

import freemarker.ext.beans.BooleanModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 해시맵(hash)에서  키 경로(/ 로 구분, | 로 여러 경로)의 값이 존재하는지 검사한다. 마지막 경로의 결과를 반환한다.
 */
class   MethodHashNullCheck implements TemplateMethodModelEx
{
	public Object exec(List args) throws TemplateModelException {

		if( args.size() < 2 ){
			throw new TemplateModelException("hashNullCheck method needs 2+ parameters.");
		}
		if( !(args.get(0)  instanceof TemplateHashModelEx)   ){
			throw new TemplateModelException("hashNullCheck needs a TemplateHashModelEx parameters not a " + args.get(0).getClass().getName() );
		}
		if( !(args.get(1)  instanceof SimpleScalar)   ){
			throw new TemplateModelException("hashNullCheck needs a SimpleScalar parameters not a " + args.get(1).getClass().getName() );
		}

		TemplateHashModelEx  hash = (TemplateHashModelEx) args.get(0);
		// For example, "a/b|c" checks "a" and then "b" inside it, then checks "c" separately.
		String[] dataArray = args.get(1).toString().split("\\|");
		
		TemplateBooleanModel b = BooleanModel.FALSE;
		for(String s : dataArray) {
			String[] keyArray  = s.split("\\/");
			b = checkNullHash(hash, keyArray, 0);
		}

		return b;
	}
	
	/**
	 * Walks keys from index downward through nested hashes. An empty next key ends the path, so
	 * "a//b" succeeds as soon as "a" exists.
	 */
	public TemplateBooleanModel checkNullHash(TemplateHashModelEx mainHash, String[] keys, int index) throws TemplateModelException {
		Object valueObject = mainHash.get(keys[index]);
		
		// Key 값이 존재할때
		if(valueObject != null) {
			// Value 값이 해시맵 객체일대 다음 키값이 존재한다면 재귀호출
			if(valueObject instanceof TemplateHashModelEx) {
				if(keys.length > index+1 && keys[index+1] != null && !keys[index+1].equals("")  ) {
					TemplateHashModelEx nextHash = (TemplateHashModelEx) valueObject;
					return checkNullHash(nextHash, keys, index+1);
				}			
			// Value 값이 해시맵 객체가 아닌데 다음 키값이 존재한다면 실패
			} else {
				// A path that goes past a non-hash value fails, e.g. "a/b" where "a" holds a
				// string.
				if(keys.length > index+1 && keys[index+1] != null && !keys[index+1].equals("") ) {
					return BooleanModel.FALSE;
				}								
			}
			return BooleanModel.TRUE;        // 최종 성공
			
		} else {
			return BooleanModel.FALSE;      // Key 값이 널값
		}
	}

}
