/*
 * Template function that turns its argument into an editable view. Hash literals and
 * SimpleSequences are first rebuilt as wrapped Java data through a JSON round trip. Hashes then
 * become EditableHash and sequences EditableSequence. The put methods of those views use the same
 * ftl2java conversion.
 */
package com.rentavo.m1vela.ftl.editable;

import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;

import freemarker.template.SimpleSequence;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.simple.parser.ParseException;

public class MethodEditable implements TemplateMethodModelEx {
	RuntimeContext ctx = null;
	VelaObjectWrapper wrapper = new VelaObjectWrapper();

	public MethodEditable(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * ctx prints the model as text into a buffer, and that text is parsed as a JSON value using
	 * the given ordered flag. The result is wrapped with a new VelaObjectWrapper, and a parse
	 * error becomes a TemplateModelException.
	 */
	public static Object ftl2java(RuntimeContext ctx, Object o, boolean ordered)
			throws TemplateModelException 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(baos);
		ctx.printFtlObject(writer, o);
		try {
			writer.flush();
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Object v = RuntimeContext.parseJsonValue(baos.toString(), ordered);
			return new VelaObjectWrapper().wrap(v);
		} catch (ParseException e) {
			throw new TemplateModelException(e.toString());
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List args) throws TemplateModelException {
		// A missing or null argument yields null.
		if (args.size() < 1)
			return null;
		Object m = args.get(0);
		if (m == null) {
			return null;
		}
		if (m.getClass().getName().startsWith("freemarker.core.HashLiteral")
				|| m instanceof SimpleSequence) {
			boolean ordered = false;
			if (args.size() >= 2 && args.get(1) instanceof TemplateBooleanModel) {
				TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(1);
				ordered = tbm.getAsBoolean();
			}
			m = ftl2java(ctx, args.get(0), ordered);
		}
		if (m instanceof EditableHash) {
			return m;
		} else if (m instanceof EditableSequence) {
			return m;
		} else if (m instanceof TemplateHashModelEx) {
			return new EditableHash(ctx, (TemplateHashModelEx) m);
		} else if ((m instanceof TemplateSequenceModel)) {
			return new EditableSequence(ctx, (TemplateSequenceModel)m);
		}
		// Any value that is neither a hash nor a sequence is printed as unknown and returned
		// unchanged.
		System.out.println("#####editable(" + m.getClass().getName() + ") ####unknown");
		return m;
	}
}
