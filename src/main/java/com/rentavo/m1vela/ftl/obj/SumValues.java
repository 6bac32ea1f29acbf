/*
 * Presents an array of long totals to templates both as a sequence of numbers and as a string
 * label. The label is the key of the map entry when built from an entry, otherwise the key passed
 * in.
 */
package com.rentavo.m1vela.ftl.obj;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.Map;

class SumValues implements TemplateSequenceModel, TemplateScalarModel {
	Map.Entry<String, long[]> e = null;
	long[] bs = null;
	String key = null;

	SumValues(Map.Entry<String, long[]> e) {
		this.e = e;
		// The array is fetched once, so if the entry's value is later replaced by another array,
		// this object does not see it.
		this.bs = e.getValue();
	}

	SumValues(String key, long[] v) {
		this.key = key;
		this.bs = v;
	}

	public TemplateModel get(int index) throws TemplateModelException {
		// An index outside the array throws ArrayIndexOutOfBoundsException instead of a template
		// error.
		return new SimpleNumber(this.bs[index]);
	}

	public int size() throws TemplateModelException {
		return this.bs.length;
	}

	public String getAsString() throws TemplateModelException {
		return this.e != null ? this.e.getKey() : this.key;
	}
}
