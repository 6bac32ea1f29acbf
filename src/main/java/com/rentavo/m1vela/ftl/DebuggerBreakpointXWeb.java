/*
 * Web debugger variant that never pauses: each breakpoint adds a snapshot of the stack and of the
 * watched variables to the shared record. Only main templates that already have an entry in that
 * hash are recorded. Breakpoints named '#off' and '#on' switch recording off and back on.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ftl.editable.ListModel;
import com.rentavo.m1vela.ftl.obj.GlobalHash;

import freemarker.core.Environment;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.IOException;

import org.json.simple.JSONValue;

/*
 * Records breakpoint stacks and watched variables into the global "xweb-debugger" hash,
 * keyed by main template name: { watches:[...], stacks:[{time, template, bp, line, stack, watched}] }
 */
public class DebuggerBreakpointXWeb extends DebuggerBreakpoint {
	boolean off = false;
	public void breakPoint( String breakName) throws IOException {
		if(off) {
			// While recording is off, only a breakpoint named '#on' is processed. It is recorded
			// itself before recording is switched back on.
			if( breakName.equals( "#on") == false) return;
		}
		GlobalHash ghash = GlobalHash.getInstance();
		Stack s = getStackInfo( breakName);
		if( s == null) return;
		try {
			bBreaked = true;
			SimpleHash hash = (SimpleHash)ghash.getConcurrentHashAlways( "xweb-debugger");
			Object v = hash.get( s.main);
			// With no entry for this main template, nothing is recorded.
			if( v==null) return;
			SimpleHash sh = (SimpleHash)v;
			Object wo = sh.get("watches");
			if( wo == null) {
				wo = new ListModel();
				sh.put( "watches",wo);
			}
			TemplateSequenceModel watches = (TemplateSequenceModel)wo;
			Object o = sh.get( "stacks");
			if( o == null || (o instanceof ListModel)==false) {
				o = new ListModel();
				sh.put( "stacks", o);
			}
			ListModel ss = (ListModel)o;
			SimpleHash stack = new SimpleHash();
			SimpleHash watched = new SimpleHash();
			stack.put( "time", System.currentTimeMillis());
			stack.put( "template", s.template);
			stack.put( "bp", s.bp);
			stack.put( "line", s.line);
			stack.put( "stack", s.stack);
			stack.put( "watched", watched);
			Environment env = Environment.getCurrentEnvironment();
			// Each watch entry is a variable name, read from the current environment at the time
			// of the snapshot.
			for( int i=0 ; env != null && i<watches.size() ; i++) {
				TemplateModel var = watches.get(i);
				Object val = env.getVariable( var.toString());
				// Hash values are wrapped as maps before JSON encoding, and every other value is
				// encoded as it is.
				if( val instanceof TemplateHashModelEx) watched.put( var.toString(), 
						JSONValue.toJSONString( new MapForHashModel( (TemplateHashModelEx)val)));
				else watched.put( var.toString(), JSONValue.toJSONString( val));
			}
			ss.add( stack);
			while( ss.size() > 1000) ss.remove( 0);
			// A '#off' breakpoint is still recorded and stops only the recordings after it.
			if( off && breakName.equals( "#on")) off = false;
			else if( off== false && breakName.equals( "#off")) off = true;
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}finally{
			bBreaked = false;
		}
	}
	protected void finish() {
		
	}
}
