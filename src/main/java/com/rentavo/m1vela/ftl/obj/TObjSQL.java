/*
 * Exposes JDBC access to FreeMarker templates as one hash object whose entries are method models
 * for queries, updates, batches, transactions and writing LOB columns to files. Every method
 * shares one lazily opened connection held in conn. Each method turns its SQL text into a
 * SQLSyntaxHelper, prepares a statement on that connection, and binds parameters from any Map or
 * TemplateHashModelEx arguments. The methods then either copy rows into plain lists and maps, or
 * hand the open statement and result set to a SQLRowCollection. Failures are recorded in
 * lastError, which templates read through errorExists, lastError and lasterror.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.util.ObjectPath;
import com.rentavo.m1vela.csv.SQLRowCollection;
import com.rentavo.m1vela.ftl.MapForHashModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.core.Environment;
import freemarker.template.SimpleHash;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;

/**
 * SQL操作支援物件
 *
 */
public class TObjSQL extends TObject implements RuntimeContext.RuntimeObject {
	/**
	 * Column labels of the latest query() call. Exposed to templates as "meta". query() refills it
	 * in place; update, updateReturning, execute and executep only empty it.
	 */
	ArrayList rsMeta = new ArrayList();
	/**
	 * Rows of the latest query() call, each a list of column values in column order. Exposed to
	 * templates as "rows" and cleared by the same methods as rsMeta.
	 */
	ArrayList rsRows = new ArrayList();

	/**
	 * Data source name passed to SMSConnectionFactory. It also picks the per-source key for the
	 * callable-statement switch. It only matters before the connection is opened, because useConn
	 * reads it only while conn is null.
	 */
	String nmDataSouce = "";
	/**
	 * Shared connection, opened on first use by useConn. It is set back to null by close(),
	 * imageDown, lob2file and clear(), so the next call opens a new one.
	 */
	Connection conn = null;

	/**
	 * An empty string means no error. errorExists depends on this, so every entry point resets it
	 * through clearLastExecutionContext before it works.
	 */
	private String lastError = "";

	private String lastJdbcSql = "";

	/**
	 * When true, statements are built with prepareStatement instead of prepareCall. It is
	 * refreshed only when a new connection is opened.
	 */
	private Boolean notSupportCallableStatement = false;

	/**
	 * Registers every template-visible member under its template name, then registers itself with
	 * the runtime context. The final registerObject comes after all put calls, so the context
	 * receives a fully built object.
	 */
	public TObjSQL(RuntimeContext ctx) {
		super(ctx);
		final RuntimeContext myCtx = ctx;
		put("meta", rsMeta);
		put("rows", rsRows);

		put("query", new MthdQuery());
		put("query2array", new MthdQuery2Array());
		put("query2arrayp", new MthdQuery2ArrayP());

		put("query2list", new MthdQuery2List());
		put("query2listp", new MthdQuery2ListP());
		put("close", new MthdClose());

		put("update", new MthdUpdate());
		put("updateReturning", new MthdUpdateReturning());
		put("lasterror", new MthdError());

		// Derived from lastError, so it turns true after any recorded SQLException and turns false
		// again on the next call that clears the context.
		put("errorExists", new TemplateBooleanModel() {
			public boolean getAsBoolean() throws TemplateModelException {
				return lastError.equals("") ? false : true;
			}
		});
		put("lastError", new TemplateScalarModel() {
			public String getAsString() throws TemplateModelException {
				return lastError;
			}
		});
		
		put("lastJdbcSql", new TemplateScalarModel() {
			public String getAsString() throws TemplateModelException {
				return lastJdbcSql;
			}
		});

		put("execute", new MthdExecute());
		put("executep", new MthdExecuteP());
		put("commit", new MthdCommit());
		put("rollback", new MthdRollback());
		put("dummyValues", new MthdDummyValues());
		put("finalizeSyntax", new MthdFinalizeSyntax());

		put("imageDown", new MthdImageDown());
		put("lob2file", new MthdLob2File());
		put("toJdbcSql",new MthdToJdbcSql());
		// batch

		TemplateMethodModelEx newBatch = new TemplateMethodModelEx() {

			// Requires at least the SQL argument. The prepared statement stays open inside the
			// returned SQLBatch, which is registered with the runtime context rather than closed
			// here.
			public Object exec(@SuppressWarnings("rawtypes") List args)
					throws TemplateModelException {
				clearLastExecutionContext();
				if (args.size() < 1) {
					throw new TemplateModelException(
							"method newBatch need sql parameter");
				}
				// Must run before prepareCallOrStatement, which uses conn directly. useConn also
				// clears lastJdbcSql, so the SQL recorded next belongs to this batch.
				useConn();

				String sql = args.get(0).toString();
				final SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(sql);

				PreparedStatement pstmt;
				try {
					pstmt = prepareCallOrStatement(
							sqlhlpr);
				} catch (SQLException e) {
					setLastError(e);
					e.printStackTrace();
					throw new TemplateModelException(e);
				}
				SQLBatch b = new SQLBatch(pstmt, sqlhlpr);
				myCtx.registerObject(b);
				return b;
			}
		};
		put("newBatch", newBatch);
		ctx.registerObject(this);
	}

