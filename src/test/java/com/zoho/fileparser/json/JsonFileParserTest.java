/*
 * Writes JSON to a temporary file and checks how JsonFileParser flattens nested records into rows
 * of CSV or JSON. The tests cover how a list of kept nodes, renamed headers and a fixed column
 * order shape that output, and that broken or missing files fail. setJSONDataNodeMapSettings and
 * setFixedColumnOrder are called on a new parser before its conversion. In NESTED, the two arrays
 * of objects multiply: items (2) times sizes (2) gives 4 rows for the first record, and the second
 * record adds one more, 5 in all.
 */
package com.zoho.fileparser.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.org.apache.commons.csv.CSVStrategy;

class JsonFileParserTest {

	// one record of 2 x 2 rows (two arrays of objects), then one plain record
	private static final String NESTED = "[{'id':1,'tags':['a','b'],'address':{'city':'X','zip':'1'},"
			+ "'items':[{'sku':'p'},{'sku':'q'}],'sizes':[{'size':'S'},{'size':'M'}]},{'id':2,'note':null}]";

	@TempDir
	Path dir;

	private String file(String json) throws Exception {
		// Single quotes turn into double quotes so the Java strings need no escapes; as a result,
		// a test JSON text can hold no literal apostrophe.
		return Files.writeString(dir.resolve("in.json"), json.replace('\'', '"')).toString();
	}

	@Test
	void convertsNestedJsonToCsvUpToTheRowLimit() throws Exception {
		StringWriter out = new StringWriter();
		// The row limit of 3 cuts the 5 rows after the third, so no row from the second record is
		// written.
		JsonFileParser parser = new JsonFileParser(file(NESTED), out, 3);
		parser.setJSONDataNodeMapSettings(true, new ArrayList<String>(), new HashMap<String, String>());
		parser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
		parser.convertToCSV();
		// The scalar array tags is joined as "a, b" and quoted for its comma. The header uses the
		// last name of each path, and note is expected even though no written row comes from its
		// record.
		assertEquals("id,tags,city,zip,sku,size,note\n1,\"a, b\",X,1,p,S,\n1,\"a, b\",X,1,p,M,\n"
				+ "1,\"a, b\",X,1,q,S,\n", out.toString());
		// The node list keeps the full dotted paths that the CSV header shortened.
		assertEquals(List.of("id", "tags", "address.city", "address.zip", "items.sku", "sizes.size", "note"),
				parser.getParsedJSONNodesAsList());
	}

	@Test
	void keepsListedNodesWithMappedHeadersAndFixedOrderFirst() throws Exception {
		StringWriter out = new StringWriter();
		JsonFileParser parser = new JsonFileParser(file(NESTED), out, -1);
		// With false and a list, only the listed nodes are expected as columns, and address.city
		// is renamed City.
		parser.setJSONDataNodeMapSettings(false, List.of("id", "address.city", "items.sku"),
				Map.of("address.city", "City"));
		// The name "missing" matches no node and does not appear in the header; items.sku comes
		// first and the other kept columns follow.
		parser.setFixedColumnOrder(List.of("items.sku", "missing"));
		parser.convertToCSV();
		// sizes is not kept, yet the first record still gives 4 rows (p, p, q, q). The second
		// record has no items, so its first field is an empty value, quoted as "" because it
		// starts the line.
		assertEquals("items.sku,id,City\np,1,X\np,1,X\nq,1,X\nq,1,X\n\"\",2,\n", out.toString());
	}

	@Test
	void convertsASingleObjectToJson() throws Exception {
		StringWriter out = new StringWriter();
		JsonFileParser parser = new JsonFileParser(file("{'a':{'b':1.5},'c':null,'d':'x/y'}"), out, -1);
		parser.setJSONDataNodeMapSettings(true, new ArrayList<String>(), new HashMap<String, String>());
		parser.convertToJSON();
		// A single object counts as one record. Nested a.b gives the key b, null stays null, and
		// the slash is expected escaped as \/.
		assertEquals("[\n{\"b\":1.5,\"c\":null,\"d\":\"x\\/y\"}\n]\n", out.toString());
	}

	@Test
	void failsOnAFileThatIsNotJsonOrMissing() throws Exception {
		// Both a truncated text and a path with no file must end in JSON_PARSER_FAILED. The lambda
		// covers the constructor as well as convertToCSV, so the failure may come from either.
		for (String path : new String[] { file("{'a':"), dir.resolve("none.json").toString() }) {
			ZFileParserException e = assertThrows(ZFileParserException.class,
					() -> new JsonFileParser(path, new StringWriter(), -1).convertToCSV());
			assertEquals(ZFileParserErrorCodes.JSON_PARSER_FAILED, e.getErrorCode());
		}
	}
}
