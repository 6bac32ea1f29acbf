/*
 * Wraps a JDBC prepared statement as a FreeMarker hash so a template can queue parameter rows, run
 * them as one batch and close the statement. get maps the keys addBatch, executeBatch and close to
 * method objects, and batchCount, errorExists and lastError to values built from the current
 * state. Each template method clears lastError first. On a SQLException, addBatch and executeBatch
 * record the message, close and null the statement, then rethrow, so any later call fails with
 * "statement is null". batchCount counts rows added since the last successful executeBatch or
 * close.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1vela.ftl.MapForHashModel;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

class SQLBatch implements TemplateHashModel, RuntimeContext.RuntimeObject {
	Connection conn = null;
	PreparedStatement pstmt = null;
	SQLSyntaxHelper sqlhlpr = null;
	/**
	 * Rows queued since the last successful executeBatch or close; read through the batchCount
	 * key.
	 */
	int batchCount = 0;
	/** 마지막 SQL 오류 */
	private String lastError = "";

	public void clearLastError() {
		this.lastError = "";
	}

	/**
	 * Any non-empty text stored here makes the errorExists key report true until the next method
	 * call clears it.
	 */
	public void setLastError(SQLException e) {
		this.lastError = e.toString();
		e.printStackTrace();
	}

	/**
	 * SQLBatch 생성자.
	 */
	SQLBatch(PreparedStatement stmt, SQLSyntaxHelper sqlhlpr) {
		this.sqlhlpr = sqlhlpr;
		this.pstmt = stmt;
	}

	/**
	 * Unknown keys give null. The three state keys are rebuilt on every lookup, so a template
	 * always sees current values.
	 */
	public TemplateModel get(String key) throws TemplateModelException {
		if (key.equals("addBatch"))
			return addBatch;
		else if (key.equals("executeBatch"))
			return executeBatch;
		else if (key.equals("close"))
			return close;
		else if (key.equals("batchCount"))
			return new SimpleNumber(this.batchCount);
		else if (key.equals("errorExists"))
			return (lastError.equals("") ? TemplateBooleanModel.FALSE : TemplateBooleanModel.TRUE);
		else if (key.equals("lastError"))
			return new SimpleScalar(this.lastError);
		return null;
	}

	/**
	 * Always false, so a template never treats the batch object as empty.
	 */
	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

	/**
	 * 리소스 반환. 수동으로라도 반환한다.
	 */
	public void clear() {
		// Unlike the close method, clear accepts an already closed statement and leaves batchCount
		// alone. pstmt is nulled even when closing fails.
		clearLastError();
		if (this.pstmt != null) {
			try {
				this.pstmt.close();
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
			}
			this.pstmt = null;
		}
	}

	TemplateMethodModelEx addBatch = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {
			clearLastError();
			if (pstmt == null || sqlhlpr == null)
				throw new TemplateModelException("statement is null");

			// Only the first argument is read, and it must be a hash. Its entries are handed to
			// the helper, which binds them to the statement's parameters.
			if (args.size() >= 1 && args.get(0) instanceof TemplateHashModelEx) {
				try {
					MapForHashModel w = new MapForHashModel((TemplateHashModelEx) args.get(0));
					sqlhlpr.refreshBoundedStat();
					sqlhlpr.setValueAll(pstmt, w, true, true);
					pstmt.addBatch();
					// The count rises only after the driver accepts the row, so a failed row is
					// not counted. For example, three good calls return 1, 2 and 3.
					batchCount++;
					return batchCount;
				} catch (SQLException e) {
					setLastError(e);
					e.printStackTrace();
					if (pstmt != null) {
						try {
							pstmt.close();
							pstmt = null;
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					}
					throw new TemplateModelException(e);
				}
			} else
				throw new TemplateModelException("addBatch parameter must be a Hash");
		}
	};

	TemplateMethodModelEx executeBatch = new TemplateMethodModelEx() {
		@SuppressWarnings("rawtypes")
		public Object exec(List args) throws TemplateModelException {
			clearLastError();
			if (pstmt == null || sqlhlpr == null)
				throw new TemplateModelException("statement is null");
			// An empty batch is refused, so calling executeBatch without a prior addBatch raises
			// an error instead of running nothing.
			if (batchCount < 1)
				throw new TemplateModelException("batchCount is 0");
			try {
				pstmt.executeBatch();
				// The reset happens only on success, so the call always returns 0. After a failure
				// the count is left as it was, but the statement is gone.
				batchCount = 0;
				return batchCount;
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				if (pstmt != null) {
					try {
						pstmt.close();
						pstmt = null;
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
				throw new TemplateModelException(e);
			}
		}
	};

	TemplateMethodModelEx close = new TemplateMethodModelEx() {
		@SuppressWarnings("rawtypes")
		public Object exec(List args) throws TemplateModelException {
			clearLastError();
			if (pstmt == null || sqlhlpr == null)
				throw new TemplateModelException("statement is null");
			try {
				pstmt.close();
				// Nulling pstmt makes any later addBatch, executeBatch or close fail with
				// "statement is null". batchCount is reset only if closing succeeds.
				pstmt = null;
				batchCount = 0;
				return batchCount;
			} catch (SQLException e) {
				setLastError(e);
				e.printStackTrace();
				throw new TemplateModelException(e);
			}
		}
	};

}
