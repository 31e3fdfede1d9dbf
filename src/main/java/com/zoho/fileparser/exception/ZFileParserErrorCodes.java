/*
 * Each constant carries a fixed MessageFormat pattern that ZFileParserException fills with its
 * arguments. The codes are grouped by parser: OData, JSON, XML, Excel, HTML and statistical.
 */
package com.zoho.fileparser.exception;

/**
 * The error codes of the file parsers, each with its message. A {0} in a message is filled with
 * the first argument the exception is given.
 */
public enum ZFileParserErrorCodes {

	ODATA_PARSER_FAILED("Failure while parsing the OData feed"),
	ODATA_METADATA_REQUIRED("The OData metadata and entity set name are required to parse an OData V2 feed"),
	INVALID_ODATA_FEED("The OData feed or metadata is not valid"),
	ODATA_METADATA_VERSION_MISMATCH("An OData V2 feed needs V2 metadata, but the metadata was read as version {0}"),
	JSON_PARSER_FAILED("Failure while parsing the JSON file"),
	XML_PARSER_FAILED("Failure while parsing the XML file"),
	EXCEL_PARSER_FAILED("Failure while parsing the Excel workbook"),
	/**
	 * The {0} here receives the sheet name the caller asked for.
	 */
	EXCEL_SHEET_NOT_FOUND("The workbook has no sheet named {0}"),
	EXCEL_STRICT_OOXML_NOT_SUPPORTED("Strict OOXML workbooks are not supported"),
	HTML_PARSER_FAILED("Failure while parsing the HTML file"),
	HTML_TABLE_NOT_FOUND("The HTML file has no table named {0}"),
	STATISTICAL_PARSER_FAILED("Failure while parsing the statistical data file"),
	/**
	 * The {0} here is the path given to setMIMEFileTypeFromFilePath.
	 */
	STATISTICAL_FILETYPE_NOT_SUPPORTED("The statistical file type is not known: {0}");

	/**
	 * MessageFormat reads an apostrophe in a pattern as a quote character, so a message containing
	 * one would lose text.
	 */
	private final String message;

	ZFileParserErrorCodes(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
