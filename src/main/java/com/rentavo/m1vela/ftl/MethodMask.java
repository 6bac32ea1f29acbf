/*
 * Template method that masks a string using the best-fitting format among its arguments; each '*'
 * in the chosen format hides the value's character at that position.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MethodMask implements TemplateMethodModelEx {
	

	public Object exec(List params) throws TemplateModelException {
		if(params.size()< 2)throw new TemplateModelException("mask method needs at least 2 paramerters(variable string,maskformat string, .....) ");
		
		String value=params.get(0).toString();
		List<String> argList=new ArrayList<String>();
		int i=1;
		for(i=1;i<params.size();i++) {
			argList.add(params.get(i).toString().trim());
		}
		//짧은 스트링 패턴부터 먼저 처리되도록 정렬
		Collections.sort(argList, new Comparator<String>() {
			public int compare(String o1,String o2) {
				int lo1=o1.length();
				int lo2=o2.length();
				return lo1-lo2;
			}
		});
		int len=value.length();
		String rValue="";
		int m=argList.size();
		for(i=0;i<m;i++) {
			String arg=argList.get(i);
			// Example: value "1234567" with formats "***-" and "12**5678" picks "12**5678" and
			// yields "12**567"; characters beyond the format's length are kept.
			if(len<=arg.length() || i==(m-1)) {
				int argLen=arg.length();
				int j=0;
				int jm=value.length();
				for(;j<jm;j++) {
					if(j<argLen) {
						if(arg.charAt(j)=='*') {
							rValue+="*";
						}
						else {
							rValue+=value.charAt(j);
						}
					}
					else {
						rValue+=value.charAt(j);
					}
					
				}
				break;
			}
			
		}
		
		
		return rValue;
	}

}
