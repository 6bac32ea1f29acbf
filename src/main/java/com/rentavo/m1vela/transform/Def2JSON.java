/*
 * Reads message.def from the working directory into one string and prints it. It then scans that
 * string with a regular expression and prints each message-definition block, framed by ">>" and
 * "<<".
 */
package com.rentavo.m1vela.transform;

import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.parser.ParseException;

public class Def2JSON {
	
	static class Field {
		String name = "";
		String type = "";
		String length = "";
		String alias = "";
	}
	
	static class Message extends Field {
		
	}
	
	static String readAll (String aFile) throws IOException {
		 FileReader frdr = new FileReader(aFile);
		 CharBuffer cb = CharBuffer.allocate(512);
		 StringBuilder sb = new StringBuilder();
		 while(frdr.read(cb) > 0) {
			 cb.flip();
			 sb.append(cb.toString());
			 cb.clear();
		 }
		 frdr.close();
		 return sb.toString();
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		String def = readAll("message.def");
		System.out.println(def);
		
		// A match is a word, then "message", a parenthesized part, an optional word and a brace
		// body; the body cannot hold "}", so it ends at the first closing brace.
		Pattern pmsg = Pattern.compile("[^\\s]+\\s+message\\s*\\([^\\)]*\\)\\s*[^\\s]*[\\s\\r\\n]*\\{[^\\}]*\\}",Pattern.DOTALL);

		Matcher m = pmsg.matcher(def);
		while(m.find()) {
			System.out.println("msg def:>>" + m.group() + "<<");
		}	
	}


}
