package com.zoho.fileparser.constants;

/**
 * Interface fields are implicitly public, static and final, including any declared without final.
 */
public interface ZFileParserConstants {
		
	/**
	 * The value specifies after how many rows an inflated parsed data must be flushed into file
	 */
	public static final int ROW_TO_FLUSH_WRITER = 50;
	
	/**
	 * The value specifies how many rows have to be  sampled during inferring data type
	 */
	public static final int DEFAULT_SAMPLE_ROW_COUNT = -1; 
	
	/**
	 * The value specifies what will be ByteArray override limit, if ByteArray override is unset in library
	 * */
	public static int DEFAULT_BYTEARRAY_OVERRIDE_VALUE = 150*1024*1024;//150MB
	
	/**
	 * The fileType value for SAS file
	 */
	public static final String SAS_FILETYPE = "SAS";
	
	/**
	 * The fileType value for SPSS file
	 */
	public static final String SPSS_FILETYPE = "SPSS";
	
	/**
	 * The fileType value for JSON file
	 */
	public static final String JSON_FILETYPE = "JSON";
	
	/**
	 * The fileType value for XML file
	 */
	public static final String XML_FILETYPE = "XML";
	
	/**
	 * The fileType value for xls file
	 */
	public static final String XLS_FILETYPE = "XLS";
	
	/**
	 * The fileType value for xlsx file
	 */
	public static final String XLSX_FILETYPE = "XLSX";
	
	/**
	 * The fileType value for HTML file
	 */
	public static final String HTML_FILETYPE = "HTML";
	
	/**
	 * The fileType value for PARQUET file
	 */
	public static final String PARQUET_FILETYPE = "PARQUET";

	/**
	 * The fileType value for OData files
	 */
	public static final String ODATA_FILETYPE = "ODATA";

	/**
	 * The OData v2 version string
	 */
	public static final String ODATA_V2 = "2.0";

	/**
	 * The OData v4 version string
	 */
	public static final String ODATA_V4 = "4.0";

	/**
	 * The default temporal format used while converting OData feeds to CSV
	 */
	public static final String ODATA_DEFAULT_DATEFORMAT = "dd/MM/yyyy HH:mm:ss";

	/**
	 * The maximum number of bytes sniffed from the beginning of an OData file
	 * to detect the protocol version
	 */
	public static final int ODATA_VERSION_SNIFF_LIMIT = 8192;
	
	/**
	 * SEPERATOR ID AND NAME FOR HTML TABLE FORMAT
	 */
	//enter your table id <table id="table001"> (eg)
	public static final String TABLE_ID ="id";
	
	/**
	 * Holds the same string as ATTRIBUTE_NAME, but the two are separate constants.
	 */
	public static final String TABLE_NAME = "name";
	
	public static final String DEFAULT_TABLE_PREFIX = "htmlTable_";
	
	/**
	 * These filters are the HTML element names table, th, tr and td.
	 */
	public static final String TABLE_FILTER_NAME ="table";
	
	public static final String RSS_TAG_FILTER ="rss";
	
	public static final String TABLE_HEADER_FILTER ="th";
	
	public static final String TABLE_ROW_FILTER ="tr";
	
	public static final String TABLE_DATA_FILTER ="td";
	
	/**
	 * Example: "07 Mar 2021 14:05:09". The MMM month abbreviation depends on the formatter's
	 * locale.
	 */
	public static final String EXCEL_DEFAULT_DATEFORMAT_STRING = "dd MMM yyyy HH:mm:ss";
	
	public static final String OOXML_NOT_SUPPORTED_ERROR_MESSAGE = "Strict OOXML isn't currently supported";
	
	public static final String ATTRIBUTE_SHEET = "sheet";
	
	public static final String ATTRIBUTE_NAME = "name";
	
}
