package com.rentavo.m1vela.csv;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// .xlsx 용 ExcelRowCollection (첫 시트의 행마다 셀 값을 columnDelimiter 로 이은 문자열)
public class ExcelXRowCollection implements FileDataCollection, TemplateCollectionModel
{
	class RowIterator implements TemplateModelIterator{

		@Override
		public boolean hasNext() throws TemplateModelException {
			if(sheet == null)
			{
				return false;
			}

			return curRow < sheet.getLastRowNum();
		}

		@Override
		public TemplateModel next() throws TemplateModelException {

			curRow++;
			Row row = sheet.getRow(curRow);
			StringBuilder sb = new StringBuilder();
			for(int i = 0; row != null && i < row.getLastCellNum(); i++)
			{
				sb.append(i == 0?"":columnDelimiter).append(formatter.formatCellValue(row.getCell(i), evaluator));
			}

			return new SimpleScalar(sb.toString());
		}
	}

	XSSFWorkbook workbook = null;
	Sheet sheet = null;
	FormulaEvaluator evaluator = null;
	DataFormatter formatter = new DataFormatter();
	int curRow = -1;
	String columnDelimiter = "|";

	public ExcelXRowCollection(Map handler) {
		Object value = handler.get("columnDelimiter");
		columnDelimiter = value == null?columnDelimiter:value.toString();
	}

	public int open(File f){
		try (FileInputStream in = new FileInputStream(f)) {
			workbook = new XSSFWorkbook(in);
			sheet = workbook.getSheetAt(0);
			evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public int close(){
		if(workbook != null){
			try {
				workbook.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			workbook = null;
		}
		return 0;
	}

	@Override
	public TemplateModelIterator iterator() throws TemplateModelException {
		return new RowIterator();
	}
}
