package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ffd.FFMessage;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 전문 파싱: flatten 의 역. 바이트열을 전문 정의대로 읽어 해쉬로 돌려준다.
class MethodParse implements TemplateMethodModelEx
{
	boolean	isNext	= false;
	RuntimeContext ctx = null;

	public MethodParse(RuntimeContext ctx)
	{
		this.ctx = ctx;
	}

	public MethodParse(RuntimeContext ctx, boolean isNext)
	{
		this.isNext = isNext;
		this.ctx = ctx;
	}

	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException
	{
		if (args.size() < 2 || args.size() > 3 || !(args.get(0) instanceof ByteSequence))
		{
			throw new TemplateModelException("parse method needs 2 or 3 paramerters(bytesequence, ffd-message(or array)[, start pos])");
		}
		ByteSequence bs = (ByteSequence) args.get(0);
		int pos = bs.start() + (isNext ? bs.getPosition() : (args.size() > 2 ? Integer.parseInt(args.get(2).toString()) : 0));
		int limit = bs.start() + bs.size();

		Object pffds = args.get(1);
		int n = (pffds instanceof TemplateSequenceModel) ? ((TemplateSequenceModel) pffds).size() : 1;
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < n; i++)
		{
			String ffdMsgName = (pffds instanceof TemplateSequenceModel) ? ((TemplateSequenceModel) pffds).get(i).toString() : pffds.toString();
			FFMessage mdef = (FFMessage) ctx.defs.get(ffdMsgName);
			if (mdef == null) throw new TemplateModelException("parse method (FFD:" + ffdMsgName + " not found)");
			pos = mdef.instantiate(bs.getBaseBytes(), pos, limit, map);
		}
		bs.setPosition(pos - bs.start());
		return map;
	}
}
