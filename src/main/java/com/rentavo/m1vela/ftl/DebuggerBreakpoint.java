/*
 * Base for template debuggers: a subclass supplies breakPoint and finish and shares helpers that
 * read FreeMarker's current Environment. The instruction stack is printed into the in-memory
 * baos/pw buffer and then parsed for line and column. lookup and member resolve paths such as
 * a.b[2].c against the environment or a hash. printValue dumps a value, plus each key of an
 * extended hash. bBreaked shows that a subclass is paused at a breakpoint.
 */
package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateSequenceModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class DebuggerBreakpoint {
	/**
	 * One buffer is reused for every stack dump, so each caller resets it before writing.
	 */
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	PrintWriter pw = new PrintWriter( baos);
	boolean bBreaked = false;
	public boolean breaked() {
		return bBreaked;
	}
	class Stack {
		String template = "";
		String main = "";
		int line = 0;
		String bp = "";
		String stack = "";
	}
	/**
	 * Each dot-separated segment is resolved against the result of the segment before it. Once a
	 * segment yields null or something other than a hash, every later segment also gives null.
	 */
	Object lookup( Object parent, String childPath) throws TemplateModelException {
		String[] paths = childPath.split( "\\.");
		Object cur = parent;
		for( int i=0 ; i<paths.length ; i++) {
			Object o = member( cur, paths[i]);
			cur = o;
		}
		return cur;
	}
	Object member( Object obj, String member) throws TemplateModelException {
		int iidx = member.indexOf( "[");
		int idx = -1;
		if( iidx >= 0) { //array
			// Every digit after the first '[' is kept. 'b[2]' gives member b and index 2, while
			// 'b[1][3]' gives index 13.
			String sidx = member.substring( iidx).replaceAll( "\\D", "");
			member = member.substring( 0, iidx).trim();
			idx = Integer.parseInt( sidx);
		}
		Object m = null;
		if( obj instanceof Environment) { // global or main template
			m = ((Environment)obj).getVariable( member);
		}
		else if( obj instanceof TemplateHashModel) {
			m = ((TemplateHashModel)obj).get( member);
		}
		// The index is used only when the value is a sequence; any other value is returned whole.
		if( m != null && m instanceof TemplateSequenceModel && idx >= 0) {
			m = ((TemplateSequenceModel)m).get( idx);
		}
		return m;
	}
	void printValue( String n, Object v) throws TemplateModelException {
		System.out.println( "VAR["+n+"]="+v.toString());
		if( v instanceof TemplateHashModelEx) {
			TemplateHashModelEx hash = (TemplateHashModelEx)v;
			TemplateCollectionModel cols = hash.keys();
			TemplateModelIterator itr = cols.iterator();
			while( itr.hasNext()) {
				TemplateModel tk = itr.next();
				TemplateModel tv = hash.get( tk.toString());
				System.out.println( "	"+n+"."+tk.toString()+"	="+tv.toString());
			}
		}
	}
	public abstract void breakPoint(String breakName) throws IOException;
	public void breakEnvironment( Environment env) throws IOException {
	}
	public String getStack( String breakName) {
		Environment env = Environment.getCurrentEnvironment();
		if( env == null) return "";
		baos.reset();
		env.outputInstructionStack( pw);
		String tok = new String( baos.toByteArray());
		tok = tok.replace( "Failed at", "running at ").trim();
		int iline = tok.indexOf( "at line");
		if( iline < 0) return "";
		int icomma = tok.indexOf( ",", iline);
		int line = Integer.parseInt( tok.substring( iline+7, icomma).trim());
		int icol = tok.indexOf("column");
		int iend = tok.indexOf("]", icol);
		int col = Integer.parseInt( tok.substring( icol+6, iend).trim());
		return env.getCurrentTemplate().getName()+" "+line+"c"+col+" by ["+breakName+"]";
	}
	/**
	 * Uses the same parsing as getStack, but returns null where getStack returns empty text. It
	 * also keeps the main template's name and the full stack text.
	 */
	public Stack getStackInfo( String breakName) {
		Environment env = Environment.getCurrentEnvironment();
		if( env == null) return null;
		baos.reset();
		env.outputInstructionStack( pw);
		String tok = new String( baos.toByteArray());
		tok = tok.replace( "Failed at", "running at ").trim();
		int iline = tok.indexOf( "at line");
		if( iline < 0) return null;
		int icomma = tok.indexOf( ",", iline);
		int line = Integer.parseInt( tok.substring( iline+7, icomma).trim());
		int icol = tok.indexOf("column");
		int iend = tok.indexOf("]", icol);
		int col = Integer.parseInt( tok.substring( icol+6, iend).trim());
		Stack o = new Stack();
		o.template = env.getCurrentTemplate().getName();
		o.main = env.getMainTemplate().getName();
		o.line = line	;
		o.bp = breakName;
		o.stack = tok;		
		return o;
	}
	protected abstract void finish();
	@Override
	protected void finalize() throws Throwable {
		pw.close();
		super.finalize();
	}
}
