/*
 * Writes the fields of a map into a ByteSequence's byte buffer using one or more named FFMessage
 * definitions looked up in the RuntimeContext. Each FFMessage.flatten call is given absolute
 * offsets into the shared base array, and its result is converted back to a position relative to
 * the sequence. The new position is stored in the sequence, so later calls can continue from where
 * this one stopped. The instance's isNext flag decides where the write starts: from a fourth
 * argument, or from the sequence's stored position.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ffd.FFMessage;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.List;
import java.util.Map;

class MethodFlatten implements TemplateMethodModelEx
{
	/**
	 * When true, the start position comes from the ByteSequence's current position and any fourth
	 * argument is ignored.
	 */
	boolean	isNext	= false;
	RuntimeContext ctx = null;
	
	public MethodFlatten(RuntimeContext ctx)
	{
		this.ctx = ctx;
	}

	public MethodFlatten(RuntimeContext ctx, boolean isNext)
	{
		this.isNext = isNext;
		this.ctx = ctx;
	}

	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException
	{
		if (args.size() >= 3)
		{
			Map map = null;
			// If the first argument is neither a Map nor a hash model, map stays null and is
			// passed to flatten as null.
			if (args.get(0) instanceof Map)
			{
				map = (Map) args.get(0);				
			}
			else if (args.get(0) instanceof TemplateHashModelEx)
			{
				map = new MapForHashModel((TemplateHashModelEx) args.get(0));
			}
			if (!(args.get(2) instanceof ByteSequence))
			{
				throw new TemplateModelException("flatten method (3rd paramerter must be ByteSequence object)");
			}
			ByteSequence bs = (ByteSequence) args.get(2);
			Object pffds = args.get(1);
			int posStart = 0;
			if (!isNext)
			{
				// The start position here is relative to the ByteSequence, not to its base array.
				posStart = (args.size() > 3) ? Integer.parseInt(args.get(3).toString()) : 0;
			}
			else
			{
				posStart = bs.getPosition();
			}
			// 배열이면 flatten 반복.
			if (pffds instanceof TemplateSequenceModel)
			{
				TemplateSequenceModel tsm = (TemplateSequenceModel) pffds;				
				byte[] toSend = bs.getBaseBytes();
				int pos = posStart;
				int i = 0;
				for (i=0;i<tsm.size();i++)
				{
					String ffdMsgName = tsm.get(i).toString();
					FFMessage mdef = (FFMessage)ctx.defs.get(ffdMsgName);
					if (mdef == null) throw new TemplateModelException("flatten method (FFD:" + ffdMsgName + " not found)");
					// Adding bs.start() turns the relative position into an index in the base
					// array, and bs.start()+bs.size() is the window's end; for example, with start
					// 10, size 50 and pos 0, flatten writes within indexes 10..60 and a result of
					// 25 becomes pos 15.
					pos = mdef.flatten(map, toSend, pos + bs.start(), bs.start() + bs.size()) - bs.start();
					// A negative result leaves the sequence's stored position unchanged.
					if (pos >= 0) bs.setPosition(pos);
				}
				// Returns the relative position after the last message in the list.
				return new SimpleNumber(pos);
			}
			else
			{
				String ffdMsgName = args.get(1).toString();
				
				byte[] toSend = bs.getBaseBytes();
				
				FFMessage mdef = (FFMessage)ctx.defs.get(ffdMsgName);
				if (mdef == null) throw new TemplateModelException("flatten method (FFD:" + ffdMsgName + " not found)");
				int pos = posStart;
				int r = mdef.flatten(map, toSend, pos + bs.start(), bs.start() + bs.size()) - bs.start();
				if (r >= 0) bs.setPosition(r);
				return new SimpleNumber(r);
			}
		}
		else
		{
			throw new TemplateModelException("flatten method needs  3 or 4 paramerters(source map,ffd-message(or array),bytesequence[,start pos]) ");
		}
	}
}