	/**
	 * 清除上次执行的上下文。
	 */
	public void clearLastExecutionContext() {
		// Called at the start of nearly every entry point, and again inside useConn. The error
		// state therefore always describes only the most recent call.
		lastError = "";
		lastJdbcSql = "";
	}

	/**
	 * 记录上次错误
	 * 
	 * @param e
	 */
	public void setLastError(SQLException e) {
		// Keeps the exception's toString text for templates and also logs it through the context
		// with the "ERR:SQL" prefix.
		lastError = e.toString();
		getContext().error("ERR:SQL "+ lastError, e);
	}
	
	/**
	 * 记录上次执行SQL
	 * @param sqlh
	 */
	public void setLastJdbcSql(SQLSyntaxHelper sqlh) {
		// Records the translated JDBC SQL, not the original easy-SQL text. Templates read it as
		// lastJdbcSql.
		lastJdbcSql = sqlh.getJdbcSql();
	}
	

	// //////////////////////////////////////////////////////////////////
	// methods of operation sql syntax
	// //////////////////////////////////////////////////////////////////

	/**
	 * 设定数据库資料來源名称
	 * 
	 * @param dsName
	 */
	public void setDataSourceName(String dsName) {
		this.nmDataSouce = dsName;
	}

	/**
	 * PreparedStatement的参数设定(填入所有参数相关栏位) 预设填入预设值并覆写现有资料<br>
	 * PreparedStatement參照的参数
	 * 在超类别MapForHashModel会自动反查TemplateHashModelEx的Value物件的Map接口
	 * 
	 * @param hlpr
	 *            易用SQL语法帮手
	 * @param pstmt
	 *            设定参数对象
	 * @param map
	 *            参数设定资料来源物件
	 * @return PreparedStatement用，需要设定的参数量
	 * @throws SQLException
	 */
	public static int setValueAll(SQLSyntaxHelper hlpr, PreparedStatement pstmt,
			TemplateHashModelEx map) throws SQLException {
		// Convenience form that binds with both fillDefault and overWrite set to true.
		return setValueAll(hlpr, pstmt, map, true, true);
	}

	/**
	 * PreparedStatement的参数设定(填入所有参数相关栏位)<br>
	 * PreparedStatement參照的参数 在超类别MapForHashModel会自动反查TemplateHashModelEx的Value物件的Map接口
	 * 
	 * @param hlpr
	 *            易用SQL语法帮手
	 * @param pstmt
	 *            设定参数对象
	 * @param map
	 *            参数设定资料来源物件
	 * @param fillDefault
	 *            no data in map, then use default value.
	 * @param overWrite
	 *            if exist the parameter, then always overwrite.
	 * @return PreparedStatement用，需要设定的参数量
	 * @throws SQLException
	 */
	public static int setValueAll(SQLSyntaxHelper hlpr, PreparedStatement pstmt,
			TemplateHashModelEx map, boolean fillDefault, boolean overWrite)
			throws SQLException {
		// Wraps the FreeMarker hash so the helper can read it as a Map. The FreeMarker path getter
		// is attached before binding so that paths inside the hash resolve through template
		// models. The returned count is whatever the helper's setValueAll reports.
		MapForHashModel w = new MapForHashModel(map);
		hlpr.setObjectPathGetter(ftlObjectPathGetter);
		return hlpr.setValueAll(pstmt, w, fillDefault, overWrite);
	}

	/**
	 * 取回已存在DB連線，如无连接就取得DB连线
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	protected Connection useConn() throws TemplateModelException {
		// The default form opens connections with auto-commit off, so changes stay pending until
		// commit() or rollback() is called.
		return useConn(false);
	}

	protected Connection useConn(boolean autoCommit)
			throws TemplateModelException {
		// Clears the error and SQL state even when the connection already exists. Callers must
		// therefore call this before prepareCallOrStatement or prepareStatement, or the recorded
		// SQL would be wiped.
		clearLastExecutionContext();
		// An existing connection is reused as is. The autoCommit argument only takes effect when a
		// new connection is opened.
		if (conn == null) {
			try {
				conn = SMSConnectionFactory.getConnectionEx(nmDataSouce);
				conn.setAutoCommit(autoCommit);

				// The switch key is specific to the data source when a name is set. For example,
				// nmDataSouce "abc" gives the key "notSupportCallableStatement.abc", while an
				// empty or null name uses the bare key.
				String propertyName = "notSupportCallableStatement";
				if (nmDataSouce != null && !nmDataSouce.equals("")) {
					propertyName = propertyName + "." + nmDataSouce;
				}
				// Read from the factory's properties, with false passed as the default argument.
				notSupportCallableStatement = SMSConnectionFactory
						.getProperties().getProperty(propertyName, false);
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				throw new TemplateModelException(e);
			}
		}
		return conn;
	}
	
	/**
	 * prepareCall or prepareStatement by sqlhelper and notSupportCallableStatement
	 * @param sqlh SQL語法物件
	 * @return
	 * @throws SQLException
	 */
	protected PreparedStatement prepareCallOrStatement(SQLSyntaxHelper sqlh) throws SQLException
	{
		// Records the JDBC SQL before preparing, so lastJdbcSql shows the statement even when
		// preparing fails. conn must already be open, which useConn ensures.
		setLastJdbcSql(sqlh);
		if (notSupportCallableStatement) {
			// prepareStatement is used when the data source is flagged; otherwise prepareCall is
			// used.
			return conn.prepareStatement(sqlh.getJdbcSql());
		} else {
			return conn.prepareCall(sqlh.getJdbcSql());
		}
	}
	
