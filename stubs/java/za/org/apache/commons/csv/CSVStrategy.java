// Stand-in for the CSVStrategy of the CSV library the parsers were written against, which no
// registry serves: the delimiter, encapsulator and line break of the CSV output, handed on to
// Apache Commons CSV.
package za.org.apache.commons.csv;

import org.apache.commons.csv.CSVFormat;

public class CSVStrategy {

	/** Comma-separated, values quoted with '"' where they need it, rows ended by "\n". */
	public static final CSVStrategy DEFAULT_STRATEGY = new CSVStrategy(',', '"', "\n");

	private final CSVFormat format;

	public CSVStrategy(char delimiter, char encapsulator, String lineBreak) {
		this.format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setQuote(encapsulator)
				.setRecordSeparator(lineBreak).get();
	}

	CSVFormat getFormat() {
		return format;
	}
}
