/*
 * Declares the two conversions every parser offers and a shared helper that types a text value
 * only when the typed value prints back as the same text.
 */
package com.zoho.fileparser;

/**
 * A parser that converts one source to CSV or JSON, written to the writer it was given.
 */
public interface FileParser {

	void convertToCSV() throws Exception;

	void convertToJSON() throws Exception;

	/**
	 * Types a text value: whole-number text becomes a Long, decimal text a Double, "true" and
	 * "false" a Boolean. Text whose number would print back differently, such as "007" or "1.50",
	 * stays the same String, as does any other text.
	 */
	static Object parseString(String value) {
		if ("true".equals(value) || "false".equals(value)) {
			return Boolean.valueOf(value);
		}
		try {
			Object number = value.matches("-?\\d+") ? Long.valueOf(value)
					: value.matches("-?\\d+\\.\\d+") ? (Object) Double.valueOf(value) : null;
			// Round-trip check: "007" parses to 7, which prints as "7", so the text is kept.
			// Digits beyond the Long range throw, and the catch below keeps that text too.
			return number != null && number.toString().equals(value) ? number : value;
		} catch (NumberFormatException outOfRange) {
			return value;
		}
	}
}
