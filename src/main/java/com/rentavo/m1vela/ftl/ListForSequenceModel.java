package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.AbstractList;

// MapForHashModel 의 List 짝: FTL sequence 를 읽기 전용 java.util.List 로 보여준다.
public class ListForSequenceModel extends AbstractList<Object> {

	TemplateSequenceModel seq = null;

	public ListForSequenceModel(TemplateSequenceModel seq) {
		this.seq = seq;
	}

	@Override
	public Object get(int index) {
		try {
			return MapForHashModel.ftl2java(seq.get(index));
		} catch (TemplateModelException e) {
			return null;
		}
	}

	@Override
	public int size() {
		try {
			return seq.size();
		} catch (TemplateModelException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public String toString() {
		try {
			return RuntimeMethods.obj2json(this);
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}
		return "";
	}

}
