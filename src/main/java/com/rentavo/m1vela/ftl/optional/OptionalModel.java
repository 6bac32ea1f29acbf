/*
 * Holds one value that templates can walk through with key and index lookups. Each lookup replaces
 * the held value with its result and returns the same object, so a chain such as x.a.b[0] narrows
 * a single model until nvl or getObject reads the final value. A model built without a value
 * starts unassigned, and its first key lookup reads the variable of that name from the current
 * FreeMarker environment. A lookup on null, or on a value of the wrong kind, sets the held value
 * to null, and every later step then stays null.
 */
package com.rentavo.m1vela.ftl.optional;

import freemarker.core.Environment;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

public class OptionalModel implements TemplateHashModelEx,
TemplateSequenceModel {
	Object obj = null;
	/**
	 * assigned is false only for the no-argument constructor, and only until the first
	 * get(String).
	 */
	boolean assigned = false;

	public OptionalModel(Object value) {
		this.assigned = true;
		this.setObject(value);
	}

	public OptionalModel() {
		this.assigned = false;
	}

	/**
	 * setObject returns this, so any caller holding the model sees the value as narrowed by every
	 * earlier lookup.
	 */
	public OptionalModel setObject(Object value) {
		this.obj = value;
		return this;
	}
	
	public Object getObject() {
		return obj;
	}

	public TemplateModel get(String key) throws TemplateModelException {

		if (!assigned) { // 처음 접근이면 현재 환경의 변수에서 찾는다
			assigned = true;
			Environment env = Environment.getCurrentEnvironment();
			try {
				TemplateModel variable = env.getVariable(key);
				return setObject(variable);
			} catch (TemplateModelException e) {
				// A failed environment lookup leaves the chain holding null instead of raising an
				// error.
				return setObject(null);
			}
		}

		if (obj == null)
			return setObject(null);

		if (obj instanceof TemplateHashModelEx) {
			TemplateHashModelEx hm = (TemplateHashModelEx) obj;
			TemplateModel value = hm.get(key);
			return setObject(value);
		}
		return setObject(null);
	}

	/**
	 * Index lookups never fall back to the environment, even on an unassigned model.
	 */
	public TemplateModel get(int index) throws TemplateModelException {
		if (obj == null)
			return setObject(null);

		if (obj instanceof TemplateSequenceModel) {
			TemplateSequenceModel sm = (TemplateSequenceModel) obj;
			TemplateModel value = sm.get(index);
			return setObject(value);
		}
		return setObject(null);
	}

	public Object nvl(Object defaultValue) {
		if (obj == null)
			return defaultValue;

		return obj;
	}

	public int size() throws TemplateModelException {
		return Integer.MAX_VALUE;
	}

	public TemplateCollectionModel keys() throws TemplateModelException {
		if (obj instanceof TemplateHashModelEx) {
			TemplateHashModelEx hm = (TemplateHashModelEx) obj;
			return hm.keys();
		}
		return null;
	}

	public TemplateCollectionModel values() throws TemplateModelException {
		if (obj instanceof TemplateHashModelEx) {
			TemplateHashModelEx hm = (TemplateHashModelEx) obj;
			return hm.values();
		}
		return null;
	}

	public boolean isEmpty() throws TemplateModelException {
		return false;
	}
}
