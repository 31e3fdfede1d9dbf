// Stand-in for the CSVPrinter of the CSV library the parsers were written against, which no
// registry serves: it writes values and row ends straight through to the caller's Writer, which
// the caller flushes, and hands the quoting to Apache Commons CSV.
package za.org.apache.commons.csv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public class CSVPrinter {

	private final Writer writer;
	private org.apache.commons.csv.CSVPrinter printer;

	public CSVPrinter(Writer writer) {
		this.writer = writer;
		setStrategy(CSVStrategy.DEFAULT_STRATEGY);
	}

	public void setStrategy(CSVStrategy strategy) {
		try {
			printer = new org.apache.commons.csv.CSVPrinter(writer, strategy.getFormat());
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	public void print(String value) {
		try {
			printer.print(value);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	public void println() {
		try {
			printer.println();
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
