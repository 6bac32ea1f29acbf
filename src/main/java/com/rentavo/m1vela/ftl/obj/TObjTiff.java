/*
 * Gives templates two methods. htmls2tiff passes a sequence of HTML page strings and a target path
 * to Html2Tiff, either with an option hash or with positional formatting values. createFont loads
 * a font file and registers it with the local graphics environment. Both return numeric results
 * instead of throwing, apart from argument checks.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1.fax.Html2Tiff;
import com.rentavo.m1vela.ftl.MapForHashModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TObjTiff extends TObject { 

	public TObjTiff(RuntimeContext ctx) {
		super(ctx);
		put("htmls2tiff", new MthdHtmls2tiff());
		
		put("createFont", new MthdCreateFont());

	}
	/**
	 * After pages and path, a hash in third position selects the option-map form and the remaining
	 * arguments are ignored.
	 */
	class MthdHtmls2tiff implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {

			// need
			/*  0 html pages , 1 tiff name , 2 headerFormat or option hash,
			  3 bottomFormat , 4 zoom , 5 movex , 6 movey */
			if (args.size() < 2)
				throw new TemplateModelException("Tiff:htmls2tiff method needs " +
						"  2+ paramerters( html pages,tiff path," +
						"headerFormat,bottomFormat,zoom,movex,movey) ");

			if (!(args.get(0) instanceof TemplateSequenceModel))
				throw new TemplateModelException("Tiff:htmls2tiff 1st paramerter "
				    +
				    "must be a sequence  ");

		   TemplateSequenceModel spgs =(TemplateSequenceModel) args.get(0);
		   ArrayList<String> apgs = new ArrayList<String>();
		   int i=0;
		   while (i<spgs.size()) {
			   // Each page is taken as text via toString, keeping sequence order.
			   apgs.add(spgs.get(i).toString());
			   i++;
		   }
		   String[]htmls = new String[apgs.size()];
		   apgs.toArray(htmls);
		   
		   
			String tiff= args.get(1).toString();
			if (args.size()>2 && args.get(2) instanceof TemplateHashModelEx) {
				// Only the option-map form creates missing parent directories of the target path.
				File f = new File(tiff);
				if (f.getParentFile() != null && !f.getParentFile().exists()) f.getParentFile().mkdirs();
				
				int r=  Html2Tiff.htmlpages2tiff(htmls, tiff, new MapForHashModel((TemplateHashModelEx)args.get(2)));
				return new SimpleNumber(r);
			}
			String headerFormat =  (args.size()>2)?
					(args.get(2).toString()+"") : "";
			String bottomFormat = (args.size()>3)?
					(args.get(3).toString()+""): "";
			// Defaults are empty header and bottom formats, zoom 1 and offsets 0.
			float zoom = (args.size()>4)? Float.parseFloat(args.get(4).toString()): 1;
			int movex = (args.size()>5)? Integer.parseInt(args.get(5).toString()): 0;
			int movey = (args.size()>6)? Integer.parseInt(args.get(6).toString()): 0;

			int r=  Html2Tiff.htmlpages2tiff(htmls, tiff, headerFormat,bottomFormat, zoom, movex, movey);

			return new SimpleNumber(r);

		}
		
		
	}
	/**
	 * Takes font name, type and file; loading uses format 0, which is Font.TRUETYPE_FONT. Returns
	 * 0 when the font is already present or newly registered, -1 for a bad font format and -2 for
	 * an I/O error.
	 */
	class MthdCreateFont implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {

			// need
			/*  0 font name, 1 font type, 2 font file */
			if (args.size() < 3)
				throw new TemplateModelException("Tiff:htmls2tiff method needs " +
						"  2+ paramerters( html pages,tiff path," +
						"headerFormat,bottomFormat,zoom,movex,movey) ");
			
			int fntFormat=0;
			String fntName= args.get(0).toString();
			String fntTyp= args.get(1).toString();
			String fntFile= args.get(2).toString();
			
			GraphicsEnvironment ge =
				    GraphicsEnvironment.getLocalGraphicsEnvironment();
			Font f;
			try {
				
				Font fnt = Font.decode(fntName);
				// Font.decode falls back to a default font for unknown names, so the family
				// comparison is what decides whether the file needs loading.
				if (fnt!=null &&
				fnt.getFamily().equals(fntName))
				{
					System.out.println(" font "+fntName+" already created "+fnt);

				} else {
					long t = System.currentTimeMillis();
					f = Font.createFont(fntFormat, new File(fntFile));
					long t2 = System.currentTimeMillis()-t;
					if (f!=null) {
						System.out.println(" font "+fntName+" created as "+f.getName()+" in "+f.getFamily()+" for "+t2+"ms");
						ge.registerFont(f);
						// Every installed font is printed after registration as a diagnostic.
						for (Font ef : ge.getAllFonts()) {
							System.out.println("installed font " + ef.getName()+" in "+ef.getFamily()+Font.decode(ef.getFamily()));
						}

					}
				}
			} catch (FontFormatException e) {
				e.printStackTrace();
				return -1;

			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
			
			return 0;

		}
		
		
	}
}
