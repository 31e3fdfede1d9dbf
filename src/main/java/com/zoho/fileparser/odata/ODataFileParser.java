/*
 * Converts an OData feed read from an input stream into CSV or JSON text on a writer, choosing a
 * V2 or V4 reader by the resolved version. Each conversion first resolves the version from the
 * explicit setting, then from supplied metadata, then by detection on the feed stream. A
 * version-specific writer then reads the columns and entities and prints one row per entity. Row
 * and UTF-8 byte counts live in shared fields that drive periodic flushes, the size cap and the
 * optional row limit. Setters take effect only if called before conversion, and getNextLink is
 * meaningful only after convertToCSV.
 */
package com.zoho.fileparser.odata;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.json.JSONArray;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;

public class ODataFileParser implements FileParser
{
	private static final Logger LOGGER = Logger.getLogger(ODataFileParser.class.getName()); // NO I18N

	private final int rowsToFlush = ZFileParserConstants.ROW_TO_FLUSH_WRITER;
	private final InputStream sourceFileInputStream;
	private final Writer outputWriter;
	private final int rowsToProcess;
	/**
	 * Locale-default time formatter, passed only to the V2 CSV value formatter.
	 */
	private final DateFormat timeFormat = SimpleDateFormat.getTimeInstance();

	private CSVStrategy csvStrategy;
	/**
	 * Shared by every value formatter on both paths; setDateFormat replaces it.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(ZFileParserConstants.ODATA_DEFAULT_DATEFORMAT);
	/**
	 * Byte cap of 100 * 1024 * 1024 = 104,857,600, compared against bytesWritten after each row.
	 */
	private long maxFileSize = 100 * 1024 * 1024;
	/**
	 * Null means the version is resolved on the first conversion; the resolved value is then
	 * cached here.
	 */
	private String odataVersion = null;
	private InputStream metadataInputStream = null;
	/**
	 * Parsed lazily from metadataInputStream by resolveMetadata; the two setODataMetadata
	 * overloads each clear the other source, so at most one is set.
	 */
	private ODataMetadata metadata = null;
	private String entitySetName = null;

	/**
	 * Replaced by the reader's lists on each conversion; the getters return these same list
	 * objects.
	 */
	private List<String> columnNames = new ArrayList<>();
	private List<String> columnTypes = new ArrayList<>();

	/**
	 * Neither counter is ever reset, so a second conversion on this instance continues counting
	 * toward rowsToProcess and maxFileSize.
	 */
	private int writeRowCount;
	private long bytesWritten;
	private boolean writeHeader = true;
	/**
	 * Set only by the CSV paths; convertToJSON leaves it as it was.
	 */
	private String nextPageLink;

	public ODataFileParser(InputStream sourceFileInputStream, Writer outputWriter, int rowsToProcess)
	{
		// The version detector and every feed reader read from this one wrapped stream.
		this.sourceFileInputStream = ODataFileParserUtil.toResettableStream(sourceFileInputStream);
		this.outputWriter = outputWriter;
		this.rowsToProcess = rowsToProcess;
		this.csvStrategy = CSVStrategy.DEFAULT_STRATEGY;
	}

	public ODataFileParser(InputStream sourceFileInputStream, Writer outputWriter)
	{
		// -1 disables the row limit, since isRowLimitReached only applies when rowsToProcess !=
		// -1.
		this(sourceFileInputStream, outputWriter, -1);
	}

	public static JSONArray getEntitySetNames(InputStream metadataStream, String versionHint)
	{
		return ODataFileParserUtil.getEntitySetNames(metadataStream, versionHint);
	}

	/**
	 * Lists the entity set names from an already-parsed metadata object.
	 *
	 * @param metadata parsed metadata
	 * @return JSON array with entity set names
	 */
	public static JSONArray getEntitySetNames(ODataMetadata metadata)
	{
		return ODataFileParserUtil.getEntitySetNames(metadata);
	}

