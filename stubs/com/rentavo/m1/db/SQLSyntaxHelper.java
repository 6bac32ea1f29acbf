// Stand-in for the M1 platform's com.rentavo.m1.db.SQLSyntaxHelper (not available): "easy SQL" with named variables :name (also :a.b[0].c paths) turned into JDBC ? and bound by name; variables after RETURNING ... INTO are output parameters.
package com.rentavo.m1.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.rentavo.m1.util.ObjectPath;

import freemarker.template.TemplateModel;
import freemarker.template.utility.DeepUnwrap;
import oracle.jdbc.OraclePreparedStatement;

public class SQLSyntaxHelper {
	/** a quoted text, a comment, a :variable or a word */
	static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|--[^\\n]*|/\\*(?s:.*?)\\*/|::"
			+ "|:([\\p{L}_][\\p{L}\\p{N}_]*(?:\\.[\\p{L}_][\\p{L}\\p{N}_]*|\\[\\d+\\])*)|[\\p{L}_][\\p{L}\\p{N}_]*");

	public static class SQLVariable {
		String name;
		String syntax;
		int position;
		boolean output;

		SQLVariable(String name, String syntax, int position, boolean output) {
			this.name = name;
			this.syntax = syntax;
			this.position = position;
			this.output = output;
		}

		@Override
		public String toString() {
			return name;
		}

		public String syntax() {
			return syntax;
		}

		/** 0=VARCHAR (the easy SQL names no types) */
		public int getType() {
			return 0;
		}
	}

	String jdbcSql;
	List<String> texts = new ArrayList<String>();
	List<SQLVariable> vars = new ArrayList<SQLVariable>();
	ArrayList<SQLVariable> outputs = new ArrayList<SQLVariable>();
	Set<Integer> bound = new HashSet<Integer>();
	ObjectPath.DefaultObjectPathGetter getter = new ObjectPath.DefaultObjectPathGetter();

	public SQLSyntaxHelper(String easySql) {
		StringBuffer sb = new StringBuffer();
		Matcher m = TOKEN.matcher(easySql);
		boolean returning = false, into = false;
		int end = 0;
		while (m.find()) {
			String t = m.group();
			if (m.group(1) != null) {
				texts.add(easySql.substring(end, m.start()));
				end = m.end();
				SQLVariable v = new SQLVariable(m.group(1), t, vars.size() + 1, into);
				vars.add(v);
				if (into) outputs.add(v);
				m.appendReplacement(sb, "?");
			} else if (t.equalsIgnoreCase("returning")) {
				returning = true;
			} else if (returning && t.equalsIgnoreCase("into")) {
				into = true;
			}
		}
		m.appendTail(sb);
		texts.add(easySql.substring(end));
		jdbcSql = sb.toString();
	}

	/** the character set and the connection are not needed to bind through JDBC */
	public SQLSyntaxHelper(String easySql, String charset) {
		this(easySql);
	}

	public SQLSyntaxHelper(String easySql, String charset, Connection con) {
		this(easySql);
	}

	public String getJdbcSql() {
		return jdbcSql;
	}

	public Iterator<SQLVariable> getParams() {
		return vars.iterator();
	}

	public ArrayList<SQLVariable> getOuputParams() {
		return outputs;
	}

	/** the easy SQL has no syntax for an OUT REF CURSOR */
	public boolean hasOutputCursor() {
		return false;
	}

	public ResultSet getOuputCursor(CallableStatement cs) throws SQLException {
		return cs.getResultSet();
	}

	public LinkedHashMap<String, Integer> getReturningParameterMap() {
		LinkedHashMap<String, Integer> m = new LinkedHashMap<String, Integer>();
		for (SQLVariable v : outputs) m.put(v.name, m.size() + 1);
		return m;
	}

	public Map<String, String> getDummyValueSet() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (SQLVariable v : vars) m.put(v.name, "");
		return m;
	}

	/** the SQL with each variable replaced by its value as an SQL literal (NULL when absent) */
	public String finalizeSyntax(Map values) {
		StringBuilder sb = new StringBuilder(texts.get(0));
		for (int i = 0; i < vars.size(); i++) {
			Object v = values == null ? null : value(values, vars.get(i).name);
			sb.append(v == null ? "NULL" : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
			sb.append(texts.get(i + 1));
		}
		return sb.toString();
	}

	/** the JDBC index of the first occurrence of name, -1 if absent */
	public int index(String name) {
		for (SQLVariable v : vars) if (v.name.equals(name)) return v.position;
		return -1;
	}

	public void refreshBoundedStat() {
		bound.clear();
	}

	public void setObjectPathGetter(ObjectPath.DefaultObjectPathGetter g) {
		getter = g;
	}

	public int setLongAll(PreparedStatement ps, String name, long v) throws SQLException {
		int n = 0;
		for (SQLVariable sv : vars) {
			if (!sv.output && sv.name.equals(name)) {
				ps.setLong(sv.position, v);
				bound.add(sv.position);
				n++;
			}
		}
		return n;
	}

	public int setValueAll(PreparedStatement ps, Map values) throws SQLException {
		return setValueAll(ps, values, true, true);
	}

	/**
	 * binds each input variable from values (a path a.b[0].c is followed); a missing one gets NULL if fillDefault
	 * and it isn't bound yet; a bound one is set again only if overWrite. Oracle RETURNING outputs are registered.
	 * Returns the number of parameters set.
	 */
	public int setValueAll(PreparedStatement ps, Map values, boolean fillDefault, boolean overWrite) throws SQLException {
		int n = 0;
		for (SQLVariable sv : vars) {
			if (sv.output) continue;
			boolean isBound = bound.contains(sv.position);
			Object v = value(values, sv.name);
			if (v != null && (!isBound || overWrite)) {
				ps.setObject(sv.position, v);
			} else if (v == null && fillDefault && !isBound) {
				ps.setNull(sv.position, Types.VARCHAR);
			} else {
				continue;
			}
			bound.add(sv.position);
			n++;
		}
		if (!outputs.isEmpty() && ps.isWrapperFor(OraclePreparedStatement.class)) {
			for (SQLVariable sv : outputs) ps.unwrap(OraclePreparedStatement.class).registerReturnParameter(sv.position, Types.VARCHAR);
		}
		return n;
	}

	Object value(Map values, String name) {
		try {
			Object v = values.containsKey(name) ? values.get(name) : ObjectPath.findObjectPath(values, name, getter);
			return v instanceof TemplateModel ? DeepUnwrap.unwrap((TemplateModel) v) : v;
		} catch (Exception e) {
			return null;
		}
	}
}
