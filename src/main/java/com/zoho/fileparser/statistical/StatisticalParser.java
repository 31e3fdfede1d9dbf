/*
 * Chooses a SAS or SPSS reader from the file type taken from the path, then streams rows from the
 * input into a RowWriter until the input ends or the row limit is reached. Each value is mapped by
 * its column's format. Temporal values become Dates counted in UTC and are formatted with clones
 * of the caller's formats, SPSS whole numbers become Longs, and missing values become null. Read
 * errors turn into the unchecked STATISTICAL_PARSER_FAILED.
 */
package com.zoho.fileparser.statistical;

import com.bedatadriven.spss.SpssDataFileReader;
import com.bedatadriven.spss.SpssVariable;
import com.epam.parso.Column;
import com.epam.parso.SasFileReader;
import com.epam.parso.date.SasTemporalFormatter;
import com.epam.parso.impl.SasFileReaderImpl;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import za.org.apache.commons.csv.CSVStrategy;

/**
 * Converts a SAS (.sas7bdat) or SPSS (.sav) data file to CSV or JSON, one column per variable in
 * file order. Numbers stay numbers, missing values are null (an empty CSV cell), and variables
 * with a date, time or date-time format are written with the formats of
 * {@link #setDateTimeFormat}.
 */
public class StatisticalParser implements FileParser {

	private static final Logger LOGGER = Logger.getLogger(StatisticalParser.class.getName());

	/** Seconds from 14 October 1582, where SPSS counts dates from, to 1 January 1970. */
	private static final long SPSS_EPOCH_OFFSET_SECONDS = 12219379200L;

	/** SPSS print format types: DATE, ADATE, JDATE, MOYR, QYR, WKYR, EDATE, SDATE. */
	private static final Set<Integer> SPSS_DATE_TYPES = Set.of(20, 23, 24, 28, 29, 30, 38, 39);

	/** SPSS print format types: TIME, MTIME. */
	private static final Set<Integer> SPSS_TIME_TYPES = Set.of(21, 40);

	/** SPSS print format types: DATETIME, YMDHMS. */
	private static final Set<Integer> SPSS_DATETIME_TYPES = Set.of(22, 41);

	private final InputStream source;
	private final Writer outputWriter;
	private final int rowsToProcess;
	/**
	 * Used only in the message for an unknown file type.
	 */
	private String filePath;
	/**
	 * Stays null until setMIMEFileTypeFromFilePath is called, and with null, convert throws
	 * STATISTICAL_FILETYPE_NOT_SUPPORTED.
	 */
	private String fileType;
	private CSVStrategy csvStrategy = CSVStrategy.DEFAULT_STRATEGY;
	/**
	 * These are UTC clones made by setDateTimeFormat, and they stay null until it is called.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateTimeFormat;

	/**
	 * @param source the data file; read, not closed
	 * @param outputWriter receives the output; flushed, not closed
	 * @param rowsToProcess -1 for all rows, else the most rows written
	 */
	public StatisticalParser(InputStream source, Writer outputWriter, int rowsToProcess) {
		this.source = source;
		this.outputWriter = outputWriter;
		this.rowsToProcess = rowsToProcess;
	}

	/** Takes the file type from the extension: .sas7bdat is SAS, .sav SPSS. */
	public void setMIMEFileTypeFromFilePath(String filePath) {
		this.filePath = filePath;
		String lowerCasePath = filePath.toLowerCase(Locale.ROOT);
		// Locale.ROOT keeps the lowercasing the same in every default locale.
		fileType = lowerCasePath.endsWith(".sas7bdat") ? ZFileParserConstants.SAS_FILETYPE
				: lowerCasePath.endsWith(".sav") ? ZFileParserConstants.SPSS_FILETYPE : null;
	}

	public void setCSVStrategy(CSVStrategy csvStrategy) {
		this.csvStrategy = csvStrategy;
	}

	/**
	 * Sets the formats of date, time and date-time values; needed before converting a file that
	 * has any. The values are formatted as UTC wall-clock times, whatever the formats' time zone.
	 */
	public void setDateTimeFormat(SimpleDateFormat dateFormat, SimpleDateFormat timeFormat,
			SimpleDateFormat dateTimeFormat) {
		this.dateFormat = inUTC(dateFormat);
		this.timeFormat = inUTC(timeFormat);
		this.dateTimeFormat = inUTC(dateTimeFormat);
	}

	/**
	 * @throws ZFileParserException STATISTICAL_FILETYPE_NOT_SUPPORTED with no known file type,
	 *         STATISTICAL_PARSER_FAILED when the file can't be read
	 */
	@Override
	public void convertToCSV() throws IOException {
		convert(true);
	}

	/**
	 * @throws ZFileParserException STATISTICAL_FILETYPE_NOT_SUPPORTED with no known file type,
	 *         STATISTICAL_PARSER_FAILED when the file can't be read
	 */
	@Override
	public void convertToJSON() throws IOException {
		convert(false);
	}

	/**
	 * toCSV set to true writes CSV: convertToCSV passes true and convertToJSON passes false.
	 */
	private void convert(boolean toCSV) throws IOException {
		if (ZFileParserConstants.SAS_FILETYPE.equals(fileType)) {
			convertSAS(toCSV);
		} else if (ZFileParserConstants.SPSS_FILETYPE.equals(fileType)) {
			convertSPSS(toCSV);
		} else {
			throw new ZFileParserException(ZFileParserErrorCodes.STATISTICAL_FILETYPE_NOT_SUPPORTED,
					new Object[] { filePath }, null);
		}
	}

