package com.zoho.fileparser.odata;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;

/**
 * Reads an OData V2 JSON feed with the Olingo V2 library, while the V4 path is streamed by
 * {@link ODataV4FeedReader}.
 */
class ODataV2FeedReader {

	private static final Logger LOGGER = Logger.getLogger(ODataV2FeedReader.class.getName());

	private static final String FEED_CONTENT_TYPE = "application/json";

	private final InputStream sourceFileInputStream;
	private final ODataMetadata metadata;
	private final String entitySetName;

	private final List<String> columnNames = new ArrayList<>();
	private final List<String> columnTypes = new ArrayList<>();

	private List<ODataEntry> entries = Collections.emptyList();
	private String nextLink;

	/**
	 * @param sourceFileInputStream
	 *            The OData V2 JSON feed to parse (consumed, not closed)
	 * @param metadata
	 *            The metadata of the service, parsed as V2
	 * @param entitySetName
	 *            The entity set requested for processing
	 */
	ODataV2FeedReader(InputStream sourceFileInputStream, ODataMetadata metadata, String entitySetName) {
		// Null metadata or a blank entity set name is treated as missing metadata.
		if (metadata == null || entitySetName == null || entitySetName.trim().isEmpty()) {
			throw new ZFileParserException(ZFileParserErrorCodes.ODATA_METADATA_REQUIRED, null, null);
		}
		// Metadata parsed as V4 has no Edm, so the mismatch is reported with the version it was
		// parsed as.
		if (metadata.getV2Edm() == null) {
			LOGGER.log(Level.SEVERE, "A V2 feed was given metadata parsed as version {0}", metadata.getVersion());
			throw new ZFileParserException(ZFileParserErrorCodes.ODATA_METADATA_VERSION_MISMATCH,
					new Object[] {metadata.getVersion()}, null);
		}
		this.sourceFileInputStream = sourceFileInputStream;
		this.metadata = metadata;
		this.entitySetName = entitySetName;
	}

	/**
	 * Parses the feed into OData entries and collects the column metadata.
	 */
	void readFeed() throws Exception {
		// Call once per reader: the column lists are appended to, never cleared.
		EdmEntitySet entitySet = readEntitySet();
		// Reads the whole page into memory at once, as JSON only. The stream is consumed but left
		// open.
		ODataFeed odataFeed = EntityProvider.readFeed(FEED_CONTENT_TYPE, entitySet, sourceFileInputStream,
				EntityProviderReadProperties.init().build());

		// The next link marks pagination, so its absence tells the service page was the last one.
		if (odataFeed.getFeedMetadata() != null) {
			this.nextLink = odataFeed.getFeedMetadata().getNextLink();
		}

		// An empty page leaves the column lists empty, while nextLink may still be set.
		this.entries = odataFeed.getEntries() == null ? Collections.emptyList() : odataFeed.getEntries();
		if (this.entries.isEmpty()) {
			return;
		}

		// The first entry defines the columns.
		this.columnNames.addAll(this.entries.get(0).getProperties().keySet());
		for (String columnName : this.columnNames) {
			this.columnTypes.add(getColumnType(entitySet, columnName));
		}
	}

	private EdmEntitySet readEntitySet() throws Exception {
		EdmEntityContainer entityContainer = this.metadata.getV2Edm().getDefaultEntityContainer();
		EdmEntitySet entitySet = entityContainer == null ? null : entityContainer.getEntitySet(this.entitySetName);
		// An entity set missing from the metadata is reported as an invalid feed naming the set.
		if (entitySet == null) {
			LOGGER.log(Level.SEVERE, "Entity set {0} is not present in the supplied OData metadata",
					this.entitySetName);
			throw new ZFileParserException(ZFileParserErrorCodes.INVALID_ODATA_FEED, new Object[] {this.entitySetName},
					null);
		}
		return entitySet;
	}

	// Properties unknown to the entity type fall back to the String type name.
	private String getColumnType(EdmEntitySet entitySet, String columnName) throws Exception {
		EdmTyped property = entitySet.getEntityType().getProperty(columnName);
		return property == null || property.getType() == null ? ODataFileParserUtil.TYPE_STRING
				: property.getType().getName();
	}

	/**
	 * The getters return the live lists.
	 */
	List<ODataEntry> getEntries() {
		return this.entries;
	}

	List<String> getColumnNames() {
		return this.columnNames;
	}

	List<String> getColumnTypes() {
		return this.columnTypes;
	}

	String getNextLink() {
		return this.nextLink;
	}
}
