/*
 * Reads the first sheet of an Excel workbook through jxl and gives FreeMarker templates one string
 * per row, with the cells joined by a delimiter. The constructor reads that delimiter from the
 * handler map key "columnDelimiter" and falls back to "|". open must succeed before iterating,
 * because hasNext answers false while no sheet is loaded. The row cursor is a field of the
 * collection, so every iterator it hands out shares one position.
 */
package com.rentavo.m1vela.csv;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class ExcelRowCollection implements FileDataCollection, TemplateCollectionModel
{	
	class RowIterator implements TemplateModelIterator{

		@Override
		public boolean hasNext() throws TemplateModelException {
			if(sheet == null)
			{
				return false;
			}

			// curRow starts at -1, so for a 3-row sheet this is true at -1, 0 and 1, and next
			// reads rows 0, 1 and 2.
			return curRow < sheet.getRows() - 1;
		}

		@Override
		public TemplateModel next() throws TemplateModelException {
			
			curRow++;
			Cell[] cells = sheet.getRow(curRow);
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < cells.length; i++)
			{
				// The delimiter goes before every cell except the first, so cells "a" and "b" give
				// "a|b".
				sb.append(i == 0?"":columnDelimiter).append(cells[i].getContents());
			}
			
	        return new SimpleScalar(sb.toString());
		}
	}
	
	Workbook workbook = null;
	Sheet sheet = null;
	int curRow = -1;
	String columnDelimiter = "|";

	public ExcelRowCollection(Map handler) {
		Object value = handler.get("columnDelimiter");
		columnDelimiter = value == null?columnDelimiter:value.toString();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	/**
	 * Returns 0 once the first sheet is loaded, or -1 after printing the stack trace when the file
	 * cannot be read.
	 */
	public int open(File f){
		try {
			workbook = Workbook.getWorkbook(f);
			sheet = workbook.getSheet(0);
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (BiffException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return -1;
	}

	public int close(){
		if(workbook != null){
			workbook.close();
		}
		return 0;
	}

	@Override
	public TemplateModelIterator iterator() throws TemplateModelException {
		return new RowIterator();
	}
}
