/*
 * Map that exposes an object's public methods to templates: each constructor puts one TMethod per
 * public method under its name, and a template call converts the arguments to the parameter types
 * before invoking by reflection. The target is either this TObject, so subclasses expose their own
 * methods, or a given non-null delegatee. Each get first fires the context's breakpoint hook when
 * one is set and not already broken.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;

public class TObject extends LinkedHashMap<String,Object> {
	class TMethod implements TemplateMethodModelEx {
		Method m = null;
		Object o = null;
		TMethod( Object o, Method method ) {
			try {
				this.o = o;
				m = method;
			} catch (Exception e) {
				m = null;
			}
		}
		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args) throws
				TemplateModelException {
			Object [] params = args.toArray();
			@SuppressWarnings("rawtypes")
			Class[] pts= m.getParameterTypes();
			// Only String, int/Integer, long/Long and boolean/Boolean parameters are converted
			// from the argument's toString; others receive the template model as is, and a boolean
			// prefers a TemplateBooleanModel's own value.
			for( int i = 0, _e = pts.length; i < _e; i++) {
				if (pts[i] == String.class) {
					params[ i ] = params[ i ].toString();
				} else if (pts[ i ] == Integer.class || pts[ i ] == int.class) {
					params[ i ] = Integer.parseInt(params[ i ].toString());
				} else if (pts[ i ] == Long.class || pts[ i ] == long.class) {
					params[ i ] = Long.parseLong(params[ i ].toString());
				} else if (pts[ i ] == Boolean.class || pts[ i ] == boolean.class) {
					params[ i ] = params[ i ] instanceof TemplateBooleanModel ? ((TemplateBooleanModel) params[ i ]).getAsBoolean()
							: Boolean.parseBoolean(params[ i ].toString());
				}
			}
			try {
				Object rtn = m.invoke(o, params);
				return rtn;
			} catch (Exception e) {
				throw new TemplateModelException(m.getName(), e);
			}
		}
	}
	RuntimeContext ctx = null;
	Object delegatee = null;
	public TObject(RuntimeContext ctx) {
		this.ctx = ctx;
		// getMethods lists public methods only, inherited ones included, and overloads share one
		// name, so the last overload met replaces earlier ones in the map.
		for( Method m : getClass().getMethods()) {
			if( (m.getModifiers() & Modifier.PUBLIC) > 0 )
				put( m.getName(), new TMethod(this, m));
		}
	}
	public TObject(RuntimeContext ctx, Object delegatee) {
		this.ctx = ctx;
		this.delegatee = delegatee;
		if (this.delegatee != null)
			for( Method m : this.delegatee.getClass().getMethods()) {
				if( (m.getModifiers() & Modifier.PUBLIC) > 0 )
					put( m.getName(), new TMethod(this.delegatee, m));
			}
		else
			for( Method m : getClass().getMethods()) {
				if( (m.getModifiers() & Modifier.PUBLIC) > 0 )
					put( m.getName(), new TMethod(this, m));
			}
	}
	public RuntimeContext getContext() {
		return ctx;
	}
	public void error( Object o, Exception e ) {
		System.out.println(o);
		e.printStackTrace();
	}
	public void printDebugSection( String title ) {
		System.out.println("\n--------------------------------");
		System.out.println("- "+ title);
		System.out.println("--------------------------------");
	}
	public boolean renameTo( String fromfile, String tofile ) {
		File file = new File( fromfile );
		if (file == null ) return false;
		return file.renameTo( new File( tofile));
	}
	public static void main( String [] args ) {
		new TObject(null);
	}
	@Override
	public Object get( Object key ) {
		// The breakpoint label is the runtime class's simple name plus the key, such as
		// TObject.renameTo; an IOException from the hook is printed and the lookup still proceeds.
		if (ctx !=null && ctx.bp !=null && ctx.bp.breaked()==false) {
			try {
				ctx.bp.breakPoint( getClass().getSimpleName()+"."+key.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return super.get(key);
	}
}
