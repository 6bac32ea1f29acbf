/*
 * Extends Apache POI's XSSFWorkbook so a workbook can be passed to templates as its serialized
 * .xlsx bytes. Loading from a path goes through fromFile, because the path constructor is private.
 */
package com.rentavo.m1vela.csv;

import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.TemplateModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class M1XSSFWorkbook extends XSSFWorkbook
{		
	public static M1XSSFWorkbook fromFile(String fpath) throws IOException
	{
		return new M1XSSFWorkbook(fpath);
	}
	
	private M1XSSFWorkbook(String fpath) throws IOException
	{
		super(fpath);
	}

	public M1XSSFWorkbook()
	{
		super();
	}
	
	/**
	 * Writes the whole workbook into an in-memory buffer and wraps the bytes in a ByteSequence; on
	 * IOException it prints the trace and returns null.
	 */
	public TemplateModel toBytes()
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			super.write(baos);
			baos.flush();
			byte[] bytes = baos.toByteArray();
			ByteSequence sequence = new ByteSequence(bytes,0,bytes.length);
			return sequence;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
