/*
 * Decodes bytes into a template string, from either a ByteSequence or a wrapped byte[]. The call
 * takes the bytes alone, the bytes and a charset, or the bytes, a start, a length and a charset.
 * The instance's flag decides whether the start is measured from the sequence's own start or from
 * the beginning of its base array.
 */
package com.rentavo.m1vela.ftl;

import freemarker.ext.beans.ArrayModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.nio.charset.Charset;
import java.util.List;

class MethodGetString implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	/**
	 * When true, the start argument is added to the sequence's start offset; when false, it
	 * indexes the base array directly.
	 */
	boolean useByteSequenceStartIndex;
	
	MethodGetString(RuntimeContext ctx)
	{
		this.ctx =ctx;
	}	
	
	MethodGetString(RuntimeContext ctx, boolean useByteSequenceStartIndex)
	{
		this.ctx =ctx;
		this.useByteSequenceStartIndex = useByteSequenceStartIndex;
	}
	
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException
	{
		// 첫 번째 아규먼트에 바이트시퀀스가 존재하는지 확인하고 추출한다.
		if (args.size() >= 1 && ((args.get(0) instanceof ByteSequence) || (args.get(0) instanceof ArrayModel)))
		{
			ByteSequence seq = null;
			if (args.get(0) instanceof ByteSequence) {
				seq = (ByteSequence)args.get(0);
			} else if (args.get(0) instanceof ArrayModel) {
				ArrayModel arm = (ArrayModel)args.get(0);
				Object wrappedObject = arm.getWrappedObject();
				if (wrappedObject instanceof byte[]) {
					byte[] bytesObject = (byte[])wrappedObject;
					seq = new ByteSequence(bytesObject, 0, bytesObject.length);
				}
			}
			if (seq == null) throw new TemplateModelException("First parameter type must be ByteSequence or byte[]. ");
			int s = 0;
			// The defaults read seq.size() bytes from offset 0 or from seq.start(), depending on
			// the flag.
			int z = seq.size();
			String encoding = Charset.defaultCharset().name();
			if (args.size() >= 2 && args.get(1) instanceof TemplateScalarModel)
				encoding = args.get(1).toString();
			// In the four-argument form, the fourth argument replaces any charset taken from the
			// second, and the second and third become the start and the length.
			if (args.size() >= 4 && args.get(3) instanceof TemplateScalarModel)
			{
				encoding = args.get(3).toString();
				s = Integer.parseInt(args.get(1).toString());
				z = Integer.parseInt(args.get(2).toString());
			}
			try
			{
				// 설정에 따라 바이트시퀀스의 시작 위치를 기준으로 오프셋을 계산한다.
				int offset = useByteSequenceStartIndex ? s+seq.start() : s;
				String str = new String(seq.getBaseBytes(), offset, z, encoding);
				return new SimpleScalar(str);
			}
			catch (Exception e)
			{
				// Out-of-range offsets and unknown charsets surface as template exceptions.
				throw new TemplateModelException(e);
			}
		}
		else
		{
			throw new TemplateModelException("getString method needs  1+ paramerters( bytes, [start,length], encoding  ) ");
		}
	}
}
