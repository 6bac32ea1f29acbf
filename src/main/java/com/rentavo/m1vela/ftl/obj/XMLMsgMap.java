/*
 * Exposes one MsgMap to FreeMarker templates as a hash with two method values: loadDefinition
 * loads a mapping definition from the path given as its argument, and map runs that mapping over
 * the bytes of a ByteSequence and returns the result fields as a new hash. Both methods use the
 * same xmap, so a definition loaded through one call is the one later map calls apply.
 */
package com.rentavo.m1vela.ftl.obj;

import com.syrinex.m1.msggen.MappingResult;
import com.syrinex.m1.msggen.MsgMap;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.ext.beans.BooleanModel;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class XMLMsgMap implements TemplateHashModel {
	MsgMap xmap = new MsgMap();

	TemplateMethodModelEx loadDefinition = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {

			if (args.size() < 1)
				throw new TemplateModelException("loadDefinition method needs   1 paramerter(xmlpath) ");

			boolean loaded = xmap.loadDefinition(args.get(0).toString());

			return loaded ? BooleanModel.TRUE : BooleanModel.FALSE;
		}
	};

	TemplateMethodModelEx map = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {

			if (args.size() < 1 || !(args.get(0) instanceof ByteSequence))
				throw new TemplateModelException("map method needs   1+ paramerter(bytes[,start]) ");

			int start = 0;
			if (args.size() > 1)
				start = Integer.parseInt(args.get(1).toString());

			ByteSequence bs = (ByteSequence) args.get(0);
			byte bytes[] = bs.getBaseBytes();

			MappingResult mr = new MappingResult();
			// The offset is the sequence's own start plus the optional template offset; for
			// example, a sequence starting at 10 called with start 4 maps from index 14.
			xmap.map(bytes, bs.start() + start, mr);

			SimpleHash sh = new SimpleHash();
			sh.put("callback", mr.callback);
			// errCode is stored as a string and mapCount is boxed as a Long.
			sh.put("errCode", "" + mr.errCode);
			sh.put("mapCount", Long.valueOf(mr.mapCount));
			sh.put("msg", mr.msg);
			sh.put("rcvphone", mr.rcvphone);
			sh.put("Svc_s", mr.Svc_s);
			return sh;
		}
	};

	public XMLMsgMap() {

	}

	public TemplateModel get(String name) throws TemplateModelException {

		if (name.equals("loadDefinition"))
			return loadDefinition;

		if (name.equals("map"))
			return map;

		// Any other name returns null, which the template sees as an undefined member.
		return null;
	}

	public boolean isEmpty() throws TemplateModelException {

		return false;
	}
}
