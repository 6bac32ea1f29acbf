/*
 * Reads FreeMarker's current instruction stack as text and extracts its last location: the names
 * of the enclosing template and function, plus the line and column. exec returns the full matched
 * location text. getTemplateInstructionStackFormat turns the parts into a label using a
 * printf-like format read from the session option logFTLStackOptions. Every method relies on
 * Environment.getCurrentEnvironment(), so calls only make sense while a template is being
 * processed on the calling thread.
 */
package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class   MethodInstructionStack implements TemplateMethodModelEx
{
	
	private static Pattern  linePattern = null;
	private static Pattern  filePattern = null;
	static{
		// The pattern is anchored at the end of the text, so only the final "[in ... at line N,
		// column M]" is matched. Group 1 is the "in ..." part; groups 2 and 3 are the line and
		// column digits, which may contain commas.
		linePattern = Pattern.compile("\\[(in .+) at line ([\\d,]+), column ([\\d,]+)]$"); 
		// Each quoted name in the "in" part, e.g. template "a.ftl", is stored under its kind word,
		// here "template".
		filePattern = Pattern.compile("in (\\w+) \"([^\"]+)\"");  
	}
	
	public Object exec(List args) throws TemplateModelException {
		// Returns the "full" entry, with "" handed to RuntimeContext.getIn as the default.
		return new SimpleScalar(RuntimeContext.getIn(getTemplateInstructionStackMap(), "full", ""));
	}
	
	public static String getTemplateInstructionStack(){
		StringWriter stackWriter = new StringWriter();
		PrintWriter pw = new PrintWriter(stackWriter);
		Environment.getCurrentEnvironment().outputInstructionStack(pw ); 
		return stackWriter.toString();
	}
	
	public static String getTemplateInstructionStackFormat(RuntimeContext ctx) throws Exception{
		Map<String,Object> map = getTemplateInstructionStackMap();
		Object options = ctx.getMapSession().get("logFTLStackOptions");
		String format = RuntimeContext.getIn( options , "format" , "[%t:%f:%l]");
		// %t, %f and %l, with optional flags or width such as %-10t, become positional specifiers.
		// The default "[%t:%f:%l]" turns into "[%1$s:%2$s:%3$d]", matching the three arguments
		// passed to String.format below.
		format = format.replaceAll("%()t|%([+\\-\\.\\d]*)t", "%1\\$$2s");  // temnplate name
		format = format.replaceAll("%()f|%([+\\-\\.\\d]*)f", "%2\\$$2s");  // function name
		format = format.replaceAll("%()l|%([+\\-\\.\\d]*)l", "%3\\$$2d");  // line #
		Object  inObj = map.get("in");
		String tmplName = RuntimeContext.getIn(inObj, "template", "");
		String funcName = RuntimeContext.getIn(inObj, "function", "");
		String line = RuntimeContext.getIn(map, "line", "");
		// The line text is parsed to an int because the rewritten %l uses %d.
		String result = String.format(format, tmplName, funcName, Integer.parseInt(line));
		return result;
	}

	public static Map<String,Object> getTemplateInstructionStackMap(){
		String stackStr = getTemplateInstructionStack();
		Matcher matcher = linePattern.matcher(stackStr);
		if(   matcher.find()   ) {
			Map<String,Object> map = new LinkedHashMap<String, Object>();
			Map<String,String> mapIn = new LinkedHashMap<String, String>();
			map.put("in", mapIn);
			map.put("full", matcher.group(0));
			if( matcher.groupCount() == 3 ){
				String filePart = matcher.group(1);
				Matcher matcherFile = filePattern.matcher(filePart);
				while( matcherFile.find() ){
					if(  matcherFile.groupCount() == 2 ){
						String inKey = matcherFile.group(1);
						String inValue = matcherFile.group(2);
						mapIn.put(inKey, inValue);
					}
				}
				map.put("line", matcher.group(2));
				map.put("column", matcher.group(3));
			}
			return map;
		}
		// Null when the stack text contains no location, so callers must handle a missing map.
		return null;
	}
	
}
