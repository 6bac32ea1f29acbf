/*
 * Encodes a string into bytes with an optional charset and returns them as a ByteSequence covering
 * the whole array.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.nio.charset.Charset;
import java.util.List;

class MethodGetBytes implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodGetBytes(RuntimeContext ctx)
	{
		this.ctx =ctx;
	}
	
	@SuppressWarnings("rawtypes")
	public Object exec(List args) throws TemplateModelException
	{
		if (args.size() < 1) throw new TemplateModelException("getBytes method needs  1+ paramerters( string, [encoding]  ) ");
		// The platform default charset is used when no second argument is given.
		String encoding = Charset.defaultCharset().name();
		if (args.size() >= 2)
			encoding = args.get(1).toString();
		String str = args.get(0).toString();
		try
		{
			// An unknown charset name is caught below, and the method then returns null instead of
			// throwing.
			byte[] b = str.getBytes(encoding);
			return new ByteSequence(b, 0, b.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
