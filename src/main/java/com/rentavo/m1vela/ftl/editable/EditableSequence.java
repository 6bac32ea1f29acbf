/*
 * Mutable view of a FreeMarker sequence. Indexed reads come from get(int), while get(String)
 * exposes put (alias add), remove and merge. Each of these returns the wrapper, so calls can be
 * chained. Edits take effect only when the backing object is a SimpleSequence.
 */
package com.rentavo.m1vela.ftl.editable;

import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;

import freemarker.ext.beans.SimpleMethodModel;
import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;
import freemarker.template.utility.DeepUnwrap;

import java.util.ArrayList;
import java.util.List;

public class EditableSequence implements TemplateSequenceModel, TemplateHashModel {
	TemplateSequenceModel obj = null;
	RuntimeContext ctx = null;
	
	class MethodPut implements TemplateMethodModelEx {
		public Object exec(@SuppressWarnings("rawtypes") List args)	throws TemplateModelException 
		{
			// Appends the first argument, with an optional second boolean that acts as the ordered
			// flag for ftl2java. Editable views are first unwrapped to their backing models, so
			// views themselves are never stored.
			if (args.size() < 1)
				return EditableSequence.this;
			Object m = args.get(0);
			if (m instanceof EditableHash) {
				m = ((EditableHash) m).obj;
			} else if (m instanceof EditableSequence) {
				m = ((EditableSequence) m).obj;
			} else if (m instanceof ByteSequence) {
				//	no conversion
			} else if (m.getClass().getName().startsWith("freemarker.core.HashLiteral")
					|| m instanceof SimpleSequence) {
				boolean ordered = false;
				if (args.size() >= 2 && args.get(1) instanceof TemplateBooleanModel) {
					TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(1);
					ordered = tbm.getAsBoolean();
				}
				m = MethodEditable.ftl2java(ctx, m, ordered);
			}
			if (obj instanceof SimpleSequence) {
				((SimpleSequence) obj).add(m);
			}
			return EditableSequence.this;
		}
	}

	class MethodRemove implements TemplateMethodModelEx {
		public Object exec(@SuppressWarnings("rawtypes") List args)	throws TemplateModelException 
		{
			if (args.size() < 1)
				return obj;
			// remove takes an index, not a value. The argument text is parsed as an int, so "1" on
			// [a,b,c] leaves [a,c]; non-numeric text or an out-of-range index throws.
			if (obj instanceof SimpleSequence) {
				try {
					@SuppressWarnings("unchecked")
					ArrayList<Object> list = (ArrayList<Object>) DeepUnwrap.unwrap(obj);
					list.remove(Integer.parseInt(args.get(0).toString()));
					obj = (TemplateSequenceModel) new VelaObjectWrapper().wrap(list);
				} catch (TemplateModelException e) {
					e.printStackTrace();
				}
			}
			return EditableSequence.this;
		}
	}
	
	class MethodMerge implements TemplateMethodModelEx {
		public Object exec(@SuppressWarnings("rawtypes") List args)	throws TemplateModelException 
		{
			if (args.size() < 1)
				return EditableSequence.this;
			if (!(obj instanceof SimpleSequence)) {
				return EditableSequence.this;
			}
			if (!(args.get(0) instanceof TemplateSequenceModel)) {
				return EditableSequence.this;
			}
			TemplateSequenceModel src = (TemplateSequenceModel) args.get(0);
			// Appends the source elements in order, exactly as the source returns them, with no
			// conversion.
			for (int i = 0; i < src.size(); i++) {
				((SimpleSequence)obj).add(src.get(i));
			}
			return EditableSequence.this;
		}
	}
	
	MethodPut put = new MethodPut();
	MethodMerge merge = new MethodMerge();
	MethodRemove remove = new MethodRemove();

	/**
	 * Unlike EditableHash, the given sequence is used as it is, so a source that is not a
	 * SimpleSequence ignores edits.
	 */
	public EditableSequence(RuntimeContext ctx, TemplateSequenceModel o) {
		this.ctx = ctx;
		this.obj = o;
	}
	
	@Override
	public TemplateModel get(int index) throws TemplateModelException {
		// Wraps the same way as EditableHash.get. Nested hashes and sequences get new editable
		// views sharing ctx, and bean strings and methods become plain scalars.
		TemplateModel m = obj.get(index);
		if (m instanceof EditableHash) {
			return m;
		} else if (m instanceof EditableSequence) {
			return m;
		} else if (m instanceof ByteSequence) {
			return m;
		} else if ((m instanceof StringModel) || (m instanceof SimpleMethodModel)) {
			return new SimpleScalar(m.toString());
		}else if (m instanceof TemplateHashModelEx) {
			return new EditableHash(ctx, (TemplateHashModelEx) m);
		} else if (m instanceof TemplateSequenceModel) {
			return new EditableSequence(ctx, (TemplateSequenceModel) m);
		}
		return m;
	}

	@Override
	public int size() throws TemplateModelException {
		return obj.size();
	}

	@Override
	public TemplateModel get(String name) throws TemplateModelException {
		if (name.equals("put") || name.equals("add")) {
			return put;
		} else if (name.equals("remove")) {
			return remove;
		} else if (name.equals("merge")) {
			return merge;
		}
		// Any other name yields null, because the view offers no lookup by name into its elements.
		return null;
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		return false;
	}
}
