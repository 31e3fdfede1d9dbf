/*
 * Reads the whole JSON file on each conversion, flattens every record into rows keyed by dot path,
 * and derives the columns from all the rows. readRows handles column discovery, filtering, fixed
 * ordering and header naming, and stores the result in listOfJSONNodes and parsedJSONNodesAsList.
 * The writing step then looks up each column in each row and passes the values to a RowWriter.
 * Settings take effect only if set before converting.
 */
package com.zoho.fileparser.json;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.RowWriter;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.json.denormalized.JSONNode;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import za.org.apache.commons.csv.CSVStrategy;

/**
 * Converts a JSON file, an array of records or a single record object, to CSV or JSON. Each
 * record is denormalized into flat rows: nested object fields become columns named by their dot
 * path, an array of objects gives one row per element (every combination where a record has
 * several), and an array of plain values fills one cell, joined with ", ".
 */
public class JsonFileParser implements FileParser {

	private static final Logger LOGGER = Logger.getLogger(JsonFileParser.class.getName());

	/** Keeps the key order of the file's objects. */
	private static final ContainerFactory ORDERED_CONTAINER_FACTORY = new ContainerFactory() {
		@Override
		public Map createObjectContainer() {
			return new JSONOrderedObject();
		}

		@Override
		public List creatArrayContainer() {
			return new ArrayList<>();
		}
	};

	private final String filePath;
	private final Writer outputWriter;
	private final int rowsToProcess;
	private CSVStrategy csvStrategy = CSVStrategy.DEFAULT_STRATEGY;
	/**
	 * A null value counts as false, because the header choice tests Boolean.TRUE.equals.
	 */
	private Boolean retainColNames = false;
	private List<String> jsonNodesToParse = null;
	private Map jsonNodeToColumnNameMap = null;
	private List<String> fixedColumnOrder = Collections.emptyList();
	/**
	 * Both lists are null until the first conversion, and each conversion replaces them.
	 */
	private List<JSONNode> listOfJSONNodes;
	private List<String> parsedJSONNodesAsList;

	/**
	 * @param filePath the JSON file
	 * @param outputWriter receives the output; flushed, not closed
	 * @param rowsToProcess -1 for all rows, otherwise the most rows written
	 */
	public JsonFileParser(String filePath, Writer outputWriter, int rowsToProcess) {
		this.filePath = filePath;
		this.outputWriter = outputWriter;
		this.rowsToProcess = rowsToProcess;
	}

	/**
	 * @param retainColNames headers are the nodes' own names when true, their dot paths when false
	 * @param jsonNodesToParse the dot paths of the columns to keep; null or empty keeps all
	 * @param jsonNodeToColumnNameMap headers by dot path, ahead of retainColNames
	 */
	public void setJSONDataNodeMapSettings(Boolean retainColNames, List<String> jsonNodesToParse,
			Map jsonNodeToColumnNameMap) {
		this.retainColNames = retainColNames;
		this.jsonNodesToParse = jsonNodesToParse;
		this.jsonNodeToColumnNameMap = jsonNodeToColumnNameMap;
	}

	public void setCSVStrategy(CSVStrategy csvStrategy) {
		this.csvStrategy = csvStrategy;
	}

	/** The dot paths of the columns that come first, in this order. */
	public void setFixedColumnOrder(List<String> fixedColumnOrder) {
		this.fixedColumnOrder = fixedColumnOrder;
	}

	/** The columns of the last conversion. */
	public List<JSONNode> getListOfJSONNodes() {
		return listOfJSONNodes;
	}

	/** The dot paths of the columns of the last conversion. */
	public List<String> getParsedJSONNodesAsList() {
		return parsedJSONNodesAsList;
	}

	@Override
	public void convertToCSV() throws IOException {
		// readRows must run first, because it sets listOfJSONNodes, which getHeaders reads.
		List<Map<String, Object>> rows = readRows();
		writeRows(RowWriter.forCSV(outputWriter, csvStrategy, getHeaders(), rowsToProcess), rows);
	}

	@Override
	public void convertToJSON() throws IOException {
		List<Map<String, Object>> rows = readRows();
		writeRows(RowWriter.forJSON(outputWriter, getHeaders(), rowsToProcess), rows);
	}

	private List<String> getHeaders() {
		return listOfJSONNodes.stream().map(JSONNode::getHeader).collect(Collectors.toList());
	}

	private void writeRows(RowWriter rowWriter, List<Map<String, Object>> rows) throws IOException {
		for (Map<String, Object> row : rows) {
			if (rowWriter.isRowLimitReached()) {
				break;
			}
			// Values are looked up by column path. A row without that path, such as a record with
			// no "address.city", gets null in that cell.
			rowWriter.writeRow(parsedJSONNodesAsList.stream().map(row::get).collect(Collectors.toList()));
		}
		rowWriter.finish();
	}

