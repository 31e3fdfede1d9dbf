/*
 * Writes an HTML page with three tables to a temporary file before each test. The tests check how
 * HtmlFileParser names the tables, converts one table to JSON or CSV, and reports a missing table
 * or file. Each parser is built with a row limit of 2, which caps the data rows of every
 * conversion.
 */
package com.zoho.fileparser.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.org.apache.commons.csv.CSVStrategy;

class HtmlFileParserTest {

	@TempDir
	Path dir;

	private HtmlFileParser parser;

	@BeforeEach
	void writeFile() throws Exception {
		Path file = dir.resolve("tables.html");
		Files.writeString(file, "<html><body>"
				+ "<table id='people'><tr><th>name</th><th>age</th></tr>"
				+ "<tr><td> Ann </td><td>30</td></tr><tr><td>Bob</td><td>25</td></tr></table>"
				+ "<table name='pets'><tr><td>pet</td><td>kind</td></tr><tr><td>Rex</td><td>dog, big</td></tr>"
				+ "<tr><td>Tom</td><td>cat</td></tr><tr><td>Kim</td><td>fish</td></tr></table>"
				+ "<table><tr><td>x</td></tr></table></body></html>");
		// With the limit of 2, the third data row of the pets table (Kim, fish) is never written.
		parser = new HtmlFileParser(file.toString(), 2);
	}

	@Test
	void listsTablesByIdNameOrPlace() {
		// A table is named by its id, else by its name attribute, else by "htmlTable_" and its
		// 1-based position, so the third table is htmlTable_3.
		assertEquals(List.of("people", "pets", "htmlTable_3"), parser.getListOfTables());
	}

	@Test
	void convertsTableWithThToJSON() throws Exception {
		StringWriter writer = new StringWriter();
		parser.setHTMLTableNameForWriter("people", writer);
		parser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
		parser.convertToJSON();
		// The spaces around " Ann " are trimmed, and the numbers stay JSON strings.
		assertEquals("[\n{\"name\":\"Ann\",\"age\":\"30\"},\n{\"name\":\"Bob\",\"age\":\"25\"}\n]\n", writer.toString());
	}

	@Test
	void convertsTableWithoutThToCSVAfterAnotherTableUpToRowLimit() throws Exception {
		// Converting people first checks that the same parser can switch to another table
		// afterwards.
		parser.setHTMLTableNameForWriter("people", new StringWriter());
		parser.convertToJSON();
		StringWriter writer = new StringWriter();
		parser.setHTMLTableNameForWriter("pets", writer);
		parser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
		parser.convertToCSV();
		// Pets has no th cells, so its first row gives the header. "dog, big" is quoted because it
		// holds the delimiter.
		assertEquals("pet,kind\nRex,\"dog, big\"\nTom,cat\n", writer.toString());
	}

	@Test
	void failsOnMissingTableOrFile() {
		assertEquals(ZFileParserErrorCodes.HTML_TABLE_NOT_FOUND, assertThrows(ZFileParserException.class,
				() -> parser.setHTMLTableNameForWriter("cars", new StringWriter())).getErrorCode());
		// A missing file fails in the constructor already, before any table is chosen.
		assertEquals(ZFileParserErrorCodes.HTML_PARSER_FAILED, assertThrows(ZFileParserException.class,
				() -> new HtmlFileParser(dir.resolve("none.html").toString(), -1)).getErrorCode());
	}
}
