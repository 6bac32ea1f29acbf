/*
 * Minimal TemplateSequenceModel backed by an ArrayList of models. add and remove edit the list
 * from Java, while get and size serve reads, and get throws IndexOutOfBoundsException for a bad
 * index.
 */
package com.rentavo.m1vela.ftl.editable;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.ArrayList;

public class ListModel implements TemplateSequenceModel {
	ArrayList<TemplateModel>list = new ArrayList<TemplateModel>();
	
	@Override
	public TemplateModel get(int idx) {
		return list.get(idx);
	}

	@Override
	public int size() throws TemplateModelException {
		return list.size();
	}

	public TemplateModel remove(int index) {
		return list.remove(index);
	}

	public boolean add(TemplateModel e) {
		return list.add(e);
	}
}