	/**
	 * Overrides the OData version instead of relying on auto-detection.
	 *
	 * @param odataVersion the OData version, e.g. {@code "2.0"} or {@code "4.0"}
	 */
	public void setODataVersion(String odataVersion)
	{
		this.odataVersion = odataVersion;
	}

	/**
	 * Sets the metadata used to parse OData V2 feeds.
	 *
	 * @param metadataInputStream metadata XML stream
	 * @param entitySetName entity set to parse from the feed
	 */
	public void setODataMetadata(InputStream metadataInputStream, String entitySetName)
	{
		this.metadataInputStream = metadataInputStream;
		// Clearing the cached object makes resolveMetadata parse the new stream on its next call.
		this.metadata = null;
		this.entitySetName = entitySetName;
	}

	/**
	 * Sets already-parsed metadata, avoiding a re-parse.
	 *
	 * @param metadata parsed metadata
	 * @param entitySetName entity set to parse from the feed
	 */
	public void setODataMetadata(ODataMetadata metadata, String entitySetName)
	{
		this.metadata = metadata;
		// Nulling the stream makes resolveMetadata return this object instead of parsing.
		this.metadataInputStream = null;
		this.entitySetName = entitySetName;
	}

	public void setCSVStrategy(CSVStrategy csvStrategy)
	{
		this.csvStrategy = csvStrategy;
	}

	public void setDateFormat(String dateFormat)
	{
		this.dateFormat = new SimpleDateFormat(dateFormat);
	}

	public void setMaxFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public void setWriteHeader(boolean writeHeader)
	{
		// When false, prepareCsvHeader skips only the header line and still allows data rows; JSON
		// output ignores this flag.
		this.writeHeader = writeHeader;
	}

	/**
	 * Returns the {@code next} link of the page from the last parsed feed, or
	 * {@code null} when the feed was the final page.
	 */
	public String getNextLink()
	{
		return nextPageLink;
	}

	public List<String> getColumnNames()
	{
		return columnNames;
	}

	public List<String> getColumnTypes()
	{
		return columnTypes;
	}

	@Override
	public void convertToCSV() throws Exception
	{
		// Reset first so a failed conversion cannot leave a link from an earlier page to be
		// reported.
		nextPageLink = null;
		try
		{
			// A new printer is built per call around the same writer, using the current strategy.
			CSVPrinter csvPrinter = new CSVPrinter(outputWriter);
			csvPrinter.setStrategy(csvStrategy);

			// Any version other than the V2 constant, including unrecognised detected values,
			// takes the V4 path.
			if (ZFileParserConstants.ODATA_V2.equals(resolveODataVersion()))
			{
				writeV2FeedAsCSV(csvPrinter);
			}
			else
			{
				writeV4FeedAsCSV(csvPrinter);
			}

			outputWriter.flush();
		}
		catch (ZFileParserException odataParserException)
		{
			// Rethrown unchanged so its own error code is not wrapped a second time.
			throw odataParserException;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Failure while parsing the OData feed to CSV", exception);
			// Other failures, including the IOException thrown by checkFileSizeLimit, surface as
			// ODATA_PARSER_FAILED.
			throw new ZFileParserException(ZFileParserErrorCodes.ODATA_PARSER_FAILED, null, exception, exception.getMessage());
		}
	}

	@Override
	public void convertToJSON() throws Exception
	{
		try
		{
			if (ZFileParserConstants.ODATA_V2.equals(resolveODataVersion()))
			{
				writeV2FeedAsJSON();
			}
			else
			{
				writeV4FeedAsJSON();
			}

			outputWriter.flush();
		}
		catch (ZFileParserException odataParserException)
		{
			throw odataParserException;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Failure while parsing the OData feed to JSON", exception);
			throw new ZFileParserException(ZFileParserErrorCodes.ODATA_PARSER_FAILED, null, exception, exception.getMessage());
		}
	}

	private ODataMetadata resolveMetadata()
	{
		// Parses at most once per metadata source; later calls return the cached object, or null
		// when no metadata was set.
		if (metadata == null && metadataInputStream != null)
		{
			metadata = ODataMetadata.parse(metadataInputStream, odataVersion);
		}
		return metadata;
	}

