/*
 * Exposes a JDBC result set to FreeMarker templates as a collection whose rows are maps of column
 * label to string value. The iterator's hasNext moves the cursor and fills the row, and next wraps
 * that row with the object wrapper. The collection holds the statement and result set and releases
 * them on close, clear or finalization.
 */
package com.rentavo.m1vela.csv;

import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;

public class SQLRowCollection implements FileDataCollection, TemplateCollectionModel, RuntimeContext.RuntimeObject  
{
	PreparedStatement pstmt=null;
	ResultSet rs=null;
	boolean bHasNext=true;
	VelaObjectWrapper om = new VelaObjectWrapper();
	/**
	 * Optional subset of columns to return, mapping each output label to its 1-based column index;
	 * rows keep its insertion order.
	 */
	LinkedHashMap <String, Integer>returningParameterMap = null;
	
	class LineIterator implements TemplateModelIterator
	{
		LinkedHashMap<String, String> hash=null;

		/**
		 * Each call advances the cursor and builds the row map, so every successful hasNext must
		 * be followed by next, and two hasNext calls in a row skip a row.
		 */
		@Override
		public boolean hasNext() throws TemplateModelException
		{
			try
			{
				if(!rs.next()) return false;
				ResultSetMetaData meta = rs.getMetaData();
				hash = new LinkedHashMap<String, String>();
				if(returningParameterMap==null) {
					// JDBC columns are 1-based, hence c+1; BLOB columns become the marker "#BLOB"
					// instead of their content.
					for(int c=0;c < meta.getColumnCount();c++)
					{
						if(meta.getColumnType(c+1)==Types.BLOB) {
							hash.put(meta.getColumnLabel(c+1), "#BLOB");
	
						}
						else {
							hash.put(meta.getColumnLabel(c+1), rs.getString(c+1));	
						}
					}
				}
				else
				{
					for(String columnLabel : returningParameterMap.keySet()) {
						Integer idx = returningParameterMap.get(columnLabel);
						if(meta.getColumnType(idx)==Types.BLOB) {
							hash.put(columnLabel, "#BLOB");
						}
						else {
							hash.put(columnLabel, rs.getString(idx));	
						}
					}
				}
			}
			catch(SQLException e)
			{
				throw new TemplateModelException(e);
			}
			return true;
		}

		@Override
		public TemplateModel next() throws TemplateModelException
		{
			return om.wrap(hash);
		}
		
	}
	
	public SQLRowCollection(ResultSet rs) {
		this.rs = rs;
	}
	
	/**
	 * The connection argument is not kept; only the statement and result set are closed later.
	 */
	public SQLRowCollection(Connection conn, PreparedStatement pstmt, ResultSet rs) {
		this.pstmt = pstmt;
		this.rs = rs;
	}
	
	public SQLRowCollection(Connection conn, PreparedStatement pstmt, ResultSet rs, LinkedHashMap <String, Integer>returningParameterMap) {
		this.pstmt = pstmt;
		this.rs = rs;
		this.returningParameterMap = returningParameterMap;
	}
	
	@Override
	protected  void finalize() throws Throwable {
		super.finalize();
		if(rs!=null) rs.close();
		if(pstmt!=null) pstmt.close();
	}

	/**
	 * Ignores the file; rows come only from the result set given to the constructor.
	 */
	@Override
	public int open(File f)
	{
		return 0;
	}

	/**
	 * Close errors are ignored and the fields are nulled, so a second close, or clear, does
	 * nothing further.
	 */
	@Override
	public int close()
	{
		if(rs!=null) {
			try { rs.close(); } catch (SQLException e) {}
			rs = null;
		}
		if(pstmt!=null) {
			try { pstmt.close(); } catch (SQLException e) {}
			pstmt = null;
		}
		return 0;
	}

	/**
	 * Every iterator reads the same result set, so a second iteration continues where the first
	 * stopped.
	 */
	@Override
	public TemplateModelIterator iterator() throws TemplateModelException
	{
		return new LineIterator();
	}

	@Override
	public void clear()
	{
		close();
	}
}
