/*
 * Checks that XmlFileParser turns repeated elements into rows of CSV or JSON, and how a row's own
 * text competes with attributes and fields shared from elsewhere. The directory given for
 * temporary files must be empty afterwards, after success and after failure alike.
 */
package com.zoho.fileparser.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.fileparser.exception.ZFileParserException;

import za.org.apache.commons.csv.CSVStrategy;

class XmlFileParserTest {

	@TempDir
	Path dir;

	private InputStream xml() {
		return new ByteArrayInputStream(("<stores>\n <store id=\"1\"><name>A</name><sales>10</sales></store>\n"
				+ " <store id=\"2\"><name>B</name><sales>007</sales></store>\n</stores>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void convertsXmlToCsvThroughTheJsonParser() throws Exception {
		StringWriter out = new StringWriter();
		// The row limit of 3 is above the two stores, so both are written.
		XmlFileParser parser = new XmlFileParser(xml(), out, 3, dir.toString());
		parser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
		parser.convertToCSV();
		// The id attribute of store fills the "store" column, and "007" keeps its leading zeros in
		// CSV.
		assertEquals("store,name,sales\n1,A,10\n2,B,007\n", out.toString());
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void convertsXmlToJson() throws Exception {
		StringWriter out = new StringWriter();
		new XmlFileParser(xml(), out, 3, dir.toString()).convertToJSON();
		// In JSON, 10 is expected as a number while "007" stays a string.
		assertEquals("[\n{\"store\":1,\"name\":\"A\",\"sales\":10},\n{\"store\":2,\"name\":\"B\",\"sales\":\"007\"}\n]\n",
				out.toString());
	}

	@Test
	void rowTextReplacesAnAttributeOrSharedFieldOfTheSameName() throws Exception {
		StringWriter out = new StringWriter();
		// This constructor takes no row limit.
		new XmlFileParser(new ByteArrayInputStream(("<doc><info><region>North</region></info>"
				+ "<store><region>South</region><price currency=\"USD\">10</price></store>"
				+ "<store><price currency=\"EUR\">20</price></store></doc>").getBytes(StandardCharsets.UTF_8)), out, dir.toString())
				.convertToJSON();
		// The first store's own region South wins over the shared info/region North. The second
		// store, which has none, gets North. The price text replaces the currency attribute.
		assertEquals("[\n{\"region\":\"South\",\"price\":10},\n{\"region\":\"North\",\"price\":20}\n]\n", out.toString());
	}

	@Test
	void malformedXmlLeavesNoTemporaryFile() {
		XmlFileParser parser = new XmlFileParser(new ByteArrayInputStream("<stores><store>".getBytes(StandardCharsets.UTF_8)),
				new StringWriter(), dir.toString());
		assertThrows(ZFileParserException.class, parser::convertToCSV);
		// The truncated XML must fail without leaving a file in the temporary directory.
		assertEquals(0, dir.toFile().list().length);
	}
}