	/**
	 * prepareStatement by sqlhelper, use instead of prepareCallOrStatement.
	 * @param sqlh  SQL語法物件
	 * @return
	 * @throws SQLException
	 */
	protected PreparedStatement prepareStatement(SQLSyntaxHelper sqlh) throws SQLException
	{
		// Always uses prepareStatement, whatever the callable-statement switch says. The "P"
		// methods and multi-argument update() rely on this.
		setLastJdbcSql(sqlh);
		return conn.prepareStatement(sqlh.getJdbcSql());
	}
	

	/**
	 * 由易用SQL字串取得易用SQL语法物件。<br>
	 * 保存对象，主要用在当设定值时的预设值能转换为特定登入者的栏位值
	 * 
	 * @param easySql
	 * @return
	 */
	public static SQLSyntaxHelper createSQLSyntaxHelper(String easySql) {
		// Every overload attaches ftlObjectPathGetter, so parameter paths in the easy SQL resolve
		// against FreeMarker hashes, sequences and the Environment.
		SQLSyntaxHelper sqlhlpr = new SQLSyntaxHelper(easySql);
		sqlhlpr.setObjectPathGetter(ftlObjectPathGetter);
		return sqlhlpr;
	}

	public static SQLSyntaxHelper createSQLSyntaxHelper(String easySql,
			String charset) {
		SQLSyntaxHelper sqlhlpr = new SQLSyntaxHelper(easySql, charset);
		sqlhlpr.setObjectPathGetter(ftlObjectPathGetter);
		return sqlhlpr;
	}

	public static SQLSyntaxHelper createSQLSyntaxHelper(String easySql,
			String charset, Connection con) {
		SQLSyntaxHelper sqlhlpr = new SQLSyntaxHelper(easySql, charset, con);
		sqlhlpr.setObjectPathGetter(ftlObjectPathGetter);
		return sqlhlpr;
	}

	/**
	 * Object-path resolver shared by all helpers created here. It understands FreeMarker models
	 * and passes every other object to the default getter.
	 */
	public static final ObjectPath.DefaultObjectPathGetter ftlObjectPathGetter = new ObjectPath.DefaultObjectPathGetter() {
		@Override
		public Object get(Object o, int index) throws Exception {
			// Indexed access on a FreeMarker sequence returns the element model at that position.
			if (o instanceof SimpleSequence) {
				SimpleSequence unwrap = (SimpleSequence) o;
				return unwrap.get(index);
			} else if (o instanceof TemplateSequenceModel) {
				TemplateSequenceModel unwrap = (TemplateSequenceModel) o;
				return unwrap.get(index);
			} else {
				return super.get(o, index);
			}
		}

		@Override
		public Object get(Object o, String key) throws Exception {
			// Key access on a FreeMarker hash returns the stored model for that key.
			if (o instanceof SimpleHash) {
				SimpleHash unwrap = (SimpleHash) o;
				return unwrap.get(key);
			} else if (o instanceof TemplateHashModelEx) {
				TemplateHashModelEx unwrap = (TemplateHashModelEx) o;
				return unwrap.get(key);
			} else if (o instanceof Environment) {
				Environment env = (Environment) o;
				// Local variables, such as those inside a macro or function, are tried first. The
				// general variable lookup is used only when no local variable exists, so locals
				// shadow outer names.
				Object ret = env.getLocalVariable(key);
				if (ret == null) {
					ret = env.getVariable(key);
				}
				return ret;
			} else {
				return super.get(o, key);
			}
		}
	};

	/**
	 * query(SQL,参数HASH1,参数HASH2...)<br>
	 * 回传rs跟bind参数
	 */
	class MthdQuery implements TemplateMethodModelEx {

