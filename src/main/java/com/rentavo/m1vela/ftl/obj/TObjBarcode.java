/*
 * Gives templates a generate method that writes a barcode image to a file through the Aspose
 * builder. The same builder serves every call on this object, so each call sets symbology, code
 * text and caption again before saving. Failures come back as a result code rather than an
 * exception.
 */
package com.rentavo.m1vela.ftl.obj;

import com.aspose.barcode.BarCodeBuilder;
import com.aspose.barcode.Caption;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.util.List;

public class TObjBarcode extends TObject {

	BarCodeBuilder bb = new BarCodeBuilder();

	public TObjBarcode(RuntimeContext ctx) {
		super(ctx);
		put("generate", new MthdGenerate());
	}

	/**
	 * 바코드 이미지를 생성하여 파일로 저장한다.
	 */
	class MthdGenerate implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			// Spec, serial and path are required. A fourth argument, if present, becomes the
			// caption above the bars, and any further arguments are ignored.
			if (args.size() < 3)
				throw new TemplateModelException(
						"Barcode:Generate method needs   3+ paramerters( html pages,tiff path,headerFormat,bottomFormat,zoom,movex,movey) ");
			try {
				String spec = args.get(0).toString();
				String serial = args.get(1).toString();
				String path = args.get(2).toString();
				String caption = args.size() > 3 ? args.get(3).toString() : "";
				spec = spec == null ? "CODE128" : spec.trim();
				serial = serial == null ? "" : serial.trim();
				// Only the exact trimmed text "EAN13" selects the first symbology value; any other
				// spec gets the second.
				bb.setSymbology(spec.equals("EAN13") ? 16L : 4L);

				bb.setCodeText(serial);

				bb.setCaptionAbove(new Caption(caption));

				File f = new File(path);
				File parent = f.getParentFile();
				// Missing parent directories are created first so that saving to a new nested path
				// can succeed.
				if (parent != null && !parent.exists())
					parent.mkdirs();
				bb.save(path);
			} catch (Exception e) {
				// Any failure yields -1 instead of a template error, and success yields 0, so
				// templates must check the number.
				return new SimpleNumber(-1);
			}
			return new SimpleNumber(0);
		}
	}

}
