/*
 * Runs every sample parser against files under samples/ and against remote OData services, in a
 * fixed order. main opens a single writer over a temp CSV file and passes it to the samples that
 * produce CSV, so the file holds the JSON, XML, OData V4 and OData V2 output in that order. The
 * Excel, HTML and statistical samples convert to JSON, and their output is only logged. Both OData
 * feed samples and the entity-set listing fetch their input through openODataConnection, and each
 * caller disconnects the connection it gets back.
 */
package com.zoho.fileparser;

import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.odata.ODataFileParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVStrategy;

/**
 * Runs each file parser once as a sample. The CSV output goes to one shared writer to a temp
 * file. Per-call string writers hold the output that is logged: the JSON of the JSON-producing
 * parsers, and the JSON and XML files' CSV before it is copied to the shared writer.
 */
public class SampleParserCode {
	
	private static final Logger LOGGER = Logger.getLogger(SampleParserCode.class.getName());
	/**
	 * Can be overridden with a system property at startup. The V2 metadata URL is derived from
	 * this value by getV2MetadataURL rather than configured separately.
	 */
	private static final String ODATA_V2_FEED_URL = System.getProperty("odata.v2.feed.url", "http://odata-provider.example:9393/PublicODataProvider/odata.svc/Customers");
	private static final String ODATA_V4_ROOT_URL = System.getProperty("odata.v4.root.url", "https://services.odata.org/V4/Northwind/Northwind.svc");
	private static final String ODATA_ENTITYSET_NAME = "Customers";
	/**
	 * With the default root this becomes the Northwind service URL followed by "/Customers". The
	 * same root plus "/$metadata" feeds testListODataEntitySets.
	 */
	private static final String ODATA_V4_FEED_URL = ODATA_V4_ROOT_URL + "/" + ODATA_ENTITYSET_NAME;
	
	public static void main(String[] args) throws Exception {
		
		File newFile = ZWebFileUtil.createTempFile("sampleTest", ".csv", "./files/");
		// Closing the writer here flushes everything written by the samples into the temp file. An
		// exception from any sample that rethrows skips the remaining samples, but the resources
		// are still closed.
		try (OutputStream out = new FileOutputStream(newFile);
				OutputStreamWriter os = new OutputStreamWriter(out)) {
		
			// The Excel and HTML samples catch and log failures for each sheet or table, so they
			// never stop main. The statistical, JSON and XML samples wrap failures in
			// RuntimeException, which does stop main.
			testParseExcelFile();
			testParseHtmlFile();
			testParseStatisticalFile(os);
			testParseJsonFile(os);
			testParseXMLFile(os);
			testParseODataV4Feed(os);
			testParseODataV2Feed(os);
			testListODataEntitySets();
		}
	}
	
	/**
	 * Fetches the V4 service's $metadata document as XML and logs the entity set names that the
	 * parser extracts from it.
	 */
	private static void testListODataEntitySets() throws Exception {
		HttpURLConnection metadataConnection = openODataConnection(ODATA_V4_ROOT_URL + "/$metadata",
				"application/xml");
		// The stream is closed by try-with-resources before the finally block disconnects the
		// connection.
		try (InputStream metadataInputStream = metadataConnection.getInputStream()) {
			LOGGER.log(Level.INFO, "ODATA ENTITY SETS: {0}", new Object[] { ODataFileParser
					.getEntitySetNames(metadataInputStream, ZFileParserConstants.ODATA_V4) });
		} finally {
			metadataConnection.disconnect();
		}
	}
	
	private static void testParseODataV4Feed(OutputStreamWriter os) throws Exception {

		HttpURLConnection feedConnection = openODataConnection(ODATA_V4_FEED_URL,
				"application/json");
		try (InputStream feedInputStream = feedConnection.getInputStream()) {
			ODataFileParser fileParser = new ODataFileParser(feedInputStream, os, 3);
			fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
			fileParser.convertToCSV();

			LOGGER.log(Level.INFO, "COLUMNS: {0}", new Object[] { fileParser.getColumnNames() });
		} finally {
			feedConnection.disconnect();
		}
	}
	
