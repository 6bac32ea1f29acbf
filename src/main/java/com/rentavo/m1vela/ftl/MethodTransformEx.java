/*
 * Renders the template file named by the first argument, set up by an optional options hash in the
 * second argument. The options choose the data model, square tag syntax, template encoding, and an
 * output file with its encoding. With an output file, the file is written and an empty string is
 * returned; otherwise the result is rendered into memory and returned. The template sees the model
 * as "input" and a new RuntimeContext as "m1".
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.Template;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ex: template file => stringWriter 
 *		arg0=infile , arg1={dataModel => Object , useSquareSyntax => boolean , outFile => String path, outFileEncoding => String, inFileEncoding =>  String }
 *  	return output String  
 */
class MethodTransformEx implements TemplateMethodModelEx {
	RuntimeContext ctx = null;
	
	MethodTransformEx(RuntimeContext ctx){
		this.ctx = ctx;
	}	
	
	@SuppressWarnings({ "rawtypes" })
	public String exec(List args) throws TemplateModelException {
			
		if(args .size() < 1){
			throw new TemplateModelException("transform method needs  1 paramerters( in-file, | options(hash) [data-model, useSquare(default false), out-file (file_path), out-file-encoding] ) " );
		}
		String tPath = args.get(0).toString();

		Writer out = null;
		OutputStream fout = null; 
		// Both encodings start as the JVM default charset and the data model as an empty map, so a
		// call with only a path renders with an empty "input".
		String inEncoding = Charset.defaultCharset().name();
		String outEncoding = Charset.defaultCharset().name();
		Object dataModel= (Object) new HashMap<String, Object>();
		boolean square=false;
		
		try {
			TemplateHashModelEx options=null;
			if(args.size() > 1){
				// A second argument that is not a template hash is rejected, not ignored.
				if(!(args.get(1) instanceof TemplateHashModelEx)) 
					throw new TemplateModelException("First parameter type must be TemplateHashModelEx");
				options = (TemplateHashModelEx) args.get(1);
			}
			
			if(options != null){
				if(options.get("outFile") != null ){
					fout = new FileOutputStream(options.get("outFile").toString());

					// The output encoding is used only when an output file is given; without
					// "outFileEncoding" the writer falls back to the platform default.
					if(options.get("outFileEncoding") != null )  {
						outEncoding = options.get("outFileEncoding").toString();
						out = new OutputStreamWriter(fout,outEncoding);
					}
					else{
				 		out = new OutputStreamWriter(fout);
					}
				}else{
					out = new StringWriter();
				}
				
				Object useSquareObj = options.get("useSquareSyntax"); 
				if(useSquareObj != null){
					// A boolean model is read directly; if reading it fails, the error is printed
					// and the flag stays false. Any other value goes to RuntimeContext.getIn with
					// false as its default.
					if(useSquareObj instanceof TemplateBooleanModel){
						try {
							TemplateBooleanModel tbm = (TemplateBooleanModel) useSquareObj;
							square = tbm.getAsBoolean();
						} catch (TemplateModelException e) {
							e.printStackTrace();
						}
					}else{
						square = RuntimeContext.getIn(options,"useSquareSyntax",false);
					}
				}
				
				if(options.get("inFileEncoding") != null )  {
					inEncoding = options.get("inFileEncoding").toString();
				}
				
				if(options.get("dataModel") != null )  {
					dataModel = options.get("dataModel");
				}
			}else{
				// no options: render into a string
				out = new StringWriter();
			}
			
			Template t = ctx.getTemplate(tPath ,square, inEncoding);
			Map map = RootModel.create();
			map.put("input", dataModel);
			map.put("m1", new RuntimeContext());
			t.process(map, out);
		
			if(out != null){
				out.close();
			}
			if(fout != null){
				fout.close();
			}
			
			// An empty string is returned only when an output file was opened. In every other case
			// out is a StringWriter created above, so the cast holds.
			if(args.size() > 1 && fout != null){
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
