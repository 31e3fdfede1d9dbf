/*
 * Feeds OData JSON feeds, V4 and V2, from in-memory strings to ODataFileParser and checks their
 * CSV and JSON output and the next-page link kept after conversion. It also checks metadata
 * parsing with version detection, and the error codes for absent or mismatched metadata, an
 * unknown entity set and a size limit. A V4 feed converts on its own. A V2 feed needs
 * setODataMetadata with an entity set before conversion, as errorPaths shows.
 */
package com.zoho.fileparser.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ODataFileParserTest {

	private static final String V4_FEED = "{\"@odata.context\":\"http://h/s/$metadata#People\",\"value\":["
			+ "{\"Name\":\"Smith, J\",\"Id\":1},{\"Name\":\"Ann\",\"Id\":2}],\"@odata.nextLink\":\"http://h/s/People?$skip=2\"}";

	/**
	 * V2 verbose form: entities under d.results and the next page under d.__next. Born is
	 * \/Date(86400000)\/ in the JSON text, which is one day after the epoch in milliseconds.
	 */
	private static final String V2_FEED = "{\"d\":{\"results\":[{\"ID\":1,\"Born\":\"\\/Date(86400000)\\/\"}],"
			+ "\"__next\":\"http://h/s/Ps?$skiptoken=1\"}}";

	/**
	 * EDMX 1.0 with DataServiceVersion 2.0, declaring the set Ps of type S.P, keyed by ID, with
	 * Born as Edm.DateTime.
	 */
	private static final String V2_METADATA = "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">"
			+ "<edmx:DataServices m:DataServiceVersion=\"2.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
			+ "<Schema Namespace=\"S\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
			+ "<EntityType Name=\"P\"><Key><PropertyRef Name=\"ID\"/></Key><Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/>"
			+ "<Property Name=\"Born\" Type=\"Edm.DateTime\"/></EntityType>"
			+ "<EntityContainer Name=\"C\" m:IsDefaultEntityContainer=\"true\"><EntitySet Name=\"Ps\" EntityType=\"S.P\"/></EntityContainer>"
			+ "</Schema></edmx:DataServices></edmx:Edmx>";

	/**
	 * EDMX 4.0 with only the set People; no type S.P is declared.
	 */
	private static final String V4_METADATA = "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">"
			+ "<edmx:DataServices><Schema Namespace=\"S\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
			+ "<EntityContainer Name=\"C\"><EntitySet Name=\"People\" EntityType=\"S.P\"/></EntityContainer>"
			+ "</Schema></edmx:DataServices></edmx:Edmx>";

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void v4FeedToCSVQuotesValuesAndKeepsNextLink() throws Exception {
		StringWriter out = new StringWriter();
		ODataFileParser parser = new ODataFileParser(stream(V4_FEED), out);
		parser.convertToCSV();
		// "Smith, J" is quoted for its comma, and the columns follow the key order of the first
		// entity.
		assertEquals("Name,Id\n\"Smith, J\",1\nAnn,2\n", out.toString());
		// The next link can still be read after the conversion has finished.
		assertEquals("http://h/s/People?$skip=2", parser.getNextLink());
	}

	@Test
	void v4FeedToJSONKeepsKeyOrderUpToRowLimit() throws Exception {
		StringWriter out = new StringWriter();
		// With a row limit of 1, only the first entity is expected.
		new ODataFileParser(stream(V4_FEED), out, 1).convertToJSON();
		assertEquals("[\n{\"Name\":\"Smith, J\",\"Id\":1}\n]\n", out.toString());
	}

	@Test
	void v2FeedWithMetadataToCSVAndJSON() throws Exception {
		// The expected date is formatted in the JVM's default zone with the same pattern that
		// v2Parser hands the parser, so the test holds in any zone.
		String born = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(86400000L));
		StringWriter csv = new StringWriter();
		ODataFileParser parser = v2Parser(csv, V2_METADATA, "Ps");
		parser.convertToCSV();
		// Olingo V2 hands the properties over in a HashMap, so the columns come in its order.
		assertEquals("Born,ID\n" + born + ",1\n", csv.toString());
		assertEquals("http://h/s/Ps?$skiptoken=1", parser.getNextLink());

		StringWriter json = new StringWriter();
		// v2Parser builds a new stream on each call, so this second parser reads the feed from its
		// start.
		v2Parser(json, V2_METADATA, "Ps").convertToJSON();
		assertEquals("[\n{\"Born\":\"" + born + "\",\"ID\":1}\n]\n", json.toString());
	}

	private static ODataFileParser v2Parser(StringWriter out, String metadata, String entitySet) {
		ODataFileParser parser = new ODataFileParser(stream(V2_FEED), out);
		parser.setODataMetadata(stream(metadata), entitySet);
		parser.setDateFormat("yyyy-MM-dd HH:mm");
		return parser;
	}

	@Test
	void entitySetNamesWithDetectedVersion() {
		ODataMetadata v2 = ODataMetadata.parse(stream(V2_METADATA), null);
		// The V2 metadata is EDMX 1.0, yet the version is expected to be 2.0, the
		// DataServiceVersion.
		assertEquals("2.0", v2.getVersion());
		assertEquals("[\"Ps\"]", v2.getEntitySetNames().toString());
		ODataMetadata v4 = ODataMetadata.parse(stream(V4_METADATA), null);
		assertEquals("4.0", v4.getVersion());
		assertEquals("[\"People\"]", v4.getEntitySetNames().toString());
	}

	@Test
	void errorPaths() {
		// A V2 feed without metadata fails at conversion, not at construction.
		assertCode(ZFileParserErrorCodes.ODATA_METADATA_REQUIRED,
				new ODataFileParser(stream(V2_FEED), new StringWriter())::convertToCSV);

		ODataFileParser mismatch = new ODataFileParser(stream(V2_FEED), new StringWriter());
		// Declaring version 2.0 and then handing over parsed V4 metadata must fail as a mismatch
		// once conversion starts.
		mismatch.setODataVersion("2.0");
		mismatch.setODataMetadata(ODataMetadata.parse(stream(V4_METADATA), null), "People");
		assertCode(ZFileParserErrorCodes.ODATA_METADATA_VERSION_MISMATCH, mismatch::convertToCSV);

		// The unknown set "Nope" is accepted by setMetadata and only fails when the feed is
		// converted.
		assertCode(ZFileParserErrorCodes.INVALID_ODATA_FEED, v2Parser(new StringWriter(), V2_METADATA, "Nope")::convertToJSON);

		ODataFileParser tooBig = new ODataFileParser(stream(V4_FEED), new StringWriter());
		// A limit of 5, far below the feed's length, makes the conversion fail with
		// ODATA_PARSER_FAILED.
		tooBig.setMaxFileSize(5);
		assertCode(ZFileParserErrorCodes.ODATA_PARSER_FAILED, tooBig::convertToCSV);
	}

	private static void assertCode(ZFileParserErrorCodes code, Executable call) {
		assertEquals(code, assertThrows(ZFileParserException.class, call).getErrorCode());
	}
}
