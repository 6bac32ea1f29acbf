/*
 * Parses a query in the SQLSyntaxHelper syntax and returns a template hash. The hash holds the
 * JDBC SQL text under "jdbcSql" and two sequences, "params" and "syntax", built in one pass over
 * the helper's parameters.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.db.SQLSyntaxHelper;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.Iterator;
import java.util.List;

/**
 * transfer SQLSyntax to JDBC SQL with its params and syntaxes
 */
class MethodToJdbcSql implements TemplateMethodModelEx  {
    RuntimeContext ctx=null;
    
    MethodToJdbcSql(RuntimeContext ctx){
      this.ctx = ctx;
    }
    
	public Object exec(@SuppressWarnings("rawtypes") List args)
			throws TemplateModelException {
		if(args .size() < 1){
			throw new TemplateModelException("toJdbcSql method needs  1 paramerters(m1SQL) " );
		}
		String easySQLText = args.get(0).toString();
		SQLSyntaxHelper easysql = new SQLSyntaxHelper(easySQLText);
		
		SimpleSequence seqParams = new SimpleSequence();
		SimpleSequence seqSyntaxes = new SimpleSequence();
		// Each parameter adds exactly one entry to both sequences, so index i of "params" and
		// index i of "syntax" describe the same parameter. A query with no parameters yields two
		// empty sequences.
		Iterator<SQLSyntaxHelper.SQLVariable> itr = easysql.getParams();
		while(itr.hasNext()){
			SQLSyntaxHelper.SQLVariable v = itr.next();
			seqParams.add(new SimpleScalar(v.toString()));
			seqSyntaxes.add(new SimpleScalar(v.syntax()));
		}
		SimpleHash sh = new SimpleHash();		
		sh.put("jdbcSql", (Object) easysql.getJdbcSql()); 
		sh.put("params", (Object) seqParams); 
		sh.put("syntax", (Object) seqSyntaxes); 
		return sh;
	}
}
