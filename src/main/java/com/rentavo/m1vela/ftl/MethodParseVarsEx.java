package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MethodParseVarsEx implements TemplateMethodModelEx {
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 1 )
            throw new TemplateModelException( "parseVarsEx method needs 1+ parameters(variable string [, splitter char [, key-value regex string]]) ");
        
 		String text =  args.get(0).toString() ;
 		String splitterChar = "|" ;
 		if( args.size() >= 2 && ! args.get(1).toString().isEmpty() )
 			splitterChar = args.get(1).toString();
 		
 		// split on the splitter unless it is escaped with a backslash
 		String splitterRegex = "(?<=[^\\\\])\\"+splitterChar;
 		String replacerRegex = "\\\\\\"+splitterChar;
 		String replacement = splitterChar;
 		String kvRegex = "\\$(.*?)=(.*)" ;
 		if( args.size() >= 3 && ! args.get(2).toString().isEmpty() )
 			kvRegex = args.get(2).toString();
 		
 		
 		String [] varExps = text.split(splitterRegex) ;
 		Map<String,String> map = new LinkedHashMap<String,String>();
 		Pattern pattern = Pattern.compile(kvRegex) ;
 		for(String varExp:varExps){
 			Matcher matcher = pattern.matcher(varExp) ;
 			while( matcher.find() ){
 				if( matcher.groupCount() != 2 ) continue ;
				String k = matcher.group(1) ;
				String v = matcher.group(2).replaceAll(replacerRegex, replacement);
 				map.put(k, v);
 			}
 			
 		}

        return map;
		 
    } 
}