	private String resolveODataVersion() throws IOException
	{
		// If only a metadata stream was set, it is parsed here with a null version hint, and its
		// reported version is used.
		if (odataVersion == null)
		{
			ODataMetadata suppliedMetadata = resolveMetadata();
			odataVersion = suppliedMetadata != null ? suppliedMetadata.getVersion()
			                                        : ODataFileParserUtil.detectODataVersion(sourceFileInputStream);
			LOGGER.log(Level.FINE, "Resolved OData version :: {0}", odataVersion);
		}
		return odataVersion;
	}

	private void writeV4FeedAsCSV(CSVPrinter csvPrinter) throws Exception
	{
		// Try-with-resources closes the V4 reader on both an early return and an exception.
		try (ODataV4FeedReader feedReader = new ODataV4FeedReader(sourceFileInputStream))
		{
			feedReader.readColumnDetails();
			setColumnDetails(feedReader.getColumnNames(), feedReader.getColumnTypes());
			// No columns means the page has no entities, so no header or rows are written, but the
			// next link is still captured.
			if (!prepareCsvHeader(csvPrinter))
			{
				nextPageLink = feedReader.getNextLink();
				return;
			}

			ClientEntity entity = feedReader.nextEntity();
			while (entity != null)
			{
				// Cells follow the header order, and columnTypes is indexed in parallel, so both
				// lists must have the same length.
				for (int index = 0; index < columnNames.size(); index++)
				{
					printValue(csvPrinter, ODataFileParserUtil
					    .formatV4ValueForCSV(entity.getProperty(columnNames.get(index)), columnTypes.get(index), dateFormat));
				}

				// A true result means the row limit was hit; the next link is still recorded
				// although later entities stay unread.
				if (endCSVRow(csvPrinter))
				{
					nextPageLink = feedReader.getNextLink();
					return;
				}
				entity = feedReader.nextEntity();
			}
			nextPageLink = feedReader.getNextLink();
		}
	}

	private void writeV2FeedAsCSV(CSVPrinter csvPrinter) throws Exception
	{
		// resolveMetadata may pass null here when no metadata was supplied.
		ODataV2FeedReader feedReader = new ODataV2FeedReader(sourceFileInputStream, resolveMetadata(), entitySetName);
		// The V2 reader loads the whole feed into entries before any output, unlike the V4 pull
		// loop.
		feedReader.readFeed();
		setColumnDetails(feedReader.getColumnNames(), feedReader.getColumnTypes());
		if (!prepareCsvHeader(csvPrinter))
		{
			nextPageLink = feedReader.getNextLink();
			return;
		}

		for (ODataEntry entry : feedReader.getEntries())
		{
			Map<String, Object> properties = entry.getProperties();
			for (int index = 0; index < columnNames.size(); index++)
			{
				printValue(csvPrinter,
				    ODataFileParserUtil.formatV2ValueForCSV(properties.get(columnNames.get(index)), columnTypes.get(index), dateFormat, timeFormat));
			}
			if (endCSVRow(csvPrinter))
			{
				nextPageLink = feedReader.getNextLink();
				return;
			}
		}
		nextPageLink = feedReader.getNextLink();
	}

	private void writeV4FeedAsJSON() throws Exception
	{
		try (ODataV4FeedReader feedReader = new ODataV4FeedReader(sourceFileInputStream))
		{
			feedReader.readColumnDetails();
			setColumnDetails(feedReader.getColumnNames(), feedReader.getColumnTypes());
			// No empty-column check is made here, so a feed without entities yields an empty array
			// "[\n\n]\n".
			outputWriter.write("[\n");
			// Starts false so writeJSONRow adds the ",\n" separator only from the second row
			// onward.
			boolean rowWritten = false;
			ClientEntity entity = feedReader.nextEntity();
			while (entity != null)
			{
				JSONOrderedObject row = new JSONOrderedObject();
				for (String columnName : columnNames)
				{
					row.put(columnName, ODataFileParserUtil.formatV4ValueForJSON(entity.getProperty(columnName), dateFormat));
				}
				rowWritten = writeJSONRow(row, rowWritten);
				// The row limit is checked after writing, so the limiting row is always included.
				if (isRowLimitReached())
				{
					break;
				}
				entity = feedReader.nextEntity();
			}
			// Written only when the loop ends normally; an exception leaves the array unterminated
			// in the writer.
			outputWriter.write("\n]\n"); // NO I18N
		}
	}

