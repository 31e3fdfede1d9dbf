/*
 * Builds one small workbook in memory with Apache POI, once as XLSX and once as XLS, and hands its
 * bytes to ExcelFileParser. The tests check the sheet list, JSON and CSV output, and the error for
 * a sheet the workbook lacks. Every parser comes from parser(), which sets the file type from a
 * name before use. For a conversion, a sheet and its StringWriter are registered through
 * addSheetSettingsForWriter, and only then is convertToJSON or convertToCSV called.
 */
package com.zoho.fileparser.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import za.org.apache.commons.csv.CSVStrategy;

class ExcelFileParserTest {

	// Sheet "Data": a header row, a full row, an empty row, a row of a decimal and a blank; sheet "Other".
	private static byte[] workbook(Workbook workbook) throws Exception {
		Sheet sheet = workbook.createSheet("Data");
		Row row = sheet.createRow(0);
		String[] names = { "Name", "Qty", "Day", "Ok", "Note", "Half" };
		for (int i = 0; i < names.length; i++) {
			row.createCell(i).setCellValue(names[i]);
		}
		row = sheet.createRow(1);
		row.createCell(0).setCellValue("a,b");
		row.createCell(1).setCellValue(2);
		CellStyle dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
		// POI keeps a date as a plain number, so the date format set on the next line is what
		// marks this cell as a date (2021-03-07) and not as a serial number.
		row.createCell(2).setCellValue(LocalDate.of(2021, 3, 7));
		row.getCell(2).setCellStyle(dateStyle);
		row.createCell(3).setCellValue(true);
		row.createCell(4).setBlank();
		// B2/4 is 2/4, which is the 0.5 the tests expect under "Half".
		row.createCell(5).setCellFormula("B2/4");
		// Row 2 holds only a blank cell in column E, so it exists in the sheet but carries no
		// value. The JSON test expects it dropped, and the CSV test expects it kept as an empty
		// record.
		sheet.createRow(2).createCell(4).setBlank();
		// Row 3 fills only column B, so in JSON every other column of that row is expected as
		// null.
		sheet.createRow(3).createCell(1).setCellValue(2.5);
		workbook.createSheet("Other");
		// Evaluating every formula stores its result in the file, so the parser finds 0.5 in the
		// cell without running a formula itself.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		workbook.close();
		return bytes.toByteArray();
	}

	private static ExcelFileParser parser(byte[] bytes, int rowsToProcess, String filePath) {
		ExcelFileParser fileParser = new ExcelFileParser(new ByteArrayInputStream(bytes), rowsToProcess, 524288000);
		fileParser.setMinInflateRation(0.000001);
		// Only the extension of this name matters to the tests; the data itself always comes from
		// the byte stream.
		fileParser.setMIMEFileTypeFromFilePath(filePath);
		return fileParser;
	}

	@Test
	void listsSheetsOfXlsxAndXls() throws Exception {
		assertEquals(List.of("Data", "Other"), parser(workbook(new XSSFWorkbook()), 3, "a.xlsx").getListOfSheets());
		assertEquals(List.of("Data", "Other"), parser(workbook(new HSSFWorkbook()), 3, "a.xls").getListOfSheets());
	}

	@Test
	void convertsSheetToJSON() throws Exception {
		// With a row limit of -1 both data rows appear. The first row of the sheet gives the JSON
		// keys, and the empty row 2 is missing from the expected output.
		ExcelFileParser fileParser = parser(workbook(new XSSFWorkbook()), -1, "a.xlsx");
		StringWriter writer = new StringWriter();
		fileParser.addSheetSettingsForWriter("Data", true, true, null, writer);
		fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
		fileParser.convertToJSON();
		fileParser.closeWorkbookObject();
		// GregorianCalendar counts months from 0, so 2 is March. Formatting with the parser's own
		// default pattern keeps the test right whatever that pattern is.
		String day = new SimpleDateFormat(ZFileParserConstants.EXCEL_DEFAULT_DATEFORMAT_STRING)
				.format(new GregorianCalendar(2021, 2, 7).getTime());
		// The blank Note cell becomes null, Qty 2 is written without a decimal part, and the
		// formula cell gives its cached 0.5.
		assertEquals("[\n{\"Name\":\"a,b\",\"Qty\":2,\"Day\":\"" + day + "\",\"Ok\":true,\"Note\":null,\"Half\":0.5},\n"
				+ "{\"Name\":null,\"Qty\":2.5,\"Day\":null,\"Ok\":null,\"Note\":null,\"Half\":null}\n]\n", writer.toString());
	}

	@Test
	void convertsSheetToCSVWithLetterHeaderKeepingEmptyRowsUpToLimit() throws Exception {
		ExcelFileParser fileParser = parser(workbook(new XSSFWorkbook()), 3, "a.xlsx");
		StringWriter writer = new StringWriter();
		// With both flags false, the expected CSV gets a letter header A to F, and the name row
		// becomes data. The row limit of 3 stops after the empty row, so the 2.5 row is never
		// written. The pattern yyyy/MM/dd shapes the date.
		fileParser.addSheetSettingsForWriter("Data", false, false, "yyyy/MM/dd", writer);
		fileParser.convertToCSV();
		// Commons CSV quotes "a,b" for its comma. It also always quotes an empty value that is
		// first on a line, which is why the empty row starts with "".
		assertEquals("A,B,C,D,E,F\nName,Qty,Day,Ok,Note,Half\n\"a,b\",2,2021/03/07,true,,0.5\n\"\",,,,,\n",
				writer.toString());
	}

	@Test
	void rejectsSheetTheWorkbookLacks() throws Exception {
		ExcelFileParser fileParser = parser(workbook(new XSSFWorkbook()), 3, "a.xlsx");
		// The unknown sheet name fails as soon as it is registered, before any conversion is
		// called.
		ZFileParserException exception = assertThrows(ZFileParserException.class,
				() -> fileParser.addSheetSettingsForWriter("Missing", true, true, null, new StringWriter()));
		assertEquals(ZFileParserErrorCodes.EXCEL_SHEET_NOT_FOUND, exception.getErrorCode());
	}
}
