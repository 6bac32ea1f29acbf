/*
 * Exposes the current row of a JDBC ResultSet to FreeMarker templates as a hash: looking up a
 * column name yields its value as a string scalar, while the reserved keys flatten, lob2file,
 * clob2file and blob2file yield method objects instead. Columns are found by label, or, when
 * returningParameterMap is given, by the 1-based index that map assigns to each name, and that map
 * then also decides keys() and toMap(). Every read goes straight to rs, so the caller must move
 * the cursor onto a row (for example with next()) before a template reads it. When charsetDatabase
 * is non-empty, each string is turned into bytes in that charset and decoded again with the
 * platform default.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.db.SMSConnectionFactory;

import freemarker.template.SimpleCollection;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

public class TemplateResultSetModel implements TemplateHashModelEx{
	/**
	 * The cursor shared by every method and by the three inner method objects; nothing in this
	 * class moves it.
	 */
	ResultSet rs=null;
	/**
	 * Inner-class instances, so each call runs against this model's rs and settings.
	 */
	MthdJsonBytes mJsonBytes=new MthdJsonBytes();	
	MthdLob2File  mLob2File =new MthdLob2File();	
	MthdBlob2File mBlob2File=new MthdBlob2File();
	/**
	 * While this stays empty, string values are returned exactly as the driver gives them.
	 */
	String charsetDatabase="";
	/**
	 * Maps template-visible names to 1-based column indexes; when set, it replaces label lookup in
	 * get(), keys() and toMap().
	 */
	Map<String,Integer> returningParameterMap=null;
    public TemplateResultSetModel(ResultSet rs) {
        this.rs = rs;
    }
	
    public TemplateResultSetModel(ResultSet rs,String charset) {
        this(rs);
        charsetDatabase=charset;
    }    
    public TemplateResultSetModel(ResultSet rs,Map<String,Integer> returningParamterMap) {
        this(rs);
        this.returningParameterMap=returningParamterMap;
    }    
    public TemplateResultSetModel(ResultSet rs,String charset,Map<String,Integer> returningParamterMap) {
        this(rs);
        charsetDatabase=charset;
        this.returningParameterMap=returningParamterMap;
    }
    
	@Override
	public TemplateModel get(String name) throws TemplateModelException {
		// Reserved names are checked before any column lookup, so a column named flatten or
		// blob2file can't be read through get().
		if ( name!=null && name.equals("flatten") ) {
			return mJsonBytes;
		}else if ( name!=null && (name.equals("lob2file") || name.equals("clob2file"))) {
			return mLob2File;
		}else if ( name!=null && name.equals("blob2file") ) {
			return mBlob2File;
		}
		String v="";
		try {
			int userColumnNumber=0;
			if ( this.returningParameterMap!=null ) {
				Integer idx = this.returningParameterMap.get(name);
				// With a map, a name missing from it gives null (the template sees the key as
				// absent) instead of a driver error.
				if ( idx==null ) return null;
				userColumnNumber =idx; 
				v=rs.getString(userColumnNumber);
			} else {
				v = rs.getString(name);
			}
			// The string is encoded to charsetDatabase bytes and decoded with the platform default
			// charset, which changes characters whenever the two charsets differ.
			if ( v!= null && !charsetDatabase.equals("")){
				v=new String(v.getBytes(charsetDatabase));
			}
		} catch (SQLException e) {
			throw new TemplateModelException(e);
		} catch (UnsupportedEncodingException e) {
			throw new TemplateModelException(e);
		}
		return new SimpleScalar(v);
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		boolean b = false;
		try {
			// Reports empty only once the cursor is past the last row; the column count plays no
			// part.
			b = rs.isAfterLast();
		} catch (SQLException e) {
			throw new TemplateModelException(e);
		}
		return b;
	}

	@Override
	public TemplateCollectionModel keys() throws TemplateModelException {
		try {
			if ( returningParameterMap!=null ) {
				// Keys come out in the map's own iteration order, so a LinkedHashMap keeps the
				// caller's order.
				return new SimpleCollection(returningParameterMap.keySet(),null);
			} else {
				// Without a map, the keys are column labels, the same names get() looks up.
				int sz = rs.getMetaData().getColumnCount();
				ArrayList ss = new ArrayList();
				for (int i = 1; i <= sz; i++) {
					ss.add(rs.getMetaData().getColumnLabel(i));
				}
				return new SimpleCollection(ss);
			}
		} catch (SQLException e) {
			throw new TemplateModelException(e);
		}
	}

	@Override
	public int size() throws TemplateModelException {
		int sz = 0;
		try {
			// Counts every column in the result set, even when returningParameterMap exposes a
			// different set of keys.
			sz=rs.getMetaData().getColumnCount();
			
		} catch (SQLException e) {
			throw new TemplateModelException(e);
		}
		return sz;
	}

	@Override
	public TemplateCollectionModel values() throws TemplateModelException {
		try {
			int sz = rs.getMetaData().getColumnCount();
			ArrayList ss = new ArrayList();
			for (int i = 1; i <= sz; i++) {
				// Values follow column order 1..n, and SQL NULL stays null here, unlike toMap().
				String v = rs.getString(i);
				if ( v != null && ! charsetDatabase.equals("") ) {
					v=new String(v.getBytes(charsetDatabase));
				}
				ss.add(v);
			}
			return new SimpleCollection(ss);
		} catch (SQLException e) {
			throw new TemplateModelException(e);
		} catch (UnsupportedEncodingException e) {
			throw new TemplateModelException(e);
		}
	}
	public ByteSequence toJsonBytes() throws UnsupportedEncodingException{
		// Uses the JVM default charset name as the output encoding.
		return toJsonBytes(Charset.defaultCharset().name());
	}
	
	public ByteSequence toJsonBytes(String encoding) throws UnsupportedEncodingException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter writer =  new OutputStreamWriter(baos,encoding);
		try {
			// toMap() returns an insertion-ordered map, so the JSON object keeps column or map
			// order.
			final Map<String, String> map = toMap();
			JSONValue.writeJSONString(map, writer);
			writer.flush();
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		final byte[] bytes = baos.toByteArray();
		// Wraps the whole buffer, from offset 0 to its full length.
		ByteSequence bs = new ByteSequence(bytes, 0, bytes.length);
		return bs;
	}
	
	public Map<String, String> toMap() throws SQLException, UnsupportedEncodingException {
		LinkedHashMap<String,String> map = new LinkedHashMap<String, String>();
		if ( returningParameterMap!=null ) {
			for(String columnLabel : returningParameterMap.keySet() ) {
				Integer idx = returningParameterMap.get(columnLabel);
				String v = rs.getString(idx);
				if ( v != null && ! charsetDatabase.equals("") ) {
					v=new String(v.getBytes(charsetDatabase));
				}
				// SQL NULL becomes "", so the JSON shows an empty string rather than null.
				map.put(columnLabel, (v==null ? "" : v));
			}
			
		} else {
			final int sz = rs.getMetaData().getColumnCount();
			for (int i = 1; i <= sz; i++) {
				String v = rs.getString(i);
				if ( v != null && ! charsetDatabase.equals("") ) {
					v=new String(v.getBytes(charsetDatabase));
				}
				// With duplicate labels, the later value overwrites the earlier one but keeps the
				// first position, since LinkedHashMap keeps the order of first insertion.
				map.put(rs.getMetaData().getColumnLabel(i), (v==null ? "" : v));
			}
		}
		return map;
	}	
	
	/**
	 * Copies the column's ASCII stream into the file at path in 8192-byte chunks; returns path on
	 * success and "" on any exception, with SQL errors dropped without a trace.
	 */
	String lob2File(String column,String path) {
		int tot = 0;
		try {
			InputStream clobAsciiStream = rs.getAsciiStream(column);
			FileOutputStream fos = new FileOutputStream(path);
			byte[]  buf = new byte[8192];
			int len=0;
			// read returns -1 at end of stream, and the loop also stops on a 0-byte read.
			while ( (len=clobAsciiStream.read(buf))>0 ) {
				fos.write(buf,0,len);
				tot+= len;
			}
			fos.close();
			clobAsciiStream.close();
			return path;
		} catch (SQLException e) {
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return "";
	}
	
	/**
	 * Same contract as lob2File, but reads the binary stream in 1024-byte chunks.
	 */
	String blob2File(String column,String path) {
		int tot = 0;
		try {
			InputStream bstream = rs.getBinaryStream(column);
			FileOutputStream fos = new FileOutputStream(path);
			byte[]  buf = new byte[1024];
			int len=0;
			while ( (len=bstream.read(buf))>0 ) {
				fos.write(buf,0,len);
				tot+= len;
			}
			fos.close();
			bstream.close();
			return path;
		} catch (SQLException e) {
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return "";
	}

	class MthdJsonBytes implements TemplateMethodModelEx {
		@Override
		public Object exec(List argList) throws TemplateModelException {
			// An optional first argument names the encoding; otherwise the JVM default is used.
			String encoding = Charset.defaultCharset().name();
			if ( argList.size()>0 ) encoding=argList.get(0).toString();
			try {
				return toJsonBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				throw new TemplateModelException("Unsupported Encoding: "+encoding);
			}
		}
	}
	
	class MthdLob2File implements TemplateMethodModelEx {
		public Object exec(List argList) throws TemplateModelException {
			// Expects column then path; with fewer than two arguments, get() throws
			// IndexOutOfBoundsException.
			String r = lob2File(argList.get(0).toString(),argList.get(1).toString());
			return new SimpleScalar(r);
		}
	}
	
	class MthdBlob2File implements TemplateMethodModelEx {
		public Object exec(List argList) throws TemplateModelException {
			String r = blob2File(argList.get(0).toString(),argList.get(1).toString());
			return new SimpleScalar(r);
		}
	}
	
	/**
	 * Opens a connection from SMSConnectionFactory, runs a query limited to one row and prints
	 * that row as JSON.
	 */
	public static void main(String[] args) throws TemplateModelException{
		Connection conn=null;
		java.sql.Statement pstmt=null;
		try{
			conn = SMSConnectionFactory.getConnection();
			pstmt = conn.createStatement();
			
			ResultSet rs=pstmt.executeQuery("select * from tsumssu28 where rownum < 2");
			// next() puts the cursor on the first row; the model reads nothing before this.
			if ( rs.next() ) {
				TemplateResultSetModel trm=new TemplateResultSetModel(rs);
				System.out.println(trm.toJsonBytes().getAsString().toString());
			}			
			
			// Setting pstmt to null after closing keeps the finally block from closing it a second
			// time.
			pstmt.close();
			pstmt=null;
			
			
		}catch (SQLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} finally {
			if ( pstmt!=null ) try {
				pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			pstmt=null;
		}
	}
	
}