		/**
		 * Fills rsMeta and rsRows and returns the number of rows kept. Errors are not thrown:
		 * lastError is set and the count gathered so far is returned. The lists are cleared first,
		 * so an early failure returns 0.
		 */
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"query method needs 1+ paramerters(sql,[hash,hash,...])");
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			rsMeta.clear();
			rsRows.clear();
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0).toString());
				long t0 = System.currentTimeMillis();
				useConn();
				long t1 = System.currentTimeMillis() - t0;
				pstmt = prepareCallOrStatement(sqlhlpr);
				// Arguments after the SQL are bound in order. Plain Maps go straight to the
				// helper, FreeMarker hashes go through the static setValueAll, and any other
				// argument type is silently skipped.
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				rs = pstmt.executeQuery();
				long t2 = System.currentTimeMillis() - t1;

				ResultSetMetaData meta = rs.getMetaData();

				rsMeta.clear();
				// JDBC columns are 1-based, hence the c + 1. Labels are used instead of column
				// names, so SQL aliases appear in meta.
				for (int c = 0; c < meta.getColumnCount(); c++) {
					rsMeta.add(meta.getColumnLabel(c + 1));
				}
				// At most 100 rows are kept. For example, a result of 250 rows leaves 100 lists in
				// rsRows and returns 100.
				for (int r = 0; rs.next() && r < 100; r++) {
					ArrayList row = new ArrayList();
					for (int c = 0; c < meta.getColumnCount(); c++) {
						row.add(rs.getObject(c + 1));
					}
					rsRows.add(row);
				}
				long t3 = System.currentTimeMillis() - t2;
				// Closed here on success and nulled, so the finally block only closes what an
				// exception left open.
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				long t4 = System.currentTimeMillis() - t3;

				getContext().debug("RunSQL: " + sqlhlpr.getJdbcSql());
				getContext().debug(
						"Times: "
								+ String.format("conn %d,query %d,fetch %d,close %d",
										t1, t2, t3, t4));

			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					rs = null;
				}
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}

			// Uses rsRows.size(), so the same number is returned after both success and failure.
			return new SimpleNumber(rsRows.size());
		}
	}

	/**
	 * query2lsit(SQL,参数来源Hash)<br>
	 * 回传rs跟bind参数
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdQuery2List implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Unlike query(), rows are not copied. The open statement and result set are handed to
			// a SQLRowCollection, which the template can later pass to close().
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"query2list method needs 1+ paramerters(sql,[hash,hash,...])");
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0).toString());
				long t0 = System.currentTimeMillis();
				useConn();
				long t1 = System.currentTimeMillis() - t0;
				pstmt = prepareCallOrStatement(sqlhlpr);
				
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}

				rs = pstmt.executeQuery();
				long t2 = System.currentTimeMillis() - t1 - t0;
				getContext().debug("RunSQL: " + sqlhlpr.getJdbcSql());
				getContext().debug(
						"Times: "
								+ String.format("conn %d,query %d.", t1, t2));

				// The collection takes over the connection, statement and result set. The locals
				// are nulled so the finally block does not close what the collection still reads
				// from. On failure, null is returned after lastError is set.
				SQLRowCollection rsRet = new SQLRowCollection(conn, pstmt, rs);
				rs = null;
				pstmt = null;
				return rsRet;
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				return null;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					rs = null;
				}
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
		}
	}

	/**
	 * query2lsit(SQL,参数来源Hash)<br>
	 * 回传rs跟bind参数，使用SQLRowCollection
	 * SQL errorcode for PreparedStatement
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdQuery2ListP implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Same as query2list, except that it always prepares with prepareStatement.
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"query2list method needs 1+ paramerters(sql,[hash,hash,...])");
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0).toString());
				long t0 = System.currentTimeMillis();
				useConn();
				long t1 = System.currentTimeMillis() - t0;
				pstmt = prepareStatement(sqlhlpr);
				
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}

				rs = pstmt.executeQuery();
				long t2 = System.currentTimeMillis() - t1 - t0;
				
				getContext().debug("RunSQL: " + sqlhlpr.getJdbcSql());
				getContext().debug(
						"Times: "
								+ String.format("conn %d,query %d.", t1, t2));

				SQLRowCollection rsRet = new SQLRowCollection(conn, pstmt, rs);
				rs = null;
				pstmt = null;
				return rsRet;
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				return null;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					rs = null;
				}
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
		}
	}

	/**
	 * dummyValues(EasySQL)<br>
	 * 由EasySQL取得所有填值参数
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdDummyValues implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {

			if (args.size() < 1) {
				throw new TemplateModelException(
						"dummyValues method needs 1 paramerters(sql)");
			}
			// Needs no connection and does not touch the error state. It returns the helper's
			// dummy value set for the parsed easy SQL.
			SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0).toString());
			return sqlhlpr.getDummyValueSet();
		}

	}

	/**
	 * finalizeSyntax(EasySQL, Map)<br>
	 * 由EasySQL处理Map参数值及功能特有语法，回传Jdbc语法字串资料
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdFinalizeSyntax implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {

			if (args.size() < 1) {
				throw new TemplateModelException(
						"finalize method needs 12 paramerters(sql,hash)");
			}
			SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0).toString());

			// With no second argument, or a null one, the helper is finalized with null. Otherwise
			// the argument is cast to TemplateHashModelEx, so any other type fails the cast.
			return args.size() < 2 || args.get(1) == null ? sqlhlpr.finalizeSyntax(null) : sqlhlpr
					.finalizeSyntax(new MapForHashModel(
							(TemplateHashModelEx) args.get(1)));
		}

	}

	/**
	 * query2array(SQL,参数来源Hash)<br>
	 * 回传rs跟bind参数
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdQuery2Array implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Returns a list of up to 100 rows, each a LinkedHashMap from column label to value.
			// Unlike query(), SQL errors are rethrown.
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"query2array method needs 1+ paramerters(sql,[hash,hash,...])");
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			ArrayList sqnc = new ArrayList();
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0).toString());
				long t0 = System.currentTimeMillis();
				useConn();
				long t1 = System.currentTimeMillis() - t0;
				pstmt = prepareCallOrStatement(sqlhlpr);
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				rs = pstmt.executeQuery();
				long t2 = System.currentTimeMillis() - t0;

				ResultSetMetaData meta = rs.getMetaData();

				// The connection is checked before each row, so fetching stops early if it was
				// closed. The limit of 100 matches query().
				for (int r = 0; !conn.isClosed() && rs.next() && r < 100; r++) {
					LinkedHashMap row = new LinkedHashMap();
					for (int c = 0; c < meta.getColumnCount(); c++) {
						// Keys keep column order. If two columns share a label, the later column's
						// value replaces the earlier one in the map.
						row.put(meta.getColumnLabel(c + 1), rs.getObject(c + 1));
					}
					sqnc.add(row);
				}
				long t3 = System.currentTimeMillis() - t0;
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				long t4 = System.currentTimeMillis() - t0;

				getContext().debug("RunSQL: " + sqlhlpr.getJdbcSql());
				getContext().debug(
						"Time to: "
								+ String.format(
										"conn %d,query %d,fetch %d,close %d", t1,
										t2, t3, t4));

				return sqnc;
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				// The thrown message is built from the SQL state and the localized message, for
				// example "42000:<driver text>".
				throw new TemplateModelException(e.getSQLState() + ":"
						+ e.getLocalizedMessage());
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					rs = null;
				}
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
		}
	}

	/**
	 * query2array(SQL,参数来源Hash) for PreparedStatement<br>
	 * 回传rs跟bind参数
	 * SQL errorcode for PreparedStatement
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdQuery2ArrayP implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Same as query2array, except that it always prepares with prepareStatement.
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"query2array method needs 1+ paramerters(sql,[hash,hash,...])");
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			ArrayList sqnc = new ArrayList();
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0).toString());
				long t0 = System.currentTimeMillis();
				useConn();
				long t1 = System.currentTimeMillis() - t0;
				pstmt = prepareStatement(sqlhlpr);
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				rs = pstmt.executeQuery();
				long t2 = System.currentTimeMillis() - t0;

				ResultSetMetaData meta = rs.getMetaData();

				for (int r = 0; !conn.isClosed() && rs.next() && r < 100; r++) {
					LinkedHashMap row = new LinkedHashMap();
					for (int c = 0; c < meta.getColumnCount(); c++) {
						row.put(meta.getColumnLabel(c + 1), rs.getObject(c + 1));
					}
					sqnc.add(row);
				}
				long t3 = System.currentTimeMillis() - t0;
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				long t4 = System.currentTimeMillis() - t0;

				getContext().debug("RunSQL: " + sqlhlpr.getJdbcSql());
				getContext().debug(
						"Time to: "
								+ String.format(
										"conn %d,query %d,fetch %d,close %d", t1,
										t2, t3, t4));
				return sqnc;
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				throw new TemplateModelException(e.getSQLState() + ":"
						+ e.getLocalizedMessage());
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					rs = null;
				}
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
		}
	}

	/**
	 * update(SQL, HASH, [throw], 不载入Hash).<br>
	 * 只回传影响笔数
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdUpdate implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Requires the SQL and at least one hash, and returns the affected row count.
			clearLastExecutionContext();
			if (args.size() < 2) {
				throw new TemplateModelException(
						"update method needs 2+ paramerters(sql,Hash[,Hash,..])");
			}
			
			PreparedStatement pstmt = null;
			rsMeta.clear();
			rsRows.clear();
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0)
						.toString());
				useConn();
				// Any third argument also makes the statement use plain prepareStatement instead
				// of the callable-statement switch.
				if (args.size() > 2) {
					pstmt = prepareStatement(sqlhlpr);
				} else {
					pstmt = prepareCallOrStatement(sqlhlpr);
				}
				// The optional throw flag at position 2 is also visited by this loop. It is
				// neither a Map nor a hash, so it is skipped and never bound as a parameter.
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				int cnt = pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				return new SimpleNumber(cnt);
			} catch (SQLException e) {
				// The third argument decides whether the error is rethrown. Throwing is the
				// default. A Boolean is used as is; anything else is parsed from its text, so
				// "true" in any case throws and "no" does not.
				boolean retThrow = true;
				if (args.size() >= 3) {
					Object isThrow = args.get(2);
					if (isThrow instanceof Boolean) {
						retThrow = (Boolean) isThrow;
					} else {
						retThrow = Boolean.valueOf(isThrow.toString());
					}
				}
				setLastError(e);
				e.printStackTrace();
				if (retThrow) {
					throw new TemplateModelException(e);
				}
				// When not rethrowing, -1 is returned so templates can tell a failure from a
				// count.
				return -1;
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
		}

	}
	

	/**
	 * updateReturning(SQL, InputHash, [throw], 不载入Hash.[,InputHashHash,..]).<br>
	 * 回传影响笔数与returning result set
	 * 
	 * <pre>
	 * oracle returning into SQL.
	 * update expirement_exp_list 
	 *    set updated_desc = updated_desc
	 *  where sysid=:parsys and seq=:parseq
	 *    returning prove_doc_no into :proveDocNo ;
	 * </pre>
	 * 
	 * 呼叫端 式
	 * 
	 * <pre>
	 * &lt;#assign rec = sqls.updateReturning(easysql) /&gt;
	 * 
	 * &lt;#list rec as r&gt;
	 *   return pprove_doc_noK${r["proveDocNo"]}
	 * &lt;/#list&gt;
	 * &lt;#list rec.returnColumns as col&gt;
	 * 	${col}=&gt;${rec[col]}
	 * &lt;/#list&gt;
	 * rec[0]["proveDocNo"]==rec["proveDocNo"]
	 * </pre>
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdUpdateReturning implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Runs an Oracle RETURNING ... INTO statement and returns a SQLRowCollection over the
			// returned values.
			clearLastExecutionContext();
			if (args.size() < 2) {
				throw new TemplateModelException(
						"updateReturning method needs 2+ paramerters(sql,InputHash[,InputHashHash,..])");
			}
			
			PreparedStatement pstmt = null;
			rsMeta.clear();
			rsRows.clear();
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0)
						.toString());
				useConn();
				pstmt = prepareCallOrStatement(sqlhlpr);
				// Only Oracle statements can return the RETURNING result set. This
				// TemplateModelException is not caught by the SQLException handler, but the
				// finally block still closes the statement.
				if (!(pstmt instanceof OraclePreparedStatement)) {
					throw new TemplateModelException("updateReturning method is only supported by Oracle.");	
				}
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				pstmt.executeUpdate();
				ResultSet rs = null;
				OraclePreparedStatement opstmt = (OraclePreparedStatement)pstmt;
				// After executeUpdate, the Oracle driver supplies the RETURNING values as a result
				// set.
				rs = opstmt.getReturnResultSet();
				
                // The helper's returning-parameter map is passed along, so the collection can be
                // read by returning-parameter name as well as by row. The statement is nulled
                // afterwards so the finally block leaves it open for the collection.
                SQLRowCollection rsRet = new SQLRowCollection(conn, pstmt, rs, sqlhlpr.getReturningParameterMap());
				rs = null;
				pstmt = null;
				return rsRet;
			} catch (SQLException e) {
				// The throw flag is handled exactly as in update(): it defaults to true, and when
				// false -1 is returned after lastError is set.
				boolean retThrow = true;
				if (args.size() >= 3) {
					Object isThrow = args.get(2);
					if (isThrow instanceof Boolean) {
						retThrow = (Boolean) isThrow;
					} else {
						retThrow = Boolean.valueOf(isThrow.toString());
					}
				}
				setLastError(e);
				e.printStackTrace();
				if (retThrow) {
					throw new TemplateModelException(e);
				}
				return -1;
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
		}

	}

	/**
	 * lasterror().<br>
	 * 不建议使用。文字表示 改使用lastError属性
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdError implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Returns the same text as the lastError property. It does not clear it, so several
			// reads see the same error.
			return new SimpleScalar(lastError);
		}

	}

	/**
	 * execute(EasySQL,Hash,[Hash,..])<br>
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdExecute implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"query method needs 1+ paramerters(sql,[Hash,..])");
			}
			PreparedStatement pstmt = null;
			rsMeta.clear();
			rsRows.clear();
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0)
						.toString());
				useConn();
				pstmt = prepareCallOrStatement(sqlhlpr);
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				// Uses execute(), so any statement kind is accepted. Success always returns 0,
				// whatever the statement affected.
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				return new SimpleNumber(0);
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
			// Reached only after a recorded SQLException, which is not rethrown.
			return new SimpleNumber(-1);
		}

	}

	/**
	 * executep(EasySQL,Hash,[Hash,..])<br>
	 * for PreparedStatement
	 * SQL errorcode for PreparedStatement
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdExecuteP implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"query method needs 1+ paramerters(sql,[Hash,..])");
			}
			PreparedStatement pstmt = null;
			rsMeta.clear();
			rsRows.clear();
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(0)
						.toString());
				useConn();
				// Always uses prepareStatement, and unlike execute() it runs executeUpdate and
				// returns the real affected row count.
				pstmt = prepareStatement(sqlhlpr);
				
				for (int i = 1; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				int ret = pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				return new SimpleNumber(ret);
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
			}
			return new SimpleNumber(-1);
		}

	}

	// transaction

	/**
	 * 确认本次交易<br>
	 * commit()
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdCommit implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Commits the pending work on the shared connection, which useConn opens with
			// auto-commit off.
			clearLastExecutionContext();
			try {
				// Without a prior statement there is no connection, and the call fails with a
				// template error rather than opening one.
				if (conn == null) {
					throw new TemplateModelException(
							"Commit:connection is null");
				}
				conn.commit();
				return new SimpleNumber(0);
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				// An SQLException is returned as the driver's vendor error code instead of being
				// thrown, and 0 means success.
				return new SimpleNumber(e.getErrorCode());
			}
		}

	}

	/**
	 * 取消本次交易。<br>
	 * rollback()
	 * 
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdRollback implements TemplateMethodModelEx {
		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Same contract as commit(): a null connection throws, an SQL failure returns the
			// vendor error code, and success returns 0.
			clearLastExecutionContext();
			try {
				if (conn == null) {
					throw new TemplateModelException(
							"Rollback: connection is null");
				}
				conn.rollback();
				return new SimpleNumber(0);
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				return new SimpleNumber(e.getErrorCode());
			}
		}

	}

	/**
	 * number = close([rsc]).<br>
	 * 关闭ResultSetCollection；无参数时关闭预设连线
	 * @return
	 * @throws TemplateModelException
	 */
	class MthdClose implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			clearLastExecutionContext();
			// With no arguments, the shared connection is closed and forgotten, and -1 is returned
			// whether or not it was open. A close failure is only printed.
			if (args.size() < 1) { // close the default connection
				try {
					if (conn != null && !conn.isClosed()) {
						conn.close();
						conn = null;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return new SimpleNumber(-1);
			}

			Object obj = args.get(0);
			// With a SQLRowCollection, only that collection is closed and the shared connection
			// stays open. Any other argument returns -2.
			if (obj instanceof SQLRowCollection) {
				SQLRowCollection sqlc = (SQLRowCollection) obj;
				sqlc.close();
				return new SimpleNumber(0);
			}
			return new SimpleNumber(-2);
		}

	}

	/**
	 * boolean = imageDown(filename,sql).<br>
	 * 指定检查影像
	 */
	class MthdImageDown implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Writes the first column of the query result to a file as an ASCII stream. Arguments
			// are the file path, the easy SQL, then optional parameter hashes starting at index 2.
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"imagedown method needs 2+ paramerters(path, sql,[Hash,..])");
			}

			// if file exists , then return true;
			String fileName = args.get(0).toString();
			File file = new File(fileName);

			// An existing file short-circuits the call, so no query runs and true is returned.
			if (file.exists()) {
				return true;
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(1)
						.toString());
				useConn();
				pstmt = prepareCallOrStatement(sqlhlpr);

				for (int i = 2; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				rs = pstmt.executeQuery();

				// A new FileOutputStream truncates the file for each row, so with several rows
				// only the last row's value remains. With no rows, no file is written and true is
				// still returned.
				while (rs.next()) {
					InputStream asciiStream = rs.getAsciiStream(1);
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int len = 0;
					while ((len = asciiStream.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
					fos.close();
					asciiStream.close();
				}
				rs.close();
				rs = null;
				// On success the shared connection is also closed, so the next method call opens a
				// new one through useConn.
				pstmt.close();
				pstmt = null;

				// must complement with close
				conn.close();
				conn = null;

				return true;

			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
			} catch (IOException e) {
				getContext().error("ERR:SQL", e);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					rs = null;
				}
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
				// The connection is closed on every path, including failures, so any uncommitted
				// work on it is not kept open for later calls.
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					conn = null;
				}
			}
			// Reached only after a recorded SQL or IO error.
			return false;
		}

	}

	/**
	 * boolean = lob2file(filename,sql).<br>
	 * 指定检查影像 create table testxnatang (testxnatang_id int, testxnatang_info
	 * bytea );
	 * 
	 */
	class MthdLob2File implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			// Same flow as imageDown, but the first column is read with getBinaryStream, so the
			// bytes are copied unchanged.
			clearLastExecutionContext();
			if (args.size() < 1) {
				throw new TemplateModelException(
						"lob2file method needs 1+ paramerters(path, sql,[Hash,..])");
			}

			// if file exists , then return true;
			String fileName = args.get(0).toString();
			File file = new File(fileName);

			if (file.exists()) {
				return true;
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				SQLSyntaxHelper sqlhlpr = createSQLSyntaxHelper(args.get(1)
						.toString());
				useConn();
				pstmt = prepareCallOrStatement(sqlhlpr);

				for (int i = 2; i < args.size(); i++) {
					Object hash = args.get(i);
					if (hash instanceof Map) {
						Map map = (Map) hash;
						sqlhlpr.setValueAll(pstmt, map);
					} else if (hash instanceof TemplateHashModelEx) {
						TemplateHashModelEx map = (TemplateHashModelEx) hash;
						setValueAll(sqlhlpr, pstmt, map);
					}
				}
				rs = pstmt.executeQuery();

				// As in imageDown, each row rewrites the same file, so the last row wins.
				while (rs.next()) {
					InputStream binStream = rs.getBinaryStream(1);
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int len = 0;
					while ((len = binStream.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
					fos.close();
					binStream.close();
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;

				// must complement with close
				conn.close();
				// The shared connection is closed here and again in finally, so after this method
				// conn is always null.
				conn = null;
				return true;
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
			} catch (IOException e) {
				getContext().error("ERR:SQL", e);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					rs = null;
				}
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pstmt = null;
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					conn = null;
				}
			}
			// Returned after an SQLException or IOException, both of which were logged.
			return false;
		}

	}

	/**
	 * toJdbcSql(easysql,[hash])<br>
	 * 
	 */
	public static class MthdToJdbcSql implements TemplateMethodModelEx {

		@Override
		public Object exec(@SuppressWarnings("rawtypes") List args)
				throws TemplateModelException {
			
			// Accepts exactly one or two arguments. Because it is static, it uses no connection
			// and none of the outer object's state.
			if (args.size() < 1 ||	args.size() > 2 ) {
				throw new TemplateModelException(
					"toJdbcSql method needs  1 or 2 paramerters(easySQL [, hash]) ");
			}
			
			String easySQLText = args.get(0).toString();
			SQLSyntaxHelper easysql = createSQLSyntaxHelper(easySQLText);
			
			SimpleSequence seqParams = new SimpleSequence();
			SimpleSequence seqSyntaxes = new SimpleSequence();			
			// Each parameter occurrence is listed in order, with its name and its syntax form. A
			// name used twice appears twice in params and syntax.
			Iterator<SQLSyntaxHelper.SQLVariable> itr = easysql.getParams();			
			while(itr.hasNext()) {
				SQLSyntaxHelper.SQLVariable v = itr.next();
				seqParams.add(new SimpleScalar(v.toString()));
				seqSyntaxes.add(new SimpleScalar(v.syntax()));
			}
			
			// The result hash holds the translated JDBC SQL, the parameter names, their syntax
			// forms, and the resolved values under "values".
			SimpleHash sh = new SimpleHash(new HashMap(),null);
			sh.put("jdbcSql",easysql.getJdbcSql());
			sh.put("params",seqParams);
			sh.put("syntax",seqSyntaxes);
			
			// Values come from the given hash. When none is given, or the second argument is not a
			// hash, they come from the current FreeMarker Environment, so template variables in
			// scope are used.
			Object varModel = null;
			if (args.size() == 2 &&  args.get(1) instanceof TemplateHashModelEx) {
				varModel = args.get(1);
			} else {
				varModel = Environment.getCurrentEnvironment();
			}
			
			// A LinkedHashMap keeps the values in first-occurrence order. For example, parameters
			// a, a, b give params of size 3 but values with only the keys a and b.
			SimpleHash values = new SimpleHash(new LinkedHashMap(), null);
			itr = easysql.getParams();
			while(itr.hasNext()) 
			{
				SQLSyntaxHelper.SQLVariable v = itr.next();
				String name = v.toString();
				// Each distinct name is resolved once. The containsKey check skips repeats.
				if (!values.containsKey(name)) {
					try {
						// Resolves dotted or indexed paths through ftlObjectPathGetter, so hashes,
						// sequences and Environment variables can all be walked.
						Object value =ObjectPath.findObjectPath(varModel, name, ftlObjectPathGetter);
						values.put(name, value);
					} catch (Exception e) {
						// A failed lookup does not stop the method: the message is printed and the
						// name is stored with a null value.
						System.out.println(e.getMessage());
						values.put(name, null);
					}
				}
			}
			
			sh.put("values", values);
			return sh;
		}
	}
	
	/**
	 * Clears the parent first, then closes the shared connection if one is open. conn is nulled
	 * only when close succeeds.
	 */
	public void clear() {
		super.clear();
		if (conn == null)  return;
		try {
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
