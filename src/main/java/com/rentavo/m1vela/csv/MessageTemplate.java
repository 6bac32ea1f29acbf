/*
 * Turns text with ${...} placeholders into an ordered list of literal and variable parts once,
 * then fills those parts from values on each render. compile splits the text with patternEx and
 * caches the result per thread. getMessageEx and tryMessageEx read from a value map plus an
 * optional system map, while getMessageEx2 reads from a list of maps searched in order. Each part
 * returns its text and the render concatenates them. Resolved values pass through named functions
 * in the shared static mapFunctions registry, and a value that itself contains ${ is rendered as a
 * nested template.
 */
package com.rentavo.m1vela.csv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageTemplate
{
	/**
	 * Hook applied after a variable is resolved: it receives the bare variable name, the
	 * comma-split text inside the parentheses and the resolved value, and a null return keeps the
	 * value unchanged.
	 */
	public interface VarFunction
	{
		String exec(String varName, String[] funcParams, String baseValue) throws IOException;
	}

	/**
	 * Message of the most recent failed render, reset to empty at the start of each render.
	 */
	String lastError = "";
	/**
	 * Nesting level of this template; values are expanded as templates only while it is below 2,
	 * so at most two levels of nested placeholders are filled.
	 */
	int depth = 0;
	/**
	 * Parts in template order whose outputs are concatenated to build the message; together they
	 * cover the template with no gaps.
	 */
	ArrayList<SubPart> parts = new ArrayList<SubPart>();
	String template = null;
	/**
	 * Function registry shared by all templates and threads, keyed by the name written after the
	 * colon.
	 */
	static ConcurrentHashMap<String, VarFunction> mapFunctions = new ConcurrentHashMap<String, VarFunction>();
	static
	{
		// Substring function: s(2) on "abcdef" gives "cdef" and s(1,3) gives "bc". Both bounds are
		// clamped to the value length and the end is raised to the start, so s(4,2) gives an empty
		// string.
		VarFunction substr = new VarFunction() {
			public String exec(String varName, String[] funcParams, String baseValue) throws IOException
			{
				if (funcParams.length == 1 && !funcParams[0].equals(""))
					return baseValue.substring(Math.min(Integer.parseInt(funcParams[0]), baseValue.length()));
				else if (funcParams.length > 1)
				{
					int b = Math.min(Integer.parseInt(funcParams[0]), baseValue.length());
					return baseValue.substring(b, Math.max(b, Math.min(Integer.parseInt(funcParams[1]), baseValue.length())));
				}
				// Reached with no usable parameters, including the single empty entry produced by
				// a bare ":s" without parentheses.
				return baseValue;
			}
		};
		mapFunctions.put("s", substr);
		mapFunctions.put("sub", substr);
	};

	/****************************************************************************************
	 * 
	 *
	 * subparts helpers 
	 *
	 ****************************************************************************************/
	class SubPart
	{
		/**
		 * Character range [start, end) of the template that this part covers.
		 */
		int start = 0;
		int end = 0;

		SubPart(int start, int end)
		{
			this.start = start;
			this.end = end;
		}

		public String toString()
		{
			return "[" + start + "," + end + "] " + template.substring(start, end);
		}

		/**
		 * Literal parts ignore every argument and return their own slice of the template.
		 */
		String getMessage(Map varValues, Map varSys, String msgType, boolean tryMode) throws IOException
		{
			return template.substring(start, end);
		}
		
		String getMessage(List valueList, String msgType, boolean tryMode) throws IOException
		{
			return template.substring(start, end);
		}
	}

	/****************************************************************************************
	 * 
	 *
	 * var part handler class
	 *
	 ****************************************************************************************/
	class VarPart extends SubPart
	{
		/**
		 * Variable name after the leading flag characters are stripped; prefix keeps those flags.
		 */
		String var = null;
		String prefix = "";

		boolean isOptional = false;
		boolean isSystem = false;
		boolean isMasking = false;

		/**
		 * Stays null unless the placeholder names a function.
		 */
		String funcParams[] = null;
		String funcName = "";

		VarPart(int start, int end, String var)
		{
			super(start, end);
			this.var = var;

			// Reads a run of leading flags: '~' optional, '#' system, '*' masking. For "~#name"
			// the prefix becomes "~#" and var becomes "name"; a name made only of flags leaves var
			// empty.
			int i = 0;
			boolean leading = true;
			for (; i < var.length(); i++)
			{
				switch (var.charAt(i))
				{
					case '~':
						isOptional = true;
						break;
					case '#':
						isSystem = true;
						break;
					case '*':
						isMasking = true;
						break;
					default:
						leading = false;
				}
				if(!leading) break;
			}
			if(i>0) {
				prefix = var.substring(0,i);
				this.var = var.substring(i);
			}
		}

		VarPart(int start, int end, String var, String func)
		{
			this(start, end, var);
			// func still starts with the colon, hence substring(1): ":sub(0,2)" gives funcName
			// "sub" and params ["0","2"], ":krw(1" with no closing parenthesis takes params to the
			// end, and ":m" gives one empty param.
			int idx = func.indexOf("(");
			int idx2 = func.indexOf(")");
			if (idx > 0 && idx2 > 0)
			{
				this.funcName = func.substring(1, idx);
				this.funcParams = func.substring(idx + 1, idx2).split(",");
			}
			else if (idx > 0)
			{
				this.funcName = func.substring(1, idx);
				this.funcParams = func.substring(idx + 1).split(",");
			}
			else
			{
				this.funcName = func.substring(1);
				this.funcParams = "".split(",");
			}

		}

		public String toString()
		{
			return super.toString() + " >> " + prefix + " " + var + " > "
					+ funcName + "(" + (funcParams != null ? funcParams.length : "") + ")";
		}

		/**
		 * Lookup order: the system map under var.msgType when flagged '#' with a non-empty
		 * msgType, then values under var, then the system map under var, then values under the
		 * prefixed name. varValues must not be null, since it is read without a check.
		 */
		String getMessage(Map varValues, Map varSys, String msgType, boolean tryMode) throws IOException
		{
			Object vo = null;
			if(isSystem)
			{
				if(varSys!=null && msgType!=null && !msgType.equals("")) vo = varSys.get(var+"."+msgType);
			}
			if (vo==null) vo = varValues.get(var);
			if(vo==null && varSys!=null) vo = varSys.get(var);
			if(vo==null && prefix.length()>0) vo = varValues.get(prefix+var);
			String o = vo instanceof String ? (String) vo : vo!=null?vo.toString():null;
			
			// A missing value becomes empty when optional, one asterisk per name character in try
			// mode ("name" gives "****"), and otherwise an IOException naming the placeholder.
			if (o == null)
			{
				if (isOptional)
				{
					o = "";
				}
				else if(tryMode)
				{
					o = var.replaceAll(".", "*");
				}
				else
				{
					throw new IOException("변수 ${" +prefix +var+ "}를(을) 찾을 수 없습니다.");
				}
			}

			// test nested template
			
			if (o.indexOf("${") >= 0 && depth<2)
			{
			    // The nested template gets this template's depth plus one and renders with the
			    // same maps in strict mode, so a missing variable there throws even during
			    // tryMessageEx.
			    MessageTemplate t2 = MessageTemplate.compile(o);
			    t2.depth = MessageTemplate.this.depth + 1;
			    o = t2.getMessageEx(varValues, varSys, msgType);
			}
			// The masking flag uses the function registered as "m" and skips any named function;
			// funcParams is passed as it stands, null when no function was written.
			if(isMasking)
			{
				VarFunction vf = mapFunctions.get("m");
				if(vf!=null) {
					String no = vf.exec(var, funcParams, o);
					return no==null?o:no;
				}
				else 
					return o;
			}
			
			// An unknown function name leaves the value as it is.
			if(funcName.length()==0) return o;
			VarFunction vf = mapFunctions.get(funcName);
			if(vf!=null) {
				String no = vf.exec(var, funcParams, o);
				return no==null?o:no;
			}
			else 
				return o;
		}

		
		/**
		 * Returns the first non-null value for key across the maps in list order, as a string, or
		 * null when no map has it.
		 */
		String lookupValue(String key, List mapList) {
			Object v = null;
			for (Iterator itr = mapList.iterator(); itr.hasNext();) {
				Map m = (Map) itr.next();
				v = m.get(key);
				if (v != null)
					break;
			}
			return v instanceof String ? (String) v : v != null ? v.toString() : null;
		}
		
		
		/**
		 * Same resolution as the map version but over a list of maps, with no separate system map
		 * and no masking step.
		 */
		@Override
		String getMessage(List valueList, String msgType, boolean tryMode) throws IOException
		{
			String vo = null;
			if (isSystem) {
				if (msgType != null && !msgType.equals(""))
					vo = lookupValue(var + "." + msgType, valueList); // use
																		// system
																		// value
			}
			if (vo == null) vo = lookupValue(var, valueList);

			if (vo == null && prefix.length() > 0)
				vo = lookupValue(prefix + var, valueList); // use prefixed value

			if (vo == null) {
				if (isOptional) {
					vo = "";
				} else if (tryMode) {
					vo = var.replaceAll(".", "*");
				} else {
					throw new IOException("변수 ${" + prefix + var + "}를(을) 찾을 수 없습니다.");
				}
			}

			// test nested template

			if (vo.indexOf("${") >= 0 && depth < 2) {
				// Nested expansion here renders with getMessageEx2 so the same list of maps is
				// passed down.
				MessageTemplate t2 = MessageTemplate.compile(vo);
				t2.depth = MessageTemplate.this.depth + 1;
				vo = t2.getMessageEx2(valueList, msgType);
			}

			if (funcName.length() == 0)
				return vo;
			VarFunction vf = mapFunctions.get(funcName);
			if (vf != null) {
				String no = vf.exec(var, funcParams, vo);
				return no == null ? vo : no;
			} else
				return vo;
		}
	}

	/****************************************************************************************
	 * 
	 *
	 * var list part handler class
	 *
	 ****************************************************************************************/
	class VarListPart extends SubPart
	{
		/**
		 * Alternatives written between '|' in one placeholder, tried left to right.
		 */
		ArrayList<VarPart> vars = new ArrayList<VarPart>();

		VarListPart(int start, int end, String varList)
		{
			super(start, end);
			// Strips the leading "${" and trailing "}" before splitting, so "${a|b:s(1)}" yields
			// var a and var b with function s.
			String expr = varList.substring(2, varList.length() - 1);
			String[] vs = expr.split("\\|");
			
			int fi=0;
			for(int i=0; i<vs.length;i++) {
				fi = vs[i].indexOf(":");
				if(fi>=0) {
					// keep the leading ':' as VarPart expects it
					vars.add(new VarPart(start, end, vs[i].substring(0, fi), vs[i].substring(fi)));
				}
				else {
					vars.add(new VarPart(start, end, vs[i]));
				}
			}
		}

		public String toString()
		{
			String s = "[";
			for (int i = 0; i < vars.size(); i++)
			{
				s += vars.get(i).toString();
				if(i<vars.size()-1)
					s+= "   ,    ";
			
			}
			s += " ]";
			return s;
		}

		String getMessage(Map varValues, Map varSys, String msgType, boolean tryMode) throws IOException
		{
			String v = null;
			// Returns the first alternative that does not throw IOException, and only the last
			// alternative's failure propagates. Optional or try-mode alternatives never throw on a
			// missing value, so later alternatives are then not reached.
			for (int i = 0; i < vars.size(); i++)
			{
				try{
					v = vars.get(i).getMessage(varValues, varSys, msgType, tryMode);
					return v;
				}
				catch(IOException e){
					if(i==vars.size()-1) throw e;
				}
			}
			return v;
		}

		@Override
		String getMessage(List valueList, String msgType, boolean tryMode) throws IOException
		{
			String v = null;
			for (int i = 0; i < vars.size(); i++)
			{
				try{
					v = vars.get(i).getMessage(valueList, msgType, tryMode);
					return v;
				}
				catch(IOException e){
					if(i==vars.size()-1) throw e;
				}
			}
			return v;
		}
	}

	/****************************************************************************************
	 * 
	 *
	 * MessageTemplate implement
	 *
	 ****************************************************************************************/
	
	private MessageTemplate(String template)
	{
		this.template = template;
	}
	
	MessageTemplate addPart(int begin, int end)
	{
		this.parts.add(new SubPart(begin, end));
		return this;
	}

	MessageTemplate addVarPart(int begin, int end, String var)
	{
		this.parts.add(new VarPart(begin, end, var));
		return this;
	}
	
	MessageTemplate addVarListPart(int begin, int end, String varList)
	{
		this.parts.add(new VarListPart(begin, end, varList));
		return this;
	}

	MessageTemplate addVarPart(int begin, int end, String var, String func)
	{
		this.parts.add(new VarPart(begin, end, var, func));
		return this;
	}

	public String tryMessage(Map values) throws IOException
	{
		return tryMessageEx(values, null, null);
	}

	/**
	 * Missing variables become asterisks instead of failing, but a function or nested template can
	 * still throw IOException, which is stored in lastError and rethrown.
	 */
	public String tryMessageEx(Map values, Map sys, String msgType) throws IOException
	{
	  try 
	  {
		lastError = "";
		// Twice the template length is only an initial capacity; the buffer grows as needed.
		StringBuffer msg = new StringBuffer(template.length() * 2);
		for (int i = 0; i < parts.size(); i++)
		{
			msg.append(parts.get(i).getMessage(values, sys, msgType, true));
		}

		return msg.toString();
	  }
	  catch(IOException ex)
	  {
		  lastError = ex.getMessage();
		  ex.printStackTrace();
		  throw ex;
	  }
	}

	public String getMessage(Map values) throws IOException
	{
		return getMessageEx(values, null, null);
	}
	
	public String getMessageEx(Map values, Map sys, String msgType) throws IOException
	{
		try
		{
			lastError = "";
			StringBuffer msg = new StringBuffer(template.length() * 2);
			for (int i = 0; i < parts.size(); i++)
			{
				msg.append(parts.get(i).getMessage(values, sys, msgType, false));
			}

			return msg.toString();
		}
		catch (IOException ex)
		{
			lastError = ex.getMessage();
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Strict render from a list of maps, where the first map holding a non-null value wins.
	 */
	public String getMessageEx2(List valueList, String msgType) throws IOException
	{
		try
		{
			lastError = "";
			StringBuffer msg = new StringBuffer(template.length() * 2);
			for (int i = 0; i < parts.size(); i++)
			{
				msg.append(parts.get(i).getMessage(valueList, msgType, false));
			}

			return msg.toString();
		}
		catch (IOException ex)
		{
			lastError = ex.getMessage();
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public String toString()
	{
		String r = "";
		if(!lastError.equals("")) r = "last error[" + lastError + "]";
		for (int i = 0; i < parts.size(); i++)
		{
			r += parts.get(i).toString() + '\n';
		}
		return r;
	}

	
	/****************************************************************************************
	 * 
	 *
	 * static template compile
	 *
	 ****************************************************************************************/
	
	static ThreadLocal<ArrayList<MessageTemplate>> lattest = new ThreadLocal<ArrayList<MessageTemplate>>();
	/**
	 * Group 1 is the name up to the first ':' or '}', and group 2 is the colon and function text
	 * up to the first '}'; "${name:sub(0,2)}" gives "name" and ":sub(0,2)".
	 */
	static Pattern patternEx = Pattern.compile("\\$\\{([^\\:\\}]*)(\\:.*?)?\\}");
	static Pattern pattern = Pattern.compile("\\$\\{(.*?)?\\}");

	/**
	 * Returns the cached template when this thread compiled identical text among its last five
	 * compiles, otherwise parses a new one. Cached instances are shared, so lastError carries
	 * across callers on the same thread.
	 */
	public static MessageTemplate compile(String template)
	{		
		ArrayList<MessageTemplate> mtmpls = lattest.get();
		if(mtmpls==null)
		{
			mtmpls = new ArrayList<MessageTemplate>();
			lattest.set(mtmpls);
		}
		else
		{
			for(int i=0;i<mtmpls.size();i++)
			{
				MessageTemplate mtmpl = mtmpls.get(i);
				if(mtmpl.template.equals(template)) return mtmpl;
			}
		}
		
		MessageTemplate mtmpl = new MessageTemplate(template);
		Matcher matcher = patternEx.matcher(template);
		int idx = 0;
		// Literal text before each match becomes a plain part, and a '|' anywhere in the match
		// makes a list part even when a function is present.
		while (matcher.find())
		{
			if (matcher.start() > idx)
				mtmpl.addPart(idx, matcher.start());
			if (matcher.group(0).indexOf("|") >= 0)
				mtmpl.addVarListPart(matcher.start(), matcher.end(), matcher.group(0));
			else if (matcher.group(2) != null)
				mtmpl.addVarPart(matcher.start(), matcher.end(), matcher.group(1), matcher.group(2));
			else
				mtmpl.addVarPart(matcher.start(), matcher.end(), matcher.group(1));
			idx = matcher.end();
		}
		// Trailing literal after the last placeholder.
		if (idx < template.length())
			mtmpl.addPart(idx, template.length());
		
		// Newest entry goes first and the list is trimmed to five, dropping the oldest.
		mtmpls.add(0, mtmpl);
		while(mtmpls.size()>5) mtmpls.remove(mtmpls.size()-1);
		
		return mtmpl;
	}
	
	/****************************************************************************************
	 * 
	 *
	 * test code 
	 *
	 ****************************************************************************************/
	public static void main(String[] args)
	{
		MessageTemplate m;
		
		m= compile("${고객명:sub(0,2)}님 안녕하세요.\n오늘은 ${날짜:krw(1)}${#명함:usd(88}입니다.");
		System.out.println(m);
		
		VarFunction mask = new VarFunction() {
			public String exec(String varName, String[] funcParams, String baseValue) 
			{
				return baseValue;
			}
		};
		// Registering "m" here replaces any masking function already in the shared registry.
		mapFunctions.put("m", mask);
		Hashtable vals = new Hashtable();
		vals.put("고객명","홍길동");
		vals.put("날짜",new Date());
		vals.put("명함","가나다(주) 대표이사");

		try
		{
			System.out.println(m.getMessage(vals));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		

	}
	
}
