/*
 * Renders a template to HTML in memory, then converts that HTML into a fax TIFF file and returns
 * the converter's int result as a number. The template sees the data model as "input" and a fresh
 * RuntimeContext as "m1". After rendering, the zoom, offsets and header and footer formats are
 * read back from that context's map stack, so the template itself can set them.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.fax.Html2Tiff;

import freemarker.template.SimpleNumber;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

class MethodTmpl2tiff implements TemplateMethodModelEx{
	RuntimeContext ctx = null;	
	
	MethodTmpl2tiff(RuntimeContext ctx){
		this.ctx = ctx;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object exec(List args) throws TemplateModelException {
		if(args .size() < 3){
			throw new TemplateModelException("tmpl2tiff method needs  3 paramerters( data-model, template path  , tiff file path   ) " );
		}
		Object tModel = args.get(0);
		String tPath = args.get(1).toString();

		Writer out = null;
		
		try {
			String tiff =  args.get(2).toString();

			out = new StringWriter();
			Template t = ctx.getTemplate(tPath);
			Map map = RootModel.create();
			RuntimeContext aCtx = new RuntimeContext();
			map.put("input", tModel);
			map.put("m1", aCtx);
			t.process(map, out);
			
			String htmlTxt = ((StringWriter) out).toString();
			
			if (out != null) {
				out.close();
			}
			
			// If the template sets nothing, zoom is 1.0 and both offsets are 0, unlike
			// MethodTransform2tiff, which defaults to 2.0, -500 and -100.
			double zoom = RuntimeContext.getIn(aCtx.getMapStack(),"faxZoom" , 1.0);
			int moveX  = RuntimeContext.getIn(aCtx.getMapStack(),"faxMoveX" , 0);
			int moveY = RuntimeContext.getIn(aCtx.getMapStack(),"faxMoveY" , 0);
			String headerMessageFormat = RuntimeContext.getIn(aCtx.getMapStack(),"faxHeader" ,  "팩스 페이지{0}");
			String bottomMessageFormat = RuntimeContext.getIn(aCtx.getMapStack(),"faxBottom" , "팩스 서비스{0}");
			int r =  Html2Tiff.html2FaxTiff(htmlTxt, true, headerMessageFormat, bottomMessageFormat,tiff, zoom, moveX, moveY);
			return new SimpleNumber(r);
		} catch (IOException e) {
			// I/O and template failures are both rethrown as TemplateModelException carrying only
			// the cause's message.
			throw new TemplateModelException("transform method exeption ) "+e.getMessage() );
		} catch (TemplateException e) {
			throw new TemplateModelException("transform method exeption ) "+e.getMessage() );
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
