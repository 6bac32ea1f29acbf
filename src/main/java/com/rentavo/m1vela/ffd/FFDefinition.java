/*
 * Loads text definitions of fixed-format messages, keeps them by name, and prints nested data as
 * JSON-like text. load reads a file with readAll, which picks the encoding and strips comments.
 * loadText then loads each #include file relative to the current one, and only after that hands
 * each message block to parseMessage. parseMessage builds one FFMessage or FFMessageLines with
 * FFField and FFMessageRef children. The included table and messagedefs are shared across these
 * calls, so resolve has to run after every load to link references by name. The static upsert and
 * print helpers work on plain maps and do not touch the definitions.
 */
package com.rentavo.m1vela.ffd;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateModelException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class FFDefinition extends FFDBase {

	
	/**
	 * Matches a whole message block: a name, the word message or messagelines, a parenthesized
	 * size and a brace body. The body ends at the first closing brace, so no brace may appear
	 * inside it.
	 */
	Pattern patMessageSearch = Pattern.compile("[^\\s]+\\s+(messagelines|message)\\s*\\([^\\)]*\\)[^\\{]*\\{[^\\}]*\\}", Pattern.DOTALL);
	/**
	 * Captures the path after #include, up to the next whitespace.
	 */
	Pattern patIncludeSearch = Pattern.compile("#include\\s*([^\\s]+)");
	/**
	 * Splits one definition line into name, type, the size text in parentheses, an optional alias,
	 * and the rest of the line as options; options stop at a brace or line break.
	 */
	Pattern patStdDefTok = Pattern.compile("([^\\s]+)\\s+([^\\s]+)\\s*\\(([^\\)]*)\\)\\s*([^\\s,\\{\\}]*)\\s*([^\\{\\}\\r\\n]*)");

	/**
	 * Absolute paths already loaded; its keys stop a file from being read twice and break include
	 * cycles.
	 */
	Hashtable<String,String> included = new Hashtable<String,String>();
	/**
	 * Messages by name in load order, so messages from included files come before those of the
	 * file that includes them.
	 */
	public LinkedHashMap<String, FFDBase> messagedefs = new LinkedHashMap<String, FFDBase>();
	
	/**
	 * Reads a whole definition file as text with "--" comments removed; the encoding comes from a
	 * "-- encoding=name" header found within the first 128 bytes, else the platform default.
	 */
	static String readAll(String aFile) throws IOException
	{
		String encoding = Charset.defaultCharset().displayName();

		FileInputStream fis = new FileInputStream(aFile.trim());
		byte [] encdecl = new byte[128];
		int sz = fis.read(encdecl);
		if ( sz > 0 )
		{
			// Steps back over the bytes taken for the header check so the reader starts from the
			// beginning of the file.
			fis.skip(-sz);
			String sencdecl = new String(encdecl, 0, sz).trim();
			
			// an optional "-- encoding=..." header selects the file encoding
			Pattern penc = Pattern.compile("\\-\\-+\\s*encoding\\s*=\\s*([\\w\\-]+).*");
			Matcher m=penc.matcher(sencdecl);
			if ( m.find())
				encoding = m.group(1);
		}
		
		System.out.println("설정 DEF FILE LOADING .. " + aFile + " as " + encoding);
		
		BufferedReader frdr = new BufferedReader(new InputStreamReader(fis, encoding));

		CharBuffer cb = CharBuffer.allocate(512);
		StringBuilder sb = new StringBuilder();
		// Copies the text out in chunks of up to 512 chars; flip exposes what was read and clear
		// readies the buffer for the next read.
		while ( frdr.read(cb) > 0)
		{
			cb.flip();
			sb.append(cb.toString());
			cb.clear();
		}
		frdr.close();
		String v = sb.toString();
		// strip "--" line comments
		Pattern p = Pattern.compile("\\-\\-.*\\r{0,1}\\n", Pattern.MULTILINE);
	    Matcher m = p.matcher(v);
	    // Each removed comment leaves its newline, so line breaks survive and definition lines
	    // stay apart for the tokenizer.
	    v = m.replaceAll("\n");
		return v;
	}
	
	/**
	 * Builds one message from a block matched by patMessageSearch: the first token line is the
	 * header and every later one a child, kept in order in fielddefs. Always returns 0.
	 */
	public int parseMessage(String msgdef)
	{		
		Matcher m = patStdDefTok.matcher(msgdef);
		FFMessage defMsg = null;
		int s = 0;
		while ( m.find() )
		{
			String type = m.group(2).trim();
			// s counts matches, so only the first one creates the message.
			if ( s == 0)
			{
				if ( type .equals("messagelines") )
				{
					defMsg = new FFMessageLines();
					defMsg.define(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
				}
				else
				{
					defMsg = new FFMessage();
					defMsg.define(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
				}
				
			}
			else
			switch ( type )
			{
			// char and num become plain fields; any other type name becomes a reference to another
			// message, linked later by name.
			case "char":
			case "num" :
				FFField sfd = new FFField();
				sfd.define(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
				// A duplicate name is only reported; the put below replaces the earlier definition
				// and keeps its place in the order.
				if ( defMsg.fielddefs.containsKey(sfd.name) )
					System.err.println(sfd.name + " already defined");
				// Each child takes the charset of its message.
				sfd.charset = defMsg.charset;
				defMsg.fielddefs.put(sfd.name, sfd);
				break;
			default:
				FFMessageRef smd = new FFMessageRef();
				smd.define(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
				if ( defMsg.fielddefs.containsKey(smd.name) )
					System.err.println(smd.name + " already defined");
				smd.charset = defMsg.charset;
				defMsg.fielddefs.put(smd.name, smd);
				break;
			}
			s ++;
		}
		if ( defMsg != null )
		{ 
			messagedefs.put(defMsg.name, defMsg);
			// A size of * makes the message size the sum of its children, e.g. children of 3, 10
			// and 7 give 20.
			if ( defMsg.sizeDef .equals ("*"))
			{
				defMsg.sizeof = 0;
				Iterator<FFDBase> itr = defMsg.fielddefs.values().iterator();
				while ( itr.hasNext() )
				{
					FFDBase b = itr.next();
					defMsg.sizeof = defMsg.sizeof + b.sizeof;
				}
			}
		}
		return 0;
	}

	
	/**
	 * Loads a file once per absolute path; returns 0 when done or already loaded, and -2 when
	 * reading fails.
	 */
	public int load(String fpath)
	{
		File f = new File(fpath);
		if ( included.get(f.getAbsolutePath()) != null)
		{
			return 0;
		}
		// Marked before reading so an include leading back to this file returns at once.
		included.put(f.getAbsolutePath(), "");
		String def = "";
		try {
			def = readAll(fpath);
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
		return loadText(f, def);
	}

	/**
	 * Parses definition text; every include is loaded before this text's own messages are parsed,
	 * so their messages come first in messagedefs.
	 */
	public int loadText(File curFile, String def)
	{
		Matcher mi = patIncludeSearch.matcher(def);

		while ( mi.find() ){
			if ( curFile != null ){ // if null - skip external include call
				File p = curFile.getParentFile();
				// Include paths resolve against the including file's directory, e.g. #include
				// common.def inside /defs/a.def loads /defs/common.def.
				File pi = new File(p , mi.group(1));
				System.out.println("#include [" + pi.getAbsolutePath() + "]");
				load(pi.getAbsolutePath());
			}
		}

		Matcher m = patMessageSearch.matcher(def);
		while ( m.find() )
		{
			parseMessage(m.group());
		}
		return 0;
	}
	
	/**
	 * Links every message with this definition set as root, so references find their target by
	 * name through get; the arguments are ignored. Run it after all loads, since a reference to a
	 * message not yet loaded stays unlinked.
	 */
	public int resolve(FFDBase root, FFDBase parent)
	{
		Iterator<FFDBase> itr = messagedefs.values().iterator();
		while ( itr.hasNext() )
		{
			FFDBase sdf = itr.next();
			sdf.resolve(this, this);
		}
		return 0;
	}

	public int resolve()
	{
		return resolve(null, null);
	}
	
	/**
	 * Joins the text of every message, each followed by a blank line.
	 */
	public String toString()
	{

		StringBuilder sb = new StringBuilder();
		Iterator<FFDBase> itr = messagedefs.values().iterator();
		while ( itr.hasNext() )
		{
			FFDBase sdf = itr.next();
			sb.append(sdf + "\n\n");
		}
		return sb.toString();
	}


	@SuppressWarnings("rawtypes")
	@Override
	public FFDBase get(String name) {
		return messagedefs.get(name);
	}

	/**
	 * Sets value at a dotted path, creating a LinkedHashMap for each missing level: a.b.c on an
	 * empty map gives {a:{b:{c:value}}}. Returns 0 when the last key replaced a value, and -1 when
	 * the key was new or a level on the path holds a non-map.
	 */
	@SuppressWarnings("rawtypes")
	public static int upsert(Map map, String path, Object value)
	{
		int p = path.indexOf(".");
		if ( p < 0 )
		{
			Object v = map.put(path, value);
			return v != null ? 0 : -1;
		}
					
		String domain = path.substring(0, p);
		String subDomain = path.substring(p + 1);
		Object o = map.get(domain);
		if ( o == null )
		{
			o = new LinkedHashMap<String, Object>();
			map.put(domain, o);
		}
		if ( o != null && o instanceof Map)
		{
			return upsert((Map) o, subDomain, value);
		}
		return -1;
	}

	/**
	 * Same walk starting from a FreeMarker SimpleHash; a key without dots returns 0, and a missing
	 * first level is added as a LinkedHashMap, below which the Map overload continues.
	 */
	@SuppressWarnings("rawtypes")
	public static int upsert(SimpleHash map, String path, Object value)
	{
		int p = path.indexOf(".");
		if ( p < 0 )
		{
			map.put(path, value);
			return 0;
		}
					
		String domain = path.substring(0, p);
		String subDomain = path.substring(p + 1);
		Object o = null;
		try {
			o = map.get(domain);
		} catch (TemplateModelException e) {
		}
		if ( o == null )
		{
			o = new LinkedHashMap<String, Object>();
			map.put(domain, o);
		}
		if ( o != null && o instanceof Map)
		{
			return upsert((Map) o, subDomain, value);
		}
		if ( o != null && o instanceof SimpleHash)
		{
			return upsert((SimpleHash) o, subDomain, value);
		}
		return -1;
	}

	/**
	 * Writes a list as JSON-like text, recursing into maps and lists; level sets the indent of
	 * scalar items, one space per level.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void printArray(ArrayList arr, int level, Writer writer)
	{
		String indent = "";
		for ( int i = 0; i < level; i++) indent += " ";
		try {
			writer.append("[");
			for ( Iterator iarr = arr.iterator(); iarr.hasNext();) {
				Object o = iarr.next();
				if ( o instanceof Map )
				{
					printMap((Map)o, level + 1, writer);
				}
				else
				if ( o instanceof ArrayList )
				{
					printArray((ArrayList)o, level + 1, writer);
				}
				else
					writer.append(indent + " " + JSONValue.toJSONString(o));
				
				if ( iarr.hasNext())
					writer.append(",");
				writer.append("\n");
			}
	
			writer.append("]");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a map as JSON-like text, with keys and scalars encoded by JSONValue and nested maps
	 * and lists written recursively; any exception ends the output silently.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void printMap(Map map, int level, Writer writer)
	{
		String indent = "";
		for ( int i = 0; i < level; i++) indent += " ";
		try {
			writer.append("{");
			for ( Iterator <Map.Entry> itr = map.entrySet().iterator(); itr.hasNext();) {
				Map.Entry e = itr.next();
				if ( e.getValue() instanceof Map ){
					writer.append(indent + JSONValue.toJSONString(e.getKey()) + ":");
					printMap((Map) e.getValue(), level + 1, writer);

				}
				else
				if ( e.getValue() instanceof ArrayList )
				{
					writer.append(indent + JSONValue.toJSONString(e.getKey()) + ":");
					printArray((ArrayList) e.getValue(), level + 1, writer);
				}
				else
					writer.append(indent + JSONValue.toJSONString(e.getKey()) + ":" + JSONValue.toJSONString(e.getValue()));
					
				if ( itr.hasNext())
					writer.append(",\n");
				writer.flush();
			}
	
			writer.append("}");
			writer.flush();
		} catch (Exception e) {
		}
	
	}

	/**
	 * Forgets loaded paths and messages, so the same files can be loaded again.
	 */
	public void clear()
	{
		included.clear();
		messagedefs.clear();
	}

	public static void usage()
	{
		System.out.println("transform source [definition] [message-name]  [template] [output]");
	}
	
	/**
	 * Loads the definition file named by the first argument, resolves it and prints every message.
	 */
	public static void main(String[] args) throws IOException, ParseException {
		
		{
			// %-3s left-justifies "a" in three columns, so this prints a, two spaces, then bbb.
			System.out.println(String.format("%-3sbbb", "a"));
		}
		File fdef = new File(args[0]);
		
		FFDefinition defs = new FFDefinition();
		defs.load(fdef.getAbsolutePath());
		defs.resolve();
		
		System.out.println(defs);

	}

}
