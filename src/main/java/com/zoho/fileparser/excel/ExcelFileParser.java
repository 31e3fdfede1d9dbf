/*
 * Reads one XLS or XLSX workbook on the first call that needs it and writes each registered sheet
 * through its own RowWriter. The expected order of calls is: set the file type and limits, list
 * the sheets, register sheets with addSheetSettingsForWriter, then convert. Registered sheets are
 * written in that order, each as wide as its widest row, with typed cell values. The workbook
 * object is shared by all these calls, and the caller must release it with closeWorkbookObject.
 */
package com.zoho.fileparser.excel;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.RowWriter;
import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import za.org.apache.commons.csv.CSVStrategy;

/**
 * Lists the sheets of an XLS or XLSX workbook and converts the added sheets to CSV or JSON, each
 * sheet to its own writer. The workbook is read at first use and kept until
 * {@link #closeWorkbookObject()}.
 */
public class ExcelFileParser implements FileParser {

	private static final Logger LOGGER = Logger.getLogger(ExcelFileParser.class.getName());

	private final InputStream workbookStream;
	private final int rowsToProcess;
	/**
	 * Holds sheets in the order added, and convert writes them in this order. If one sheet fails,
	 * the remaining sheets are not written, while earlier sheets stay written.
	 */
	private final List<SheetSettings> sheetSettings = new ArrayList<>();
	private CSVStrategy csvStrategy = CSVStrategy.DEFAULT_STRATEGY;
	/**
	 * Stays null until setMIMEFileTypeFromFilePath is called. It only has an effect if set before
	 * the workbook is first read, because getWorkbook reads the workbook once and keeps it.
	 */
	private String fileType;
	private Workbook workbook;

	/**
	 * @param rowsToProcess data rows per sheet, -1 for all
	 * @param byteArrayMaxOverride the largest byte array POI may allocate
	 */
	public ExcelFileParser(InputStream workbookStream, int rowsToProcess, int byteArrayMaxOverride) {
		this.workbookStream = workbookStream;
		this.rowsToProcess = rowsToProcess;
		// This is a static POI setting, so it holds for every workbook read in the JVM, not just
		// this one; the same is true of the inflate ratio below.
		IOUtils.setByteArrayMaxOverride(byteArrayMaxOverride);
	}

	/** Sets POI's zip bomb guard, the least compressed-to-inflated ratio allowed. */
	public void setMinInflateRation(double minInflateRatio) {
		ZipSecureFile.setMinInflateRatio(minInflateRatio);
	}

	/** Reads the workbook as XLS or XLSX by the path's extension; otherwise POI detects the type. */
	public void setMIMEFileTypeFromFilePath(String filePath) {
		// Lowercasing lets ".XLSX" match too. Any other extension leaves fileType null.
		String path = filePath.toLowerCase();
		fileType = path.endsWith(".xls") ? ZFileParserConstants.XLS_FILETYPE
				: path.endsWith(".xlsx") ? ZFileParserConstants.XLSX_FILETYPE : null;
	}

	public void setCSVStrategy(CSVStrategy csvStrategy) {
		this.csvStrategy = csvStrategy;
	}

	/** The sheet names in workbook order. */
	public List<String> getListOfSheets() {
		List<String> sheets = new ArrayList<>();
		// Calling this reads the workbook if it has not been read yet.
		getWorkbook().forEach(sheet -> sheets.add(sheet.getSheetName()));
		return sheets;
	}

	/**
	 * Adds a sheet to convert to the writer.
	 *
	 * @param isFirstRowHeader the first row names the columns, otherwise their letters do
	 * @param skipEmptyRows leaves out rows with no value
	 * @param dateFormat SimpleDateFormat pattern of date cells, EXCEL_DEFAULT_DATEFORMAT_STRING when null
	 */
	public void addSheetSettingsForWriter(String sheetName, boolean isFirstRowHeader, boolean skipEmptyRows,
			String dateFormat, Writer writer) {
		// Reading the workbook here means a bad file fails at registration, before any output is
		// written.
		Sheet sheet = getWorkbook().getSheet(sheetName);
		if (sheet == null) {
			throw new ZFileParserException(ZFileParserErrorCodes.EXCEL_SHEET_NOT_FOUND, new Object[] { sheetName }, null);
		}
		// Each sheet gets its own SimpleDateFormat, so sheets may use different patterns.
		sheetSettings.add(new SheetSettings(sheet, isFirstRowHeader, skipEmptyRows, new SimpleDateFormat(
				dateFormat == null ? ZFileParserConstants.EXCEL_DEFAULT_DATEFORMAT_STRING : dateFormat), writer));
	}

	@Override
	public void convertToCSV() throws Exception {
		convert(false);
	}

	@Override
	public void convertToJSON() throws Exception {
		convert(true);
	}

	/** Closes the workbook, if it was read. */
	public void closeWorkbookObject() throws IOException {
		if (workbook != null) {
			workbook.close();
		}
	}