	/** Reads and denormalizes the file, and sets the columns from the rows. */
	private List<Map<String, Object>> readRows() {
		List<Map<String, Object>> rows = new ArrayList<>();
		// The whole file is parsed into memory before any row is written.
		try (Reader reader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8)) {
			Object json = new JSONParser().parse(reader, ORDERED_CONTAINER_FACTORY);
			// A top-level array gives one record per element; anything else is treated as one
			// record. A record that is not an object, such as 5, fails the cast and ends as
			// JSON_PARSER_FAILED.
			for (Object record : json instanceof List ? (List<?>) json : Collections.singletonList(json)) {
				rows.addAll(denormalize((Map<?, ?>) record, ""));
			}
		} catch (IOException | ParseException | ClassCastException e) {
			LOGGER.log(Level.SEVERE, "Failure while parsing the JSON file", e);
			throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e, String.valueOf(e));
		}
		// The columns are the union of all rows' paths in first-seen order, so a path that appears
		// only in a late record still gets a column, placed at the end.
		Set<String> paths = new LinkedHashSet<>();
		rows.forEach(row -> paths.addAll(row.keySet()));
		// retainAll keeps only the requested paths that occur; a requested path that no row has
		// gets no column.
		if (jsonNodesToParse != null && !jsonNodesToParse.isEmpty()) {
			paths.retainAll(jsonNodesToParse);
		}
		// Fixed columns come first, then the rest in discovered order. fixedColumnOrder [b, z, a]
		// with paths [a, b, c] gives [b, a] and then [b, a, c]; z is dropped because no row has
		// it.
		List<String> columns = new ArrayList<>(fixedColumnOrder);
		columns.retainAll(paths);
		paths.removeAll(columns);
		columns.addAll(paths);

		listOfJSONNodes = new ArrayList<>();
		for (String path : columns) {
			// A header from the map wins. Otherwise retainColNames keeps only the text after the
			// last dot, so "address.city" becomes "city". Failing both, the path itself is the
			// header.
			Object name = jsonNodeToColumnNameMap == null ? null : jsonNodeToColumnNameMap.get(path);
			String header = name != null ? name.toString()
					: Boolean.TRUE.equals(retainColNames) ? path.substring(path.lastIndexOf('.') + 1) : path;
			listOfJSONNodes.add(new JSONNode(path, header));
		}
		parsedJSONNodesAsList = columns;
		return rows;
	}

	/** The flat rows of one object, keyed by dot path, each path prefixed with prefix. */
	private static List<Map<String, Object>> denormalize(Map<?, ?> object, String prefix) {
		List<Map<String, Object>> rows = new ArrayList<>();
		// Starting with one empty row gives scalar fields a row to fill. As a result denormalize
		// never returns an empty list, and combine never drops rows.
		rows.add(new LinkedHashMap<>());
		for (Map.Entry<?, ?> entry : object.entrySet()) {
			String path = prefix + entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Map) {
				// A nested object with no arrays yields a single row, so combining it only merges
				// its fields in.
				rows = combine(rows, denormalize((Map<?, ?>) value, path + "."));
			} else if (value instanceof List && !((List<?>) value).isEmpty()
					&& ((List<?>) value).stream().allMatch(Map.class::isInstance)) {
				List<Map<String, Object>> elementRows = new ArrayList<>();
				for (Object element : (List<?>) value) {
					elementRows.addAll(denormalize((Map<?, ?>) element, path + "."));
				}
				// Combining multiplies: 2 rows built so far times 3 element rows gives 6 rows.
				rows = combine(rows, elementRows);
			} else {
				Object cell = value instanceof List
						? ((List<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", "))
						: value;
				// A field is put into every row built so far, so scalars after an array are copied
				// into each expanded row. {"id":1,"items":[{"n":1},{"n":2}],"tag":"x"} gives two
				// rows, both with id 1 and tag x.
				rows.forEach(row -> row.put(path, cell));
			}
		}
		return rows;
	}

	/** Every row of rows joined with every row of others. */
	private static List<Map<String, Object>> combine(List<Map<String, Object>> rows, List<Map<String, Object>> others) {
		List<Map<String, Object>> combined = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			for (Map<String, Object> other : others) {
				// Fields of other are put last, so they win on a shared key; the path prefixes
				// keep keys of different nodes apart.
				Map<String, Object> merged = new LinkedHashMap<>(row);
				merged.putAll(other);
				combined.add(merged);
			}
		}
		return combined;
	}
}
