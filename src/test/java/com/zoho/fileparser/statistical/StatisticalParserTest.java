/*
 * Runs StatisticalParser on a SAS and an SPSS sample file, and on bytes that are neither, checking
 * JSON and CSV output, error codes and messages. Every parser comes from parser(), which sets the
 * file type from the path, the CSV strategy and the date, time and date-time formats. All parsers
 * write into the writer field, which JUnit makes anew for each test because it creates one test
 * instance per test method.
 */
package com.zoho.fileparser.statistical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import za.org.apache.commons.csv.CSVStrategy;

class StatisticalParserTest {

	/**
	 * Shared by parser() and the assertions, so a test reads back exactly what its own conversion
	 * wrote.
	 */
	private final StringWriter writer = new StringWriter();

	private StatisticalParser parser(InputStream source, String filePath, int rowsToProcess) {
		StatisticalParser parser = new StatisticalParser(source, writer, rowsToProcess);
		// The file type comes from the extension, which is how "data.csv" below is refused.
		parser.setMIMEFileTypeFromFilePath(filePath);
		parser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Dates are UTC midnights: in a zone west of UTC they must not show the day before.
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		// The three formats go in as date, time and date-time. Only the date one is set to a zone
		// west of UTC, to check that a stored UTC midnight still shows its own day.
		parser.setDateTimeFormat(dateFormat, new SimpleDateFormat("HH:mm:ss"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
		return parser;
	}

	@Test
	void convertsSASToJSON() throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		String path = "samples/eventrepository.sas7bdat";
		try (InputStream source = new FileInputStream(path)) {
			// With a row limit of 2, only the first two observations are expected.
			parser(source, path, 2).convertToJSON();
		}
		assertEquals("[\n{\"Sepal_Length\":5.1,\"Sepal_Width\":3.5,\"Petal_Length\":1.4,\"Petal_Width\":0.2,\"Species\":\"setosa\"},\n"
				+ "{\"Sepal_Length\":4.9,\"Sepal_Width\":3,\"Petal_Length\":1.4,\"Petal_Width\":0.2,\"Species\":\"setosa\"}\n]\n",
				writer.toString());
	}

	/** amount 99 is a declared missing value; the last name is a 300-byte text, stored in two segments. */
	@Test
	void convertsSPSSToCSV() throws Exception {
		String path = "src/test/resources/com/zoho/fileparser/statistical/sample.sav";
		try (InputStream source = new FileInputStream(path)) {
			parser(source, path, -1).convertToCSV();
		}
		// The declared-missing amount and Ben's absent day both come out as empty fields. 7 is
		// written without a decimal part, and 29/02/2000 checks a leap day.
		assertEquals("name,amount,day\nAsha,12.5,07/03/2021\nBen,7,\nC" + "x".repeat(299) + ",,29/02/2000\n",
				writer.toString());
	}

	@Test
	void rejectsUnknownTypeAndUnreadableFiles() {
		ZFileParserException unknown = assertThrows(ZFileParserException.class,
				() -> parser(new ByteArrayInputStream(new byte[8]), "data.csv", -1).convertToJSON());
		assertEquals(ZFileParserErrorCodes.STATISTICAL_FILETYPE_NOT_SUPPORTED, unknown.getErrorCode());
		// The message carries the path that was given.
		assertEquals("The statistical file type is not known: data.csv", unknown.getMessage());
		for (String path : new String[] { "data.sav", "data.sas7bdat" }) {
			ZFileParserException unreadable = assertThrows(ZFileParserException.class,
					() -> parser(new ByteArrayInputStream("name,amount\n".getBytes()), path, -1).convertToCSV());
			assertEquals(ZFileParserErrorCodes.STATISTICAL_PARSER_FAILED, unreadable.getErrorCode());
		}
		// None of the failing runs may have written anything.
		assertEquals("", writer.toString());
	}
}