	private Workbook getWorkbook() {
		if (workbook == null) {
			try {
				workbook = ZFileParserConstants.XLS_FILETYPE.equals(fileType) ? new HSSFWorkbook(workbookStream)
						: ZFileParserConstants.XLSX_FILETYPE.equals(fileType) ? new XSSFWorkbook(workbookStream)
						: WorkbookFactory.create(workbookStream);
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Failure while reading the Excel workbook", exception);
				String message = String.valueOf(exception.getMessage());
				// String.valueOf turns a null message into "null", so contains cannot fail. A
				// message naming strict OOXML maps to its own code; anything else becomes
				// EXCEL_PARSER_FAILED.
				throw new ZFileParserException(message.contains(ZFileParserConstants.OOXML_NOT_SUPPORTED_ERROR_MESSAGE)
						? ZFileParserErrorCodes.EXCEL_STRICT_OOXML_NOT_SUPPORTED
						: ZFileParserErrorCodes.EXCEL_PARSER_FAILED, null, exception, message);
			}
		}
		return workbook;
	}

	private void convert(boolean toJSON) {
		try {
			for (SheetSettings settings : sheetSettings) {
				writeSheet(settings, toJSON);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Failure while converting the Excel workbook", exception);
			// Every failure, including a ZFileParserException thrown while writing, comes out as
			// EXCEL_PARSER_FAILED with the cause attached.
			throw new ZFileParserException(ZFileParserErrorCodes.EXCEL_PARSER_FAILED, null, exception, exception.getMessage());
		}
	}

	private void writeSheet(SheetSettings settings, boolean toJSON) throws IOException {
		Sheet sheet = settings.sheet;
		int columnCount = 0;
		for (Row row : sheet) {
			// getLastCellNum is one past the last cell's index and -1 for a row with no cells, so
			// the maximum over all rows is the column count. A row ending in column C gives 3.
			columnCount = Math.max(columnCount, row.getLastCellNum());
		}
		int rowIndex = sheet.getFirstRowNum();
		// The header is the sheet's first physical row, and data starts after it. Without a
		// header, that first row is data.
		Row headerRow = settings.isFirstRowHeader ? sheet.getRow(rowIndex++) : null;
		List<String> header = new ArrayList<>();
		for (int column = 0; column < columnCount; column++) {
			Object name = headerRow == null ? null : getCellValue(headerRow.getCell(column), settings.dateFormat);
			// A missing or blank header cell falls back to its column letter: column 0 is "A" and
			// column 27 is "AB".
			header.add(name == null ? CellReference.convertNumToColString(column) : String.valueOf(name));
		}

		RowWriter rowWriter = toJSON ? RowWriter.forJSON(settings.writer, header, rowsToProcess)
				: RowWriter.forCSV(settings.writer, csvStrategy, header, rowsToProcess);
		// Rows are walked by index, so a gap between rows yields an all-null row. The limit counts
		// only written rows, so empty rows dropped by skipEmptyRows do not use it up.
		for (; rowIndex <= sheet.getLastRowNum() && !rowWriter.isRowLimitReached(); rowIndex++) {
			Row row = sheet.getRow(rowIndex);
			List<Object> values = new ArrayList<>();
			boolean isEmpty = true;
			for (int column = 0; column < columnCount; column++) {
				Object value = row == null ? null : getCellValue(row.getCell(column), settings.dateFormat);
				isEmpty &= value == null;
				values.add(value);
			}
			if (!isEmpty || !settings.skipEmptyRows) {
				rowWriter.writeRow(values);
			}
		}
		rowWriter.finish();
	}

	// Formulas give their cached value; blank, error and missing cells give null.
	private static Object getCellValue(Cell cell, SimpleDateFormat dateFormat) {
		if (cell == null) {
			return null;
		}
		// A formula cell is typed by its cached result.
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case NUMERIC:
			// The date check comes first because dates are stored as numbers.
			if (DateUtil.isCellDateFormatted(cell)) {
				return dateFormat.format(cell.getDateCellValue());
			}
			double number = cell.getNumericCellValue();
			long wholeNumber = (long) number;
			// A value of 3.0 gives the Long 3, so whole numbers print without ".0", while 2.5
			// stays the Double 2.5.
			return wholeNumber == number ? (Object) wholeNumber : (Object) number;
		default:
			return null;
		}
	}

	/**
	 * Holds per-sheet options captured at registration. The Sheet belongs to the shared workbook,
	 * so it is valid only until closeWorkbookObject.
	 */
	private static class SheetSettings {
		private final Sheet sheet;
		private final boolean isFirstRowHeader;
		private final boolean skipEmptyRows;
		private final SimpleDateFormat dateFormat;
		private final Writer writer;

		SheetSettings(Sheet sheet, boolean isFirstRowHeader, boolean skipEmptyRows, SimpleDateFormat dateFormat,
				Writer writer) {
			this.sheet = sheet;
			this.isFirstRowHeader = isFirstRowHeader;
			this.skipEmptyRows = skipEmptyRows;
			this.dateFormat = dateFormat;
			this.writer = writer;
		}
	}
}
