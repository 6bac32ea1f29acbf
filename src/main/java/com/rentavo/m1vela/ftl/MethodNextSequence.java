package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

// 시퀀스 생성: nextSequence([name [, max]]) JVM 전체에서 이름별로 1 씩 증가, max 다음은 1
class MethodNextSequence implements TemplateMethodModelEx {
	static final ConcurrentHashMap<String, AtomicLong> sequences = new ConcurrentHashMap<String, AtomicLong>();
	RuntimeContext ctx = null;

	MethodNextSequence(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public Object exec(List args) throws TemplateModelException {
		String name = args.size() > 0 ? args.get(0).toString() : "";
		final long max = args.size() > 1 ? Long.parseLong(args.get(1).toString()) : Long.MAX_VALUE;
		AtomicLong seq = sequences.computeIfAbsent(name, k -> new AtomicLong());
		return seq.updateAndGet(v -> v >= max ? 1 : v + 1);
	}
}
