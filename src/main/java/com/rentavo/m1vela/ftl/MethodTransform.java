/*
 * Renders a template found by path or key, using the first argument as its data model. With a
 * third argument the output goes to that file and an empty string is returned; otherwise it is
 * collected in memory and returned as a string. The template gets the model as "input" and a new
 * RuntimeContext as "m1", while ctx is used only to look up the template.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.Template;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

class MethodTransform implements TemplateMethodModelEx{
	RuntimeContext ctx = null;
	
	MethodTransform(RuntimeContext ctx){
		this.ctx = ctx;
	}	
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object exec(List args) throws TemplateModelException {
		if(args .size() < 2){
			throw new TemplateModelException("transform method needs  2 paramerters( data-model, template path | template Key [,output file, [use square tag (default: false)]]   ) " );
		}
		Object tModel = args.get(0);
		String tPath = args.get(1).toString();
		Writer out = null;
		OutputStream fout = null; 
		boolean square = false;
		try {
			if(args.size() > 2){
				fout = new FileOutputStream(args.get(2).toString());
				// No charset is given, so the file is written in the platform default encoding.
				out = new OutputStreamWriter(fout); 
			}
			else{
				out = new StringWriter();
			}
			
			if(args.size() > 3){
				Object o = args.get(3);
				// Only a FreeMarker boolean turns on the square tag syntax; any other fourth
				// argument leaves it false.
				if(o instanceof TemplateBooleanModel ){
					TemplateBooleanModel tbm = (TemplateBooleanModel) o;
					square = Boolean.valueOf(tbm.getAsBoolean());
				}
			}			
			
			Template t = ctx.getTemplate(tPath ,square);
			Map map = RootModel.create();
			map.put("input", tModel);
			map.put("m1", new RuntimeContext());
			t.process(map, out);
		
			// The writer is closed before the result is read, so buffered output reaches the file
			// or string.
			if(out != null){
				out.close();
			}
			if(fout != null){
				fout.close();
			}
			
			if(args.size() > 2){
				return "";
			}
			else{
				return ((StringWriter)out).toString();
			}
			
		} catch (IOException e) {
			throw new TemplateModelException("transform method exeption ) "+e.getMessage() );
		} catch (TemplateException e) {
			throw new TemplateModelException("transform method exeption ) "+e.getMessage() );
		} finally{
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}
}
