/*
 * Parses the whole HTML file once in the constructor and indexes every table element, nested ones
 * included, by name. A caller lists the names, selects one table and its writer, then converts.
 * Each conversion re-reads the selected table into a header and data rows of cell text and hands
 * them to a RowWriter. The selected table and writer are the state shared between selection and
 * conversion.
 */
package com.zoho.fileparser.html;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.RowWriter;
import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import za.org.apache.commons.csv.CSVStrategy;

/**
 * Converts the tables of an HTML file to JSON or CSV, one table at a time. A table is named by its
 * id, else its name, else DEFAULT_TABLE_PREFIX and its place among the file's tables.
 */
public class HtmlFileParser implements FileParser {

	private final Map<String, Element> tables = new LinkedHashMap<>();
	private final int rowsToProcess;
	private Element table;
	private Writer writer;
	private CSVStrategy csvStrategy = CSVStrategy.DEFAULT_STRATEGY;

	/**
	 * Parses the HTML file. rowsToProcess -1 means all data rows.
	 *
	 * @throws ZFileParserException HTML_PARSER_FAILED when the file can't be read
	 */
	public HtmlFileParser(String filePath, int rowsToProcess) {
		this.rowsToProcess = rowsToProcess;
		Elements htmlTables;
		try {
			htmlTables = Jsoup.parse(new File(filePath)).getElementsByTag(ZFileParserConstants.TABLE_FILTER_NAME);
		} catch (IOException e) {
			throw new ZFileParserException(ZFileParserErrorCodes.HTML_PARSER_FAILED, null, e, e.getMessage());
		}
		// The index counts every table, named or not, so the third table with no id or name gets
		// DEFAULT_TABLE_PREFIX plus "3". getElementsByTag also returns nested tables, which are
		// listed separately.
		for (int index = 0; index < htmlTables.size(); index++) {
			Element htmlTable = htmlTables.get(index);
			String name = htmlTable.attr(ZFileParserConstants.TABLE_ID);
			if (name.isEmpty()) {
				name = htmlTable.attr(ZFileParserConstants.TABLE_NAME);
			}
			if (name.isEmpty()) {
				name = ZFileParserConstants.DEFAULT_TABLE_PREFIX + (index + 1);
			}
			// putIfAbsent keeps the first table with a repeated name, so later tables with that
			// name cannot be selected.
			tables.putIfAbsent(name, htmlTable);
		}
	}

	/** The names of the file's tables, in document order. */
	public List<String> getListOfTables() {
		return new ArrayList<>(tables.keySet());
	}

	/**
	 * Selects the table to convert and the writer it goes to.
	 *
	 * @throws ZFileParserException HTML_TABLE_NOT_FOUND when the file has no table of that name
	 */
	public void setHTMLTableNameForWriter(String tableName, Writer writer) {
		if (!tables.containsKey(tableName)) {
			throw new ZFileParserException(ZFileParserErrorCodes.HTML_TABLE_NOT_FOUND, new Object[] { tableName }, null);
		}
		table = tables.get(tableName);
		this.writer = writer;
	}

	/** Sets the strategy of the CSV output. */
	public void setCSVStrategy(CSVStrategy csvStrategy) {
		this.csvStrategy = csvStrategy;
	}

	/** Writes the selected table as CSV: the header row, then the data rows; flushes the writer. */
	@Override
	public void convertToCSV() throws IOException {
		// setHTMLTableNameForWriter must run first, because table and writer are null until then.
		// rows.get(0) is the header; it always exists but may be empty.
		List<List<String>> rows = readRows();
		writeRows(RowWriter.forCSV(writer, csvStrategy, rows.get(0), rowsToProcess), rows);
	}

	/** Writes the selected table as a JSON array of row objects keyed by the header; flushes the writer. */
	@Override
	public void convertToJSON() throws IOException {
		List<List<String>> rows = readRows();
		// Values are written as cell text and never typed. In JSON, a data row longer than the
		// header loses its extra cells, while CSV keeps them.
		writeRows(RowWriter.forJSON(writer, rows.get(0), rowsToProcess), rows);
	}

	private static void writeRows(RowWriter rowWriter, List<List<String>> rows) throws IOException {
		// subList skips the header at index 0. The limit is checked before each row, so a
		// rowsToProcess of 2 writes exactly the first two data rows.
		for (List<String> row : rows.subList(1, rows.size())) {
			if (rowWriter.isRowLimitReached()) {
				break;
			}
			rowWriter.writeRow(row);
		}
		rowWriter.finish();
	}

	/**
	 * The selected table's header, then its data rows: the header is the th cells of the first row
	 * with any, else the first row's td cells; every other row with td cells is a data row. Rows
	 * of tables nested in it are left out.
	 */
	private List<List<String>> readRows() {
		// getElementsByTag finds rows at any depth, including inside thead and tbody. Keeping only
		// rows whose nearest table is this one drops the rows of nested tables.
		List<Element> tableRows = table.getElementsByTag(ZFileParserConstants.TABLE_ROW_FILTER).stream()
				.filter(row -> row.closest(ZFileParserConstants.TABLE_FILTER_NAME) == table)
				.collect(Collectors.toList());
		Element headerRow = null;
		List<String> header = new ArrayList<>();
		// The first row that has th cells becomes the header even if td rows come before it; those
		// earlier rows stay data rows.
		for (Element row : tableRows) {
			header = cells(row, ZFileParserConstants.TABLE_HEADER_FILTER);
			if (!header.isEmpty()) {
				headerRow = row;
				break;
			}
		}
		// If there is no th cell anywhere, the first row's td cells form the header. An empty
		// table leaves headerRow null and the header an empty list.
		if (headerRow == null && !tableRows.isEmpty()) {
			headerRow = tableRows.get(0);
			header = cells(headerRow, ZFileParserConstants.TABLE_DATA_FILTER);
		}
		List<List<String>> rows = new ArrayList<>();
		rows.add(header);
		for (Element row : tableRows) {
			List<String> values = cells(row, ZFileParserConstants.TABLE_DATA_FILTER);
			// Rows without td cells, such as extra th-only rows, are dropped.
			if (row != headerRow && !values.isEmpty()) {
				rows.add(values);
			}
		}
		return rows;
	}

	/** The trimmed text of the row's cells of the given tag. */
	private static List<String> cells(Element row, String cellTag) {
		// Only direct children count, so elements nested inside a cell add no cells. colspan is
		// not read, so a spanning cell counts as one cell.
		return row.children().stream().filter(cell -> cell.normalName().equals(cellTag)).map(Element::text)
				.collect(Collectors.toList());
	}
}