	private RowWriter startRows(boolean toCSV, List<String> header) throws IOException {
		return toCSV ? RowWriter.forCSV(outputWriter, csvStrategy, header, rowsToProcess)
				: RowWriter.forJSON(outputWriter, header, rowsToProcess);
	}

	private void convertSAS(boolean toCSV) throws IOException {
		SasFileReader reader = new SasFileReaderImpl(source);
		List<Column> columns = reader.getColumns();
		if (columns.isEmpty()) {
			// parso only logs what it can't read, leaving no columns.
			throw readFailed(null);
		}
		RowWriter rowWriter = startRows(toCSV, columns.stream().map(Column::getName).collect(Collectors.toList()));
		Object[] row;
		// The limit is checked before reading, so with a rowsToProcess of 2 the third row is never
		// read from the stream.
		while (!rowWriter.isRowLimitReached() && (row = readSASRow(reader)) != null) {
			List<Object> values = new ArrayList<>();
			for (int index = 0; index < row.length; index++) {
				// The column's format name, not the value's Java type, decides how a value is
				// written.
				values.add(sasValue(columns.get(index).getFormat().getName(), row[index]));
			}
			rowWriter.writeRow(values);
		}
		rowWriter.finish();
	}

	/** parso gives numbers, text, dates as Date and times as seconds. */
	private Object sasValue(String format, Object value) {
		if (value == null) {
			return null;
		} else if (SasTemporalFormatter.isDateFormat(format)) {
			return dateFormat.format((Date) value);
		} else if (SasTemporalFormatter.isDateTimeFormat(format)) {
			return dateTimeFormat.format((Date) value);
		} else if (SasTemporalFormatter.isTimeFormat(format)) {
			// Times arrive as seconds from midnight: 45000 becomes 45,000,000 ms, which a UTC
			// HH:mm:ss format shows as 12:30:00.
			return timeFormat.format(new Date(Math.round(((Number) value).doubleValue() * 1000)));
		}
		return value;
	}

	private void convertSPSS(boolean toCSV) throws IOException {
		SpssDataFileReader reader;
		try {
			reader = new SpssDataFileReader(source);
		} catch (IOException e) {
			throw readFailed(e);
		}
		// A text longer than 255 bytes is one variable followed by segment variables.
		List<SpssVariable> variables = reader.getVariables().stream()
				.filter(variable -> !variable.isVeryLongStringSegment()).collect(Collectors.toList());
		RowWriter rowWriter = startRows(toCSV,
				variables.stream().map(SpssVariable::getVariableName).collect(Collectors.toList()));
		while (!rowWriter.isRowLimitReached() && readSPSSCase(reader)) {
			List<Object> values = new ArrayList<>();
			for (SpssVariable variable : variables) {
				values.add(spssValue(reader, variable));
			}
			rowWriter.writeRow(values);
		}
		rowWriter.finish();
	}

	private Object spssValue(SpssDataFileReader reader, SpssVariable variable) {
		int index = variable.getIndex();
		// Text variables get no missing-value check, and very long strings are read whole.
		if (!variable.isNumeric()) {
			return variable.isVeryLongString() ? reader.getVeryLongStringValue(index) : reader.getStringValue(index);
		}
		double value = reader.getDoubleValue(index);
		// Both the system-missing value and the variable's own missing values become null.
		if (reader.isSystemMissing(index) || variable.isMissing(value)) {
			return null;
		}
		int type = variable.getPrintFormat().getType();
		if (SPSS_DATE_TYPES.contains(type)) {
			// Subtracting the offset moves to the Unix epoch: a value of 12219379200 gives 0 ms,
			// which is 1 January 1970, and each further 86400 adds one day.
			return dateFormat.format(new Date(Math.round((value - SPSS_EPOCH_OFFSET_SECONDS) * 1000)));
		} else if (SPSS_DATETIME_TYPES.contains(type)) {
			return dateTimeFormat.format(new Date(Math.round((value - SPSS_EPOCH_OFFSET_SECONDS) * 1000)));
		} else if (SPSS_TIME_TYPES.contains(type)) {
			// Time formats count seconds without an epoch, so there is no shift. A value of 90000
			// is more than a day and shows as 01:00:00 with HH:mm:ss.
			return timeFormat.format(new Date(Math.round(value * 1000)));
		}
		// A value of 3.0 is written as the Long 3, so it prints without ".0", while 2.5 stays a
		// Double.
		return value == (long) value ? (Object) (long) value : value;
	}

	/**
	 * Turns the checked IOException into STATISTICAL_PARSER_FAILED so the read can sit in the loop
	 * condition; a null result ends the loop.
	 */
	private static Object[] readSASRow(SasFileReader reader) {
		try {
			return reader.readNext();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	private static boolean readSPSSCase(SpssDataFileReader reader) {
		try {
			return reader.readNextCase();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw readFailed(...) and the
	 * compiler sees the branch end. A null cause gives the code's message alone.
	 */
	private static ZFileParserException readFailed(IOException cause) {
		LOGGER.log(Level.SEVERE, "Failure while reading the statistical data file", cause);
		return new ZFileParserException(ZFileParserErrorCodes.STATISTICAL_PARSER_FAILED, null, cause,
				cause == null ? null : cause.getMessage());
	}

	private static SimpleDateFormat inUTC(SimpleDateFormat format) {
		// Changing the zone on a clone leaves the caller's format object untouched. UTC shows the
		// Date's epoch-based wall clock unshifted.
		SimpleDateFormat utcFormat = (SimpleDateFormat) format.clone();
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcFormat;
	}
}