	private static void testParseODataV2Feed(OutputStreamWriter os) throws Exception {

		HttpURLConnection feedConnection = openODataConnection(ODATA_V2_FEED_URL,
				"application/json");
		HttpURLConnection metadataConnection;
		// The metadata connection is opened in its own try block so that a failure here still
		// disconnects the feed connection that is already open. Without it, that connection would
		// leak, because the resource block below is never reached.
		try {
			metadataConnection = openODataConnection(getV2MetadataURL(ODATA_V2_FEED_URL), "application/xml");
		} catch (Exception e) {
			feedConnection.disconnect();
			throw e;
		}
		// Both streams close in reverse order of opening. The finally block then disconnects the
		// metadata connection before the feed connection.
		try (InputStream feedInputStream = feedConnection.getInputStream();
				InputStream metadataInputStream = metadataConnection.getInputStream()) {
			ODataFileParser fileParser = new ODataFileParser(feedInputStream, os, 3);
			// Unlike the V4 sample, the V2 feed is converted only after the version and the
			// metadata for the Customers entity set have been set on the parser.
			fileParser.setODataVersion(ZFileParserConstants.ODATA_V2);
			fileParser.setODataMetadata(metadataInputStream, ODATA_ENTITYSET_NAME);
			fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
			fileParser.convertToCSV();

			LOGGER.log(Level.INFO, "COLUMNS: {0}", new Object[] { fileParser.getColumnNames() });
		} finally {
			metadataConnection.disconnect();
			feedConnection.disconnect();
		}
	}

