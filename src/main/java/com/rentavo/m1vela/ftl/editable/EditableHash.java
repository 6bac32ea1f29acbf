/*
 * Gives templates a mutable view of a FreeMarker hash, with put, remove and merge exposed as
 * members. Each of these returns the same wrapper, so calls can be chained. Reads go through get,
 * which wraps nested hashes and sequences in fresh EditableHash or EditableSequence views over the
 * same ctx, so edits made through them reach the nested objects. Writes take effect only when the
 * backing object is a SimpleHash.
 */
package com.rentavo.m1vela.ftl.editable;

import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.ext.beans.SimpleMethodModel;
import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.List;

public class EditableHash implements TemplateHashModelEx
{
	/**
	 * This is the backing model; the constructor copies a hash literal into a SimpleHash so that
	 * it can be edited.
	 */
	TemplateHashModelEx obj = null;
	RuntimeContext ctx = null;
	
	class MethodPut implements TemplateMethodModelEx {
		public Object exec(@SuppressWarnings("rawtypes") List args)	throws TemplateModelException 
		{
			// The arguments are key, value and an optional boolean "ordered"; with fewer than two,
			// the call changes nothing.
			if (args.size() < 2)
				return EditableHash.this;
			Object m = args.get(1);
			// Editable wrappers are unwrapped, so the stored value is their backing model and not
			// a view. Hash literals and SimpleSequences are rebuilt by ftl2java, which receives
			// the ordered flag.
			if (m instanceof EditableHash) {
				m = ((EditableHash) m).obj;
			} else if (m instanceof EditableSequence) {
				m = ((EditableSequence) m).obj;
			} else if (m instanceof ByteSequence) {
				//	no conversion
			} else if (m.getClass().getName().startsWith("freemarker.core.HashLiteral")
					|| m instanceof SimpleSequence) {
				boolean ordered = false;
				if (args.size() >= 3 && args.get(2) instanceof TemplateBooleanModel) {
					TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(2);
					ordered = tbm.getAsBoolean();
				}
				m = MethodEditable.ftl2java(ctx, m, ordered);
			}
			if (obj instanceof SimpleHash) {
				Object key = args.get(0);
				// A scalar key uses its string value; any other key uses toString().
				if (key instanceof TemplateScalarModel) {
					TemplateScalarModel tkey = (TemplateScalarModel) key;
					((SimpleHash)obj).put(tkey.getAsString(), m);
				} else {
					((SimpleHash) obj).put(key.toString(), m);
				}
			} else {
				System.out.println("#####(" + obj.getClass().getName() + ") editable.hash.put ####unknown");
			}
			return EditableHash.this;
		}
	}

	class MethodRemove implements TemplateMethodModelEx {
		public Object exec(@SuppressWarnings("rawtypes") List args)	throws TemplateModelException 
		{
			if (args.size() < 1)
				return EditableHash.this;
			if (obj instanceof SimpleHash) {
				((SimpleHash) obj).remove(args.get(0).toString());
			}
			return EditableHash.this;
		}
	}

	class MethodMerge implements TemplateMethodModelEx {
		public Object exec(@SuppressWarnings("rawtypes") List args)	throws TemplateModelException 
		{
			if (args.size() < 1)
				return EditableHash.this;
			if (!(obj instanceof SimpleHash)) {
				return EditableHash.this;
			}
			if (!(args.get(0) instanceof TemplateHashModelEx)) {
				return EditableHash.this;
			}
			// A second argument overwrites only when its text is "true", and with no second
			// argument existing keys are replaced. For example, target {a:1} merged with source
			// {a:2,b:3} using false gives {a:1,b:3}.
			boolean overwrite = true;
			if (args.size() >= 2) {
				overwrite = args.get(1).toString().equals("true");
			}
			SimpleHash h = (SimpleHash) obj;
			TemplateHashModelEx src = (TemplateHashModelEx) args.get(0);
			try {
				TemplateCollectionModel cm = src.keys();
				TemplateModelIterator itr = cm.iterator();
				while (itr.hasNext()) {
					String k = itr.next().toString();
					if (!overwrite && h.containsKey(k)) {
						continue;
					}
					// Values are copied exactly as the source returns them, with no conversion.
					h.put(k, src.get(k));
				}
			} catch (TemplateModelException e) {
				e.printStackTrace();
			}
			return EditableHash.this;
		}
	}
	
	MethodPut put = new MethodPut();
	MethodRemove remove = new MethodRemove();
	MethodMerge merge = new MethodMerge();
	
	public EditableHash(RuntimeContext ctx, TemplateHashModelEx o) {
		this.ctx = ctx;
		// A literal hash is copied key by key; if copying fails, the error is printed and the
		// partly filled hash is kept.
		if (o.getClass().getName().startsWith("freemarker.core.HashLiteral")) {
			SimpleHash h = new SimpleHash();
			try {
				TemplateModelIterator itr = o.keys().iterator();
				while (itr.hasNext()) {
					String k = itr.next().toString();
					h.put(k, o.get(k));
				}
			} catch (TemplateModelException e) {
				e.printStackTrace();
			}
			obj = h;
		} else {
			obj = o;
		}
	}
	
	@Override
	public TemplateModel get(String name) throws TemplateModelException {
		// These three names are checked before the backing hash, so a stored key named put, remove
		// or merge cannot be read through get.
		if (name.equals("put")) {
			return put;
		} else if (name.equals("remove")) {
			return remove;
		} else if (name.equals("merge")) {
			return merge;
		}
		TemplateModel m = obj.get(name);
		if (m instanceof EditableHash) {
			return m;
		} else if (m instanceof EditableSequence) {
			return m;
		} else if (m instanceof ByteSequence) {
			return m;
		} else if ((m instanceof StringModel) || (m instanceof SimpleMethodModel)) {
			return new SimpleScalar(m.toString());
		} else if (m instanceof TemplateHashModelEx) {
			return new EditableHash(ctx, (TemplateHashModelEx) m);
		} else if (m instanceof TemplateSequenceModel) {
			return new EditableSequence(ctx, (TemplateSequenceModel) m);
		}
		return m;
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		return obj.isEmpty();
	}

	@Override
	public TemplateCollectionModel keys() throws TemplateModelException {
		return obj.keys();
	}

	@Override
	public int size() throws TemplateModelException {
		return obj.size();
	}

	@Override
	public TemplateCollectionModel values() throws TemplateModelException {
		return obj.values();
	}
}
