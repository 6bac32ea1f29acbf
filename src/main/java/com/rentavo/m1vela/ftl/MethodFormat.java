/*
 * Formats strings with java.util.Formatter, either from positional template arguments or from a
 * map using @{name} or @{name:width} placeholders. In the map form, the placeholder syntax is
 * turned into a printf pattern plus an ordered list of variable names. Both are cached in fields,
 * so repeating the same format string skips the parsing. Because this cache is shared mutable
 * state, one instance should not serve concurrent calls.
 */
package com.rentavo.m1vela.ftl;

import com.syrinex.m1.msggen.ByteString;

import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MethodFormat implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodFormat(RuntimeContext ctx)
	{
		this.ctx =ctx;
	}
	
	/**
	 * Cache key: the unprocessed format string whose parsed form is held in lastFormat and
	 * lastVars.
	 */
	String		lastFormatInput	= "";
	String		lastFormat		= "";
	ArrayList<String>	lastVars		= new ArrayList<String>();
	/**
	 * Group 1 is the variable name, which cannot contain ':', '@' or braces, and group 2 is an
	 * optional ": digits" width part.
	 */
	Pattern		varPattern		= Pattern.compile("@\\{([^:@\\{\\}]+)( *: *\\d* *)*\\}");

	public String formatEx(String formatInput, TemplateHashModelEx map) throws TemplateModelException
	{
		// 가장 최근처리 요청한 포맷일 경우 포맷을 다시 분석하지 않는다.
		if (!formatInput.equals(lastFormatInput))
		{
			// @{변수명[:자릿수]} 형태의 변수
			lastVars.clear();
			lastFormatInput = formatInput;
			// Literal percent signs are doubled first so that String.format prints them as-is
			// instead of reading them as conversions.
			formatInput = formatInput.replace("%", "%%");
			Matcher m = varPattern.matcher(formatInput);
			StringBuilder sb = new StringBuilder();
			int appLast = 0;
			int groupIndex = 1;
			while (m.find())
			{
				if (m.start() > appLast) sb.append(formatInput.substring(appLast, m.start()));
				appLast = m.end();
				int width = 0;
				// 자리수 지정이 있는 경우
				if (m.groupCount() >= 2 && m.group(2) != null)
				{
					// Keeps only the digits, so " : 5 " becomes "5"; an empty width such as
					// "@{x:}" leaves width 0.
					String wstr = m.group(2).replaceAll("\\D", "");
					if (!wstr.equals("")) width = Integer.parseInt(wstr);
				}
				lastVars.add(m.group(1).trim());
				// A precision on %s truncates, so "ID=@{id:3}" becomes "ID=%.3s" and a value
				// "ABCDE" prints as "ABC".
				sb.append(width > 0 ? "%." + width + "s" : "%s");
				groupIndex++;
			}
			if (appLast < formatInput.length())
			{
				sb.append(formatInput.substring(appLast));
			}
			lastFormat = sb.toString();
		}
		boolean missedVar = false;
		Object[] params = new Object[lastVars.size()];
		for (int i = 0; i < lastVars.size(); i++)
		{
			Object v = map.get(lastVars.get(i));
			// A missing variable stops the lookup, and the method then returns an empty string.
			if (v == null)
			{
				System.err.println(lastVars.get(i) + " 변수를 찾을 수 없습니다.");
				missedVar = true;
				break;
			}
			Object bv = new ByteString(v == null ? "" : v.toString());
			params[i] = bv;
		}
		String msg = "";
		if (!missedVar) msg = String.format(lastFormat, params);
		return msg;
	}

	public Object exec(@SuppressWarnings("rawtypes") List _args) throws TemplateModelException
	{
		if (_args.size() < 2) { throw new TemplateModelException("format method needs at least 2 paramerters(format,...) "); }
		// 포멧을 map형태로 처리할 경우 : 2 > format, map
		if (_args.get(1) instanceof TemplateHashModelEx && _args.get(0).toString().indexOf("@{") >= 0)
		{
			String msg = formatEx(_args.get(0).toString(), (TemplateHashModelEx) _args.get(1));
			return msg;
		}
		else
		{
			String format = _args.get(0).toString();
			Object[] params = new Object[_args.size() - 1];
			// 첫 파라미터(format) 제외하고 2번째 이후부터는 field값들이다
			for (int i = 1; i < _args.size(); i++)
			{
				Object o = _args.get(i);
				if (o instanceof TemplateNumberModel)
				{
					Number n = ((TemplateNumberModel) o).getAsNumber();
					double d = n.doubleValue();
					long l = n.longValue();
					// Whole numbers are passed as long so %d conversions accept them: 3.0 becomes
					// 3L, while 2.5 stays a double.
					if ((d - l) != 0)
						params[i - 1] = d;
					else
						params[i - 1] = l;					
				}
				else
				{
					params[i-1] = new ByteString(o.toString());
				}
			}
			// A mismatch between conversions and arguments raises an unchecked
			// IllegalFormatException.
			return String.format(format, params);
		}
	}
}
