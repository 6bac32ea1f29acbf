/*
 * Adapts a FreeMarker TemplateHashModelEx to the java.util.Map interface for reading, and converts
 * FreeMarker template models back into plain Java values. get, entrySet, keySet, size and isEmpty
 * each ask the wrapped hash again on every call, so results follow the hash's current contents.
 * Values from get and entrySet pass through ftl2java, which wraps nested sequences and hashes in
 * further ListForSequenceModel and MapForHashModel objects, so a tree is converted one level at a
 * time as it is read. toString serialises the map through RuntimeMethods.obj2json.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ftl.optional.OptionalModel;

import freemarker.ext.beans.SimpleMethodModel;
import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleDate;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class MapForHashModel implements Map {

	/**
	 * Unwraps an OptionalModel first, then leaves Map and List values as they are, and turns
	 * SimpleMethodModel and StringModel into their toString text. Other values are matched in the
	 * order below, and anything that matches no branch, including null, is returned unchanged.
	 * Example: a TemplateNumberModel holding 3 comes back as the Number 3.
	 */
	public static Object ftl2java(Object v) throws TemplateModelException {
		if (v instanceof OptionalModel) {
			v = ((OptionalModel) v).getObject();
		}

		if ((v instanceof Map || v instanceof List) == false) {
			if ((v instanceof SimpleMethodModel || v instanceof StringModel) == false) {
				// ByteSequence is checked before the generic sequence/hash models
				if (v instanceof ByteSequence) {
					v = ((ByteSequence) v).getAsString();
				} else if (v instanceof TemplateSequenceModel) {
					v = new ListForSequenceModel((TemplateSequenceModel) v);
				} else if (v instanceof TemplateHashModelEx) {
					v = new MapForHashModel((TemplateHashModelEx) v);
				} else if (v instanceof TemplateBooleanModel) {
					v = new Boolean(((TemplateBooleanModel) v).getAsBoolean());
				} else if (v instanceof TemplateScalarModel) {
					v = ((TemplateScalarModel) v).getAsString();
				} else if (v instanceof TemplateNumberModel) {
					v = ((TemplateNumberModel) v).getAsNumber();
				} else if (v instanceof SimpleDate) {
					v = ((SimpleDate) v).toString();
				}
			} else {
				v = v.toString();
			}
		}

		return v;
	}

	/**
	 * The wrapped hash that every read method delegates to; reads use it without a null check.
	 */
	TemplateHashModelEx hash = null;

	public MapForHashModel(TemplateHashModelEx map) {
		hash = map;
	}

	@Override
	public void clear() {
	}

	@Override
	public boolean containsKey(Object key) {
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		return false;
	}

	@Override
	public Set entrySet() {
		// A LinkedHashSet keeps the entries in the order the hash's key iterator yields them.
		HashSet keys = new LinkedHashSet();

		try {
			TemplateCollectionModel cm = hash.keys();
			TemplateModelIterator itr = cm.iterator();
			while (itr.hasNext()) {
				TemplateModel km = itr.next();
				// Null key models are skipped, and each key is looked up by its string form, so
				// entry keys are Strings.
				if (km == null) {
					continue;
				}
				String k = km.toString();
				Object v = hash.get(k);
				v = ftl2java(v);

				keys.add(new AbstractMap.SimpleEntry(k, v));
			}
		} catch (TemplateModelException e) {
			// On a model exception the entries gathered so far are still returned; the error is
			// only printed.
			e.printStackTrace();
		}

		return keys;
	}

	@Override
	public Object get(Object key) {
		try {
			// Any key is looked up by its toString, and a lookup failure yields null, the same
			// result a missing key gives once ftl2java passes null through.
			Object v = hash.get(key.toString());
			return ftl2java(v);
		} catch (TemplateModelException e) {
			return null;
		}
	}

	@Override
	public boolean isEmpty() {
		try {
			return hash.isEmpty();
		} catch (TemplateModelException e) {
			e.printStackTrace();
			// If the hash cannot report, the map calls itself empty, just as size falls back to 0.
			return true;
		}
	}

	@Override
	public Set keySet() {
		HashSet keys = new LinkedHashSet();

		try {
			TemplateCollectionModel cm = hash.keys();
			TemplateModelIterator itr = cm.iterator();
			while (itr.hasNext()) {
				// Unlike entrySet, the keys are the raw TemplateModel objects from the iterator,
				// not Strings, and null keys are not skipped.
				keys.add(itr.next());
			}
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}

		return keys;
	}

	@Override
	public Object put(Object key, Object value) {
		return null;
	}

	@Override
	public void putAll(Map map) {
	}

	@Override
	public Object remove(Object key) {
		return null;
	}

	@Override
	public int size() {
		try {
			return hash.size();
		} catch (TemplateModelException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public Collection values() {
		return null;
	}

	@Override
	public String toString() {
		try {
			// An empty string is returned if JSON serialisation throws.
			return RuntimeMethods.obj2json(this);
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}
		return "";
	}

}