	/**
	 * getResponseCode sends the GET request, so a failure surfaces here rather than in the caller.
	 * Only 200 counts as success. Any other code has its error body read, the connection dropped,
	 * and an IOException thrown that carries the URL, the code and the body. On success the caller
	 * owns the open connection and must disconnect it.
	 */
	private static HttpURLConnection openODataConnection(String odataURL, String acceptHeader) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(odataURL).openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Accept", acceptHeader);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);

		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			String errorResponse = readErrorResponse(connection);
			connection.disconnect();
			throw new IOException(
					"OData request failed for " + odataURL + " with response code " + responseCode + " :: " + errorResponse);
		}
		return connection;
	}

	private static String readErrorResponse(HttpURLConnection connection) {
		try (InputStream errorStream = connection.getErrorStream()) {
			// getErrorStream returns null when the server sent no error body, so the message part
			// of the exception becomes empty.
			if (errorStream == null) {
				return "";
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in 1024-byte chunks until read returns -1, then decodes the collected bytes as
			// UTF-8.
			int length = errorStream.read(buffer);
			while (length != -1) {
				response.write(buffer, 0, length);
				length = errorStream.read(buffer);
			}
			return response.toString("UTF-8");
		} catch (IOException exception) {
			LOGGER.log(Level.FINE, "Failure while reading the OData error response", exception);
			return "";
		}
	}

	// Replaces the last path segment of the feed URL with $metadata
	private static String getV2MetadataURL(String feedURL) {
		// For example, ".../odata.svc/Customers" becomes ".../odata.svc/$metadata". With no '/' at
		// all, lastIndexOf gives -1, the prefix is empty and the result is just "$metadata".
		return feedURL.substring(0, feedURL.lastIndexOf('/') + 1) + "$metadata";
	}
	
	private static void testParseXMLFile(OutputStreamWriter os) throws Exception {
		
		try (StringWriter stringWriter = new StringWriter(); FileInputStream fileInputStream = new FileInputStream("samples/Storesales.xml");) {
			XmlFileParser fileParser = new XmlFileParser(fileInputStream, stringWriter, 3,"./files");
			fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
			fileParser.convertToCSV();

			LOGGER.log(Level.INFO, "OUTPUT: {0}", new Object[] { stringWriter.toString() });
			// The same buffered CSV that was logged is appended to the shared writer, after the
			// JSON sample's output.
			os.write(stringWriter.toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	private static void testParseJsonFile(OutputStreamWriter os) {
		
		String filePath = "samples/sampleJson.json";
		
		try (StringWriter stringWriter = new StringWriter()) {
			JsonFileParser fileParser = new JsonFileParser(filePath, stringWriter, 3);
			fileParser.setJSONDataNodeMapSettings(true, new ArrayList<String>(), new HashMap<String,String>());
			fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
			fileParser.convertToCSV();
			LOGGER.log(Level.INFO, "OUTPUT: {0}", new Object[] { stringWriter.toString() });
			// Appended to the shared temp CSV right after being logged, so the JSON output comes
			// first in the file.
			os.write(stringWriter.toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static void testParseStatisticalFile(OutputStreamWriter os) {

		String filePath = "samples/eventrepository.sas7bdat";
		
		try (StringWriter stringWriter = new StringWriter();FileInputStream fileInputStream = new FileInputStream(filePath);) {
			StatisticalParser fileParser = new StatisticalParser(fileInputStream, stringWriter, 3);
			fileParser.setMIMEFileTypeFromFilePath(filePath);
			fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
			fileParser.setDateTimeFormat(new SimpleDateFormat("dd/MM/yyyy"), new SimpleDateFormat("HH:mm:ss"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
			// Although the shared writer is passed in, this sample writes only to its own
			// StringWriter and the JSON is only logged.
			fileParser.convertToJSON();
			LOGGER.log(Level.INFO, "OUTPUT: {0}", new Object[] { stringWriter.toString() });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private static void testParseExcelFile() throws Exception {
		String filePath = "samples/MultiSheet.xlsx";

		List<String> sheets;
		// This first pass only reads the sheet names. The stream is closed afterwards, and every
		// sheet below gets a new FileInputStream because a consumed stream cannot be rewound.
		try (FileInputStream fileInputStream = new FileInputStream(filePath);) {
		
			ExcelFileParser fileParser = new ExcelFileParser(fileInputStream, 3, 524288000);
			fileParser.setMinInflateRation(0.000001);
			fileParser.setMIMEFileTypeFromFilePath(filePath);
			sheets = fileParser.getListOfSheets();
		}
		for (String sheet : sheets) {
			// Declared outside the try block so that the finally block can close the workbook even
			// when conversion throws. It stays null if the constructor itself fails.
			ExcelFileParser fileParser = null;
			try (StringWriter stringWriter = new StringWriter(); FileInputStream fileInputStream = new FileInputStream(filePath);) {
				fileParser = new ExcelFileParser(fileInputStream, 3, 524288000);
				fileParser.setMinInflateRation(0.000001);
				fileParser.setMIMEFileTypeFromFilePath(filePath);
				fileParser.addSheetSettingsForWriter(sheet, true, true,null, stringWriter);
				fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
				fileParser.convertToJSON();

				LOGGER.log(Level.INFO, "OUTPUT: {0}", new Object[] { stringWriter.toString() });
			} catch (Exception e) {
				// A failing sheet is logged and the loop moves on to the next sheet.
				LOGGER.log(Level.SEVERE, "Failure while doing test parse", e);
			} finally{
				if (fileParser != null) {
					fileParser.closeWorkbookObject();
				}
			}
		}
	}

	private static void testParseHtmlFile() {
		// One parser serves every table. Each pass points it at one table name and a fresh
		// StringWriter before converting, and a failing table is logged without stopping the
		// others.
		HtmlFileParser fileParser = new HtmlFileParser("samples/Multi-htmlTable.html", 3);
		List<String> tables = fileParser.getListOfTables();
		for (String table : tables) {
			try (StringWriter stringWriter = new StringWriter();) {
				fileParser.setHTMLTableNameForWriter(table, stringWriter);
				fileParser.setCSVStrategy(CSVStrategy.DEFAULT_STRATEGY);
				fileParser.convertToJSON();
				LOGGER.log(Level.INFO, "OUT: {0}", new Object[] { stringWriter.toString() });
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failure while doing test parse", e);
			}
		}
	}
}
