/*
 * Root data model for templates: a HashMap filled by init with the MessageTemplate compile method,
 * the _opt and _nvl helpers and five transaction-log methods, all forwarding to this model's
 * single TransactionLogger. Instances come only from create, which runs init; clear empties the
 * map, resets the transaction key to UNDEFINED and reruns init, so the built-in entries survive a
 * clear.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.csv.MessageTemplate;
import com.rentavo.m1vela.ftl.optional.MethodNVL;
import com.rentavo.m1vela.ftl.optional.MethodOptional;
import com.rentavo.m1vela.ftl.optional.OptionalModel;

import freemarker.core.Environment;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.List;

public class RootModel extends HashMap<String, Object> {
	private RootModel() {
		
	}
	/**
	 * Static, so every model shares the same _nvl and _opt instances.
	 */
	static Object nvl = new MethodNVL();
	static Object opt = new MethodOptional();
	TransactionLogger tlog = new TransactionLogger();
	/**
	 * One class serves all five names; the name given at construction picks the TransactionLogger
	 * call, and an unknown name returns null.
	 */
	class MethodTLog implements TemplateMethodModelEx {
		String mthdName = "clear";
		MethodTLog( String mname) {
			mthdName = mname;
		}
		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
			if (mthdName.equals("TLOG")) {
				return tlog.tlog(args);
			} else if (mthdName.equals("TERR")) {
				return tlog.terr( args);
			} else if (mthdName.equals("TSTACK")) {
				return tlog.tstack( args);
			} else if (mthdName.equals("TSTACK_PRINT")) {
				return tlog.tstackPrint();
			} else if (mthdName.equals("TKEY_SET")) {
				return tlog.setTransactionKey( args );
			}
			return null;
		}
	}
	
	static public RootModel create() {
		RootModel rm = new RootModel();
		rm.init();
		return rm;
	}
	public void setTransactionKey( String tkey ) {
		tlog.setTransactionKey(tkey);
	}
	public TransactionLogger getTLogger() {
		return tlog;
	}
	public void tstackPrint() {
		tlog.tstackPrint();
	}
	private void init(){
		try {
			// Looks up MessageTemplate's static methods through the default BeansWrapper; if that
			// fails the trace is printed and _msg_tmpl stays unset.
			TemplateHashModel mt = (TemplateHashModel)BeansWrapper.getDefaultInstance().getStaticModels().get(MessageTemplate.class.getName());
			put("_msg_tmpl",mt.get("compile"));
		} catch (TemplateModelException e1) {
			e1.printStackTrace();
		}
		put("_opt", opt);
		put("_nvl", nvl);
		put( "TLOG", new MethodTLog("TLOG"));
		put( "TERR", new MethodTLog("TERR"));
		put( "TSTACK", new MethodTLog("TSTACK"));
		put( "TSTACK_PRINT", new MethodTLog("TSTACK_PRINT"));
		put( "TKEY_SET", new MethodTLog("TKEY_SET"));
	}
	/**
	 * A key not stored here that starts with "$" is read as a variable of the current template
	 * Environment without the "$", so "$user" reads user; the value, or null when the lookup
	 * throws, is wrapped in an OptionalModel.
	 */
	public Object get(Object key) {
		Object r = super.get(key);
		if (r == null) {
			String k = (String) key;
			if (k.startsWith("$")) {
				k = k.substring(1);
				TemplateModel v = null;
				Environment env = Environment.getCurrentEnvironment();
				try {
					v = env.getVariable(k);
				} catch (TemplateModelException e) {
				}
				return new OptionalModel(v);
			} 
		}
		return r;
	}
	public void clear() {
		super.clear();
		tlog.setTransactionKey("UNDEFINED");
		init();
	}
}
