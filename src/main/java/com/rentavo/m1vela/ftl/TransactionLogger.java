/*
 * Writes log lines tagged with a transaction key to the log4j logger "m1transaction", and keeps a
 * bounded in-memory trail of stack entries that can be dumped as one error record. Each line
 * starts with "[key] template", where the key comes from setTransactionKey and the template name
 * from the current FreeMarker Environment. tstack adds entries and drops the oldest past
 * maxStackSize, tstackPrint logs them without clearing, and clear empties the trail. Every public
 * method returns this, so calls can be chained.
 */
package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TransactionLogger {
	Logger logger =Logger.getLogger("m1transaction");
	/**
	 * Oldest entry first; each entry ends with its own newline.
	 */
	ArrayList<StringBuilder> stacks=new ArrayList<StringBuilder>();
	String tkey="UNDEFINED";
	int maxStackSize=200;
	
	public TransactionLogger setTransactionKey(String tkey) {
		this.tkey=tkey;
		return this;
	}
	/**
	 * Template-facing overload: a null first argument sets the key to "".
	 */
	public TransactionLogger setTransactionKey(List args) throws TemplateModelException {
		if ( args.size()<1 ) throw new TemplateModelException("TKEY_SET method needs  1 paramerters(key) ");
		return setTransactionKey( (args.get(0)==null ? "" : args.get(0).toString()));
	}	
	
	private String getLogHeaderWithKey() {
		return String.format("[%s] %s", tkey,getCurrentTemplateName());
	}
	
	private String getCurrentTemplateName() {
		Environment e = Environment.getCurrentEnvironment();
		// Outside template processing there is no Environment, so the name is "JAVA/M1"; a key K
		// in template a.ftl gives the header "[K] a.ftl".
		return (e==null? "JAVA/M1" :  e.getCurrentTemplate().getName() );
	}
	private StringBuilder createLogStringBuilder(String header) {
		StringBuilder sb = new StringBuilder();
		sb.append(header);
		return sb;
	}

	public TransactionLogger tlog(List args) {
		StringBuilder sb = createLogStringBuilder(getLogHeaderWithKey());
		for (Object o : args) {
			sb.append(' ');
			// Each line break inside a value is followed by a tab, so continuation lines appear
			// indented under the header.
			sb.append(o == null ? "null" : o.toString().replace("\n", "\n\t"));
		}
		logger.info(sb);
		return this;
	}
	public TransactionLogger tlog(String msg) {
		StringBuilder sb = createLogStringBuilder(getLogHeaderWithKey());
		sb.append(' ');
		sb.append(msg==null ? "null" : msg.replace("\n", "\n\t"));
		logger.info(sb);
		return this;
	}

	public TransactionLogger terr(List args) {
		StringBuilder sb = createLogStringBuilder(getLogHeaderWithKey());
		for (Object o : args) {
			// Arguments are tab-separated here, while tlog separates them with spaces.
			sb.append('\t');
			sb.append(o == null ? "null" : o.toString().replace("\n", "\n\t"));
		}
		logger.error(sb);
		return this;
	}
	public TransactionLogger terr(String msg) {
		StringBuilder sb = createLogStringBuilder(getLogHeaderWithKey());
		sb.append(' ');
		sb.append(msg==null ? "null" : msg.replace("\n", "\n\t"));
		logger.error(sb);
		return this;
	}	
	public TransactionLogger tstack(List args) {
		if ( args.size()<1 ) return this;
		String tag = args.get(0).toString();
		// Args ("step","a",null) in t.ftl with key K give "\t\t-- t.ftl:step [K] a,null" followed
		// by a newline.
		StringBuilder sb = createLogStringBuilder(String.format("\t\t-- %s:%s", getCurrentTemplateName() , tag));
		sb.append(" [" + tkey + "] ");
		for (int i=1 ; i < args.size() ; i ++) {
			Object o = args.get(i);
			sb.append((o == null) ? "null" : o.toString());
			if (i < (args.size()-1) ) sb.append(",");
		}
		sb.append("\n");
		stacks.add(sb);
		// With the limit of 200, adding entry 201 drops the oldest one.
		while(stacks.size() > maxStackSize) {
			stacks.remove(0);
		}
		return this;
	}
	public TransactionLogger tstackPrint() {
		StringBuilder sb = createLogStringBuilder(getLogHeaderWithKey());
		sb.append("\n\t\t-- STACKTRACE [" + tkey + "]--\n");
		Iterator<StringBuilder> itr = stacks.iterator();
		while (itr.hasNext()) {
			String txt = itr.next().toString();
			sb.append(txt);
		}
		// Logged at error level; the entries stay in place until clear() is called.
		logger.error(sb);
		return this;
	}
	
	public TransactionLogger clear() {
		stacks.clear();
		return this;
	}
	
}