	private void writeV2FeedAsJSON() throws Exception
	{
		ODataV2FeedReader feedReader = new ODataV2FeedReader(sourceFileInputStream, resolveMetadata(), entitySetName);
		feedReader.readFeed();
		setColumnDetails(feedReader.getColumnNames(), feedReader.getColumnTypes());
		outputWriter.write("[\n");
		boolean rowWritten = false;
		for (ODataEntry entry : feedReader.getEntries())
		{
			Map<String, Object> properties = entry.getProperties();
			JSONOrderedObject row = new JSONOrderedObject();
			for (String columnName : columnNames)
			{
				row.put(columnName, ODataFileParserUtil.formatV2ValueForJSON(properties.get(columnName), dateFormat));
			}
			rowWritten = writeJSONRow(row, rowWritten);
			if (isRowLimitReached())
			{
				break;
			}
		}
		outputWriter.write("\n]\n");
	}

	private void setColumnDetails(List<String> columnNames, List<String> columnTypes)
	{
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
	}

	private boolean prepareCsvHeader(CSVPrinter csvPrinter)
	{
		if (columnNames.isEmpty())
		{
			LOGGER.log(Level.INFO, "No entity is present in the OData feed page, skipping CSV row output");
			return false;
		}
		else if (writeHeader)
		{
			columnNames.forEach(csvPrinter::print);
			csvPrinter.println();
		}
		return true;
	}

	private void printValue(CSVPrinter csvPrinter, String value)
	{
		csvPrinter.print(value);
		// Only cell text is counted; quotes, separators, line breaks and the header are not. For
		// example, "café" adds 5 bytes, because é takes two bytes in UTF-8.
		bytesWritten += value.getBytes(StandardCharsets.UTF_8).length;
	}

	private boolean endCSVRow(CSVPrinter csvPrinter) throws IOException
	{
		csvPrinter.println();
		writeRowCount++;
		// The count is incremented before the flush check, so with rowsToFlush = 500 flushes
		// happen after rows 500, 1000, and so on.
		flushOnRowCount();
		// Throws only after the row is written: with a 100-byte cap and 40-byte rows, the third
		// row brings the total to 120 and triggers the exception.
		checkFileSizeLimit();
		return isRowLimitReached();
	}

	private boolean writeJSONRow(JSONOrderedObject row, boolean isRowAlreadyWritten) throws IOException
	{
		if (isRowAlreadyWritten)
		{
			outputWriter.write(",\n"); // NO I18N
		}
		String data = row.toJSONString();
		outputWriter.write(data);
		// The separators and brackets are not counted toward the size limit.
		bytesWritten += data.getBytes(StandardCharsets.UTF_8).length;
		writeRowCount++;
		flushOnRowCount();
		checkFileSizeLimit();
		// Always true, which the caller stores as rowWritten to turn on separators.
		return true;
	}

	private void flushOnRowCount() throws IOException
	{
		if (writeRowCount % rowsToFlush == 0)
		{
			outputWriter.flush();
		}
	}

	private void checkFileSizeLimit() throws IOException
	{
		if (bytesWritten >= maxFileSize)
		{
			throw new IOException("File size exceeded the limit."); // NO I18N
		}
	}

	private boolean isRowLimitReached()
	{
		// With rowsToProcess = 10, output stops after the tenth row; with 0, one row is still
		// written, because the check runs after each write.
		return rowsToProcess != -1 && writeRowCount >= rowsToProcess;
	}
}
