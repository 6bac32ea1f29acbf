package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

// m1.new("queue") : IPC 큐 쓰기 객체. open(qname), write(bs[,start,length]), touch(), close()
@SuppressWarnings("rawtypes")
public class TObjIPCWriter extends TObject implements RuntimeContext.RuntimeObject {

	IPCWriter wr = null;

	public TObjIPCWriter(RuntimeContext ctx) {
		super(ctx);
		put("open", new MthdOpen());
		put("write", new MthdWrite());
		put("touch", new MthdTouch());
		put("close", new MthdClose());
		ctx.registerObject(this);
	}

	// 스택을 비울 때 닫는다
	public void clear() {
		if (wr != null)
			wr.close();
		wr = null;
	}

	class MthdOpen implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1)
				throw new TemplateModelException("open method needs  1 paramerter(qname) ");
			clear();
			IPCWriter w = new IPCWriter(args.get(0).toString());
			int r = w.open(w.getTimeout());
			if (r >= 0)
				wr = w;
			return new SimpleNumber(r);
		}
	}

	class MthdWrite implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 1 || !(args.get(0) instanceof ByteSequence))
				throw new TemplateModelException("write method needs  1~3 paramerters(bytesequence[,start,length]) ");
			if (wr == null)
				return new SimpleNumber(-51);
			ByteSequence bs = (ByteSequence) args.get(0);
			int start = args.size() > 1 ? Integer.parseInt(args.get(1).toString()) : 0;
			int len = args.size() > 2 ? Integer.parseInt(args.get(2).toString()) : bs.size() - start;
			return new SimpleNumber(wr.write(bs.getBaseBytes(), bs.start() + start, len, wr.getTimeout()));
		}
	}

	class MthdTouch implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (wr == null)
				return new SimpleNumber(-51);
			wr.touch();
			return new SimpleNumber(0);
		}
	}

	class MthdClose implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (wr == null)
				return new SimpleNumber(-51);
			int r = wr.close();
			wr = null;
			return new SimpleNumber(r);
		}
	}
}
