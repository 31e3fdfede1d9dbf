/*
 * Shared output stage for the parsers. A parser opens a RowWriter with forCSV or forJSON, which
 * writes the header row or the opening bracket at once. It then calls writeRow for each row,
 * checking isRowLimitReached before each one, and ends with finish. The row count kept here drives
 * the JSON separators, the periodic flush and the row limit.
 */
package com.zoho.fileparser;

import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;

/**
 * Writes rows of values under a header, either as CSV (the header row, then the rows, a null an
 * empty cell) or as a JSON array of row objects keyed by the header (a null stays null). The
 * writer is flushed every ROW_TO_FLUSH_WRITER rows and by {@link #finish()}, and left open.
 */
public class RowWriter {

	private final Writer writer;
	private final List<String> header;
	private final CSVPrinter csvPrinter;
	private final int rowsToProcess;
	/**
	 * Counts rows written so far; the CSV header row is not counted.
	 */
	private int rowCount;

	private RowWriter(Writer writer, List<String> header, CSVPrinter csvPrinter, int rowsToProcess) {
		this.writer = writer;
		this.header = header;
		this.csvPrinter = csvPrinter;
		this.rowsToProcess = rowsToProcess;
	}

	/** Starts CSV output and writes the header row. rowsToProcess -1 means no row limit. */
	public static RowWriter forCSV(Writer writer, CSVStrategy csvStrategy, List<String> header, int rowsToProcess) {
		CSVPrinter csvPrinter = new CSVPrinter(writer);
		csvPrinter.setStrategy(csvStrategy);
		header.forEach(csvPrinter::print);
		csvPrinter.println();
		return new RowWriter(writer, header, csvPrinter, rowsToProcess);
	}

	/** Starts JSON output with the array's opening bracket. rowsToProcess -1 means no row limit. */
	public static RowWriter forJSON(Writer writer, List<String> header, int rowsToProcess) throws IOException {
		writer.write("[\n");
		return new RowWriter(writer, header, null, rowsToProcess);
	}

	/** Writes one row, its values paired with the header by place. */
	public void writeRow(List<?> values) throws IOException {
		if (csvPrinter != null) {
			for (Object value : values) {
				csvPrinter.print(value == null ? "" : String.valueOf(value));
			}
			csvPrinter.println();
		} else {
			JSONOrderedObject row = new JSONOrderedObject();
			for (int index = 0; index < header.size(); index++) {
				// Short rows are padded with null and values past the header are dropped, whereas
				// CSV prints every value given.
				row.put(header.get(index), index < values.size() ? values.get(index) : null);
			}
			// A comma goes before every row but the first. Two rows give "[\n{..},\n{..}\n]\n",
			// and no rows give "[\n\n]\n".
			writer.write(rowCount > 0 ? ",\n" + row.toJSONString() : row.toJSONString());
		}
		rowCount++;
		if (rowCount % ZFileParserConstants.ROW_TO_FLUSH_WRITER == 0) {
			writer.flush();
		}
	}

	/** True once rowsToProcess rows have been written. */
	public boolean isRowLimitReached() {
		// -1 turns the limit off. A limit of 0 reports reached before any row, so nothing is
		// written.
		return rowsToProcess != -1 && rowCount >= rowsToProcess;
	}

	/** Closes the JSON array where there is one and flushes the writer, leaving it open. */
	public void finish() throws IOException {
		if (csvPrinter == null) {
			writer.write("\n]\n");
		}
		writer.flush();
	}
}
