/*
 * Stands in for an OData service provider, V2 and V4, so that SampleParserCode can read OData
 * feeds and metadata on this machine. A small OData service on the JDK's HTTP server, with no
 * dependencies, run from the project root as: java stubs/odata/ODataService.java PORT
 *
 * Each CSV file in stubs/odata/data is one entity set, named after the file. Its header cells are
 * Name:Type with an Edm type (String when unmarked; DateTime values as yyyy-MM-ddTHH:mm:ss), the
 * first column is the key, and no value holds a comma. An empty value is null.
 * - V2 under /PublicODataProvider/odata.svc/: $metadata (EDMX 1.0, DataServiceVersion 2.0) and each
 *   set as a JSON verbose feed, DateTime values as /Date(ms)/, next link with $skiptoken.
 * - V4 under /V4/Northwind/Northwind.svc/: $metadata (EDMX 4.0, DateTime as Edm.DateTimeOffset)
 *   and each set as a JSON feed, next link with $skip.
 * A page holds at most 20 entities. Every answer is built from the files at each request; any
 * other path answers 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ODataService {

	private static final Path DATA_DIR = Paths.get("stubs/odata/data");
	private static final String V2_ROOT = "/PublicODataProvider/odata.svc/";
	private static final String V4_ROOT = "/V4/Northwind/Northwind.svc/";
	private static final String NAMESPACE = "DemoModel";
	private static final int PAGE_SIZE = 20;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", ODataService::handle);
		server.start();
		System.out.println("OData stand-in listening on http://localhost:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean v2 = path.startsWith(V2_ROOT);
			String root = v2 ? V2_ROOT : V4_ROOT;
			// The service root itself yields an empty resource and answers 404 here, whereas an
			// OData service serves its service document at that root.
			String resource = path.startsWith(root) ? path.substring(root.length()) : "";
			if ("$metadata".equals(resource)) {
				send(exchange, 200, "application/xml;charset=utf-8", metadata(v2));
				return;
			}
			EntitySet set = resource.matches("\\w+") ? EntitySet.read(resource) : null;
			if (set == null) {
				send(exchange, 404, "text/plain;charset=utf-8", "Not found: " + path);
				return;
			}
			String feedURL = "http://" + exchange.getRequestHeaders().getFirst("Host") + root + set.name;
			send(exchange, 200, v2 ? "application/json;charset=utf-8" : "application/json;odata.metadata=minimal;charset=utf-8",
					feed(set, v2, feedURL, skip(exchange.getRequestURI().getQuery())));
		} catch (Exception exception) {
			send(exchange, 500, "text/plain;charset=utf-8", String.valueOf(exception));
		}
	}

	private static String metadata(boolean v2) throws IOException {
		StringBuilder types = new StringBuilder();
		StringBuilder sets = new StringBuilder();
		for (String name : setNames()) {
			EntitySet set = EntitySet.read(name);
			types.append("<EntityType Name=\"").append(name).append("\"><Key><PropertyRef Name=\"")
					.append(set.columns.get(0)).append("\"/></Key>");
			for (int i = 0; i < set.columns.size(); i++) {
				String type = !v2 && "DateTime".equals(set.types.get(i)) ? "DateTimeOffset" : set.types.get(i);
				types.append("<Property Name=\"").append(set.columns.get(i)).append("\" Type=\"Edm.").append(type)
						.append("\" Nullable=\"").append(i > 0).append("\"/>");
			}
			types.append("</EntityType>\n");
			sets.append("<EntitySet Name=\"").append(name).append("\" EntityType=\"").append(NAMESPACE).append('.')
					.append(name).append("\"/>\n");
		}
		String schema = "<Schema Namespace=\"" + NAMESPACE + "\" xmlns=\"" + (v2 ? "http://schemas.microsoft.com/ado/2008/09/edm"
				: "http://docs.oasis-open.org/odata/ns/edm") + "\">\n" + types + "<EntityContainer Name=\"DemoContainer\""
				+ (v2 ? " m:IsDefaultEntityContainer=\"true\"" : "") + ">\n" + sets + "</EntityContainer>\n</Schema>\n";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + (v2
				? "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\n"
						+ "<edmx:DataServices m:DataServiceVersion=\"2.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n"
				: "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\n<edmx:DataServices>\n")
				+ schema + "</edmx:DataServices>\n</edmx:Edmx>\n";
	}

	private static String feed(EntitySet set, boolean v2, String feedURL, int skip) {
		List<String> entities = new ArrayList<>();
		int end = Math.min(set.rows.size(), skip + PAGE_SIZE);
		for (String[] row : set.rows.subList(Math.min(skip, end), end)) {
			StringBuilder entity = new StringBuilder("{");
			if (v2) {
				String key = "String".equals(set.types.get(0)) ? "'" + row[0] + "'" : row[0];
				entity.append("\"__metadata\":{\"uri\":\"").append(feedURL).append('(').append(key).append(")\",\"type\":\"")
						.append(NAMESPACE).append('.').append(set.name).append("\"},");
			}
			for (int i = 0; i < set.columns.size(); i++) {
				entity.append(i > 0 ? "," : "").append('"').append(set.columns.get(i)).append("\":")
						.append(jsonValue(row[i], set.types.get(i), v2));
			}
			entities.add(entity.append('}').toString());
		}
		String results = String.join(",\n", entities);
		String next = end < set.rows.size() ? feedURL + (v2 ? "?$skiptoken=" : "?$skip=") + end : null;
		if (v2) {
			return "{\"d\":{\"results\":[\n" + results + "\n]" + (next == null ? "" : ",\"__next\":\"" + next + "\"") + "}}";
		}
		return "{\"@odata.context\":\"" + feedURL.substring(0, feedURL.lastIndexOf('/')) + "/$metadata#" + set.name
				+ "\",\"value\":[\n" + results + "\n]" + (next == null ? "" : ",\"@odata.nextLink\":\"" + next + "\"") + "}";
	}

	private static String jsonValue(String value, String type, boolean v2) {
		if (value.isEmpty()) {
			return "null";
		}
		switch (type) {
		case "Int32":
		case "Double":
		case "Boolean":
			return value;
		case "DateTime":
			// V2 values are written as /Date(ms)/ without the escaped slashes. OData V2 verbose
			// JSON writes them as \/Date(ms)\/, the form the V2 feed in ODataFileParserTest uses.
			return v2 ? "\"/Date(" + LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli() + ")/\""
					: "\"" + value + "Z\"";
		default:
			return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
	}

	// The page offset from $skiptoken (V2) or $skip (V4); 0 without either.
	private static int skip(String query) {
		if (query != null) {
			for (String parameter : query.split("&")) {
				if (parameter.startsWith("$skip=") || parameter.startsWith("$skiptoken=")) {
					return Integer.parseInt(parameter.substring(parameter.indexOf('=') + 1));
				}
			}
		}
		return 0;
	}

	private static List<String> setNames() throws IOException {
		try (Stream<Path> files = Files.list(DATA_DIR)) {
			return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".csv"))
					.map(name -> name.substring(0, name.length() - 4)).sorted().collect(Collectors.toList());
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static final class EntitySet {
		final String name;
		final List<String> columns = new ArrayList<>();
		final List<String> types = new ArrayList<>();
		final List<String[]> rows = new ArrayList<>();

		private EntitySet(String name) {
			this.name = name;
		}

		// Reads data/NAME.csv; null when there is no such file.
		static EntitySet read(String name) throws IOException {
			Path file = DATA_DIR.resolve(name + ".csv");
			if (!Files.isRegularFile(file)) {
				return null;
			}
			EntitySet set = new EntitySet(name);
			List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			for (String header : lines.get(0).split(",")) {
				String[] nameAndType = header.split(":");
				set.columns.add(nameAndType[0]);
				set.types.add(nameAndType.length > 1 ? nameAndType[1] : "String");
			}
			for (String line : lines.subList(1, lines.size())) {
				if (!line.isEmpty()) {
					set.rows.add(line.split(",", -1));
				}
			}
			return set;
		}
	}
}
