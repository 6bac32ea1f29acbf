/*
 * Template method that masks a string by regex replacement while keeping any parts matched by an
 * optional except pattern. The pattern, the replacement (default "*") and the except regex come
 * from a sequence, a JSON array string, or further positional arguments, checked in that order.
 * Except matches are cut out, the rest is replaced, and the cut parts are put back at their
 * original offsets.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.simple.JSONValue;

class MethodMasking implements TemplateMethodModelEx {


	public Object exec(List params) throws TemplateModelException {
		if(params.size() < 2)
			throw new TemplateModelException(
					"mask method needs 2 parameters(variable string, params array([pattern regex string, replacement string, except regex string])) ");
		
		String value=params.get(0).toString();
		String regex = "";
		String replacement = "*";
		String except = "";
		
		//If the second parameter is TemplateSequenceModel type.
		if(params.get(1) instanceof TemplateSequenceModel) {
			TemplateSequenceModel sm = (TemplateSequenceModel) params.get(1);
			
			if(sm.size() >= 1)
				regex = sm.get(0).toString();
			if(sm.size() >= 2)
				replacement = sm.get(1).toString();
			if(sm.size() >= 3)
				except = sm.get(2).toString();
		} else if(params.get(1).toString().startsWith("[")){
			Object obj = JSONValue.parse(params.get(1).toString());
			if(!(obj instanceof List))
				throw new TemplateModelException("The params array must be JSON Array type.");
			
			List list = (List) obj;
			
			if(list.size() >= 1)
				regex = list.get(0).toString();
			if(list.size() >= 2)
				replacement = list.get(1).toString();
			if(list.size() >= 3)
				except = list.get(2).toString();
			
		} else {
			if(params.size() >= 2)
				regex = params.get(1).toString();
			if(params.size() >= 3)
				replacement = params.get(2).toString();
			if(params.size() >= 4)
				except = params.get(3).toString();
		}
		
		// Putting parts back relies on positions, so the replacement must be one character
		// whenever an except pattern is given.
		if(except.length() > 0 && replacement.length() != 1)
			throw new TemplateModelException("The replacement string must be 1 character.");
 
        ArrayList<MatchResult> arrayMR = null;
        
		try {
			// Example: "abc-123" with regex ".", replacement "*" and except "-" becomes "abc123",
			// then "******", then "***-***" once "-" is reinserted at offset 3.
			if(!except.equals("")) {
				arrayMR = new ArrayList<MatchResult>();
				StringBuffer sb = new StringBuffer();
				
				Pattern exceptPattern = Pattern.compile(except);
		        Matcher exceptMatcher = exceptPattern.matcher(value);
		        
		        while(exceptMatcher.find()) {
		        	exceptMatcher.appendReplacement(sb, "");
		        	arrayMR.add(exceptMatcher.toMatchResult());
		        }
		        exceptMatcher.appendTail(sb);
		        
		        value = sb.toString();
			}
			
			// replaceAll treats '$' and '\' in the replacement as group references and escapes.
			value = value.replaceAll(regex, replacement);
			
			if(arrayMR != null && arrayMR.size() > 0) {
				StringBuffer sb = new StringBuffer(value);
				
				// Offsets refer to the original string and are visited left to right, so each
				// insert restores the prefix that later offsets assume.
				for(MatchResult mr : arrayMR)
					sb.insert(mr.start(), mr.group());
				
				value = sb.toString();
			}
			
		} catch (PatternSyntaxException e) {
			// Bad regex syntax and out-of-range offsets are both reported as template errors.
			throw new TemplateModelException(e);
		} catch(StringIndexOutOfBoundsException e) {
			throw new TemplateModelException(e);
		}
		
		return new SimpleScalar(value);
		
	}

}
