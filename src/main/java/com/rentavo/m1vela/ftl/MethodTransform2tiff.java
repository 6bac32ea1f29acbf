/*
 * Renders a template into an HTML file, then converts that file into a fax TIFF and returns the
 * converter's int result as a number. It takes four arguments: data model, template path or key,
 * HTML output path and TIFF output path. The template gets the model as "input" and a fresh
 * RuntimeContext as "m1". After rendering, zoom, offsets and header and footer formats are read
 * from that context's map stack, so the template can override them.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.fax.Html2Tiff;

import freemarker.template.SimpleNumber;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

class MethodTransform2tiff implements TemplateMethodModelEx{
	RuntimeContext ctx = null;
	
	MethodTransform2tiff(RuntimeContext ctx){
		this.ctx = ctx;
	}	
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object exec(List args) throws TemplateModelException {
		if(args .size() < 4){
			throw new TemplateModelException("transform2tiff method needs  3 paramerters( data-model, template path | template Key ,html path, tiff file path   ) " );
		}
		Object tModel = args.get(0);
		String tPath = args.get(1).toString();

		Writer out = null;
		OutputStream fout = null; 
		
		try {
			String html = args.get(2).toString();
			String tiff =  args.get(3).toString();

			fout = new FileOutputStream(html);
			out = new OutputStreamWriter(fout); 
			Template t = ctx.getTemplate(tPath);
			Map map = RootModel.create();
			RuntimeContext aCtx = new RuntimeContext();
			map.put("input", tModel);
			map.put("m1", aCtx);
			t.process(map, out);
		
			// Both streams are closed before conversion, so the HTML file is fully written when
			// the converter reads it.
			if(out != null){
				out.close();
			}
			if(fout != null){
				fout.close();
			}
			
			// Without template overrides the defaults are zoom 2.0, horizontal offset -500 and
			// vertical offset -100.
			double zoom = RuntimeContext.getIn(aCtx.getMapStack(),"faxZoom",  2.0);
			int moveX  = RuntimeContext.getIn(aCtx.getMapStack(),"faxMoveX" , -500);
			int moveY = RuntimeContext.getIn(aCtx.getMapStack(),"faxMoveY" , -100);

			String headerMessageFormat = RuntimeContext.getIn(aCtx.getMapStack(),"faxHeader" ,  "팩스 페이지{0}");
			String bottomMessageFormat = RuntimeContext.getIn(aCtx.getMapStack(),"faxBottom" , "팩스 서비스{0}");			
			File fhtml = new File(html);
			// A relative HTML path is resolved against the current working directory before it is
			// handed to the converter.
			int r =  Html2Tiff.html2FaxTiff(fhtml.getAbsolutePath() , headerMessageFormat, bottomMessageFormat, tiff, zoom, moveX, moveY);
			
			return new SimpleNumber(r);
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
