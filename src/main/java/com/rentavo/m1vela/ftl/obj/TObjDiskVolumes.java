/*
 * Adds a df method that reports the free and total bytes of the partition holding a given path, as
 * a hash with freeSpace, totalSpace and the path itself.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.util.List;

public class TObjDiskVolumes extends TObject {

	public TObjDiskVolumes(RuntimeContext ctx) {
		super(ctx);
		put("df", new MthdDf());
	}

	class MthdDf implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1)
				throw new TemplateModelException("df method needs  1 paramerters(path) ");
			String path = args.get(0).toString();
			File f = new File(path);

			SimpleHash h = new SimpleHash();
			// For a path that does not exist, File returns 0 for both sizes, so no error is
			// raised.
			h.put("freeSpace", Long.valueOf(f.getFreeSpace()));
			h.put("totalSpace", Long.valueOf(f.getTotalSpace()));
			h.put("path", path);
			return h;
		}
	}

}
