/*
 * An unchecked exception that joins a code's formatted message and an optional detail with " :: ",
 * keeping the code so callers can branch on it.
 */
package com.zoho.fileparser.exception;

import java.text.MessageFormat;

/**
 * Thrown by the file parsers. Its message is the code's message with the arguments filled in,
 * followed by the detail message where one is given.
 */
public class ZFileParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ZFileParserErrorCodes errorCode;

	public ZFileParserException(ZFileParserErrorCodes errorCode, Object[] messageArguments, Throwable cause) {
		this(errorCode, messageArguments, cause, null);
	}

	public ZFileParserException(ZFileParserErrorCodes errorCode, Object[] messageArguments, Throwable cause,
			String detailMessage) {
		// With null arguments MessageFormat leaves {0} as written. For example,
		// EXCEL_SHEET_NOT_FOUND with {"Data"} and detail "x" gives "The workbook has no sheet
		// named Data :: x".
		super(MessageFormat.format(errorCode.getMessage(), messageArguments)
				+ (detailMessage == null ? "" : " :: " + detailMessage), cause);
		this.errorCode = errorCode;
	}

	public ZFileParserErrorCodes getErrorCode() {
		return errorCode;
	}
}
