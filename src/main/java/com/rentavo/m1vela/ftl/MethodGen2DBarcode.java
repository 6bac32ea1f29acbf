/*
 * Passes a host, a port and input and output HTML paths to EPageSafe.gen2DBarcode, and returns its
 * integer result as a template number.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.markany.EPageSafe;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodGen2DBarcode implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodGen2DBarcode(RuntimeContext ctx)
	{
		this.ctx =ctx;
	}	
	
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException
	{
		String host = args.get(0).toString();
		// A non-numeric port raises NumberFormatException.
		int port = Integer.parseInt(args.get(1).toString());
		String inputHtml = args.get(2).toString();
		String outputHtml = args.get(3).toString();
		// The context's log is handed to the call.
		int r = EPageSafe.gen2DBarcode(ctx.log, host, port, inputHtml, outputHtml);
		return new SimpleNumber(r);
	}
}
