package com.zoho.fileparser.odata;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.Closeable;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.commons.api.format.ContentType;

/**
 * Streams an OData V4 JSON feed page one entity at a time with the Apache Olingo 4
 * {@link ClientEntitySetIterator} pull parser, counterpart of {@link ODataV2FeedReader}
 * which materializes the whole V2 feed.
 */
class ODataV4FeedReader implements Closeable {

	private static final Logger LOGGER = Logger.getLogger(ODataV4FeedReader.class.getName());

	private final ClientEntitySetIterator<ClientEntitySet, ClientEntity> entityIterator;

	private final List<String> columnNames = new ArrayList<>();
	private final List<String> columnTypes = new ArrayList<>();

	private ClientEntity firstEntity;
	private boolean firstEntityPending;

	/**
	 * @param sourceFileInputStream
	 *            The OData V4 JSON feed to stream (closed through {@link #close()})
	 */
	ODataV4FeedReader(InputStream sourceFileInputStream) {
		try {
			// Parsing starts here, so a feed the iterator cannot open fails at construction with
			// INVALID_ODATA_FEED.
			this.entityIterator = new ClientEntitySetIterator<>(new ODataClientImpl(), sourceFileInputStream,
					ContentType.JSON);
		} catch (Exception iteratorInitFailure) {
			LOGGER.log(Level.SEVERE, "Failure while reading the OData V4 feed", iteratorInitFailure);
			throw new ZFileParserException(ZFileParserErrorCodes.INVALID_ODATA_FEED, null, iteratorInitFailure,
					iteratorInitFailure.getMessage());
		}
	}

	/**
	 * Peeks the first entity to derive the columns settings, the entity is kept and handed out by
	 * {@link #nextEntity()} first so no row is lost.
	 */
	void readColumnDetails() {
		// On an empty page the columns stay empty and nextEntity returns null.
		if (!this.entityIterator.hasNext()) {
			return;
		}

		// Columns and types come only from the first entity, so a null value there types that
		// column as String.
		this.firstEntity = this.entityIterator.next();
		this.firstEntityPending = true;
		for (ClientProperty clientProperty : this.firstEntity.getProperties()) {
			this.columnNames.add(clientProperty.getName());
			this.columnTypes.add(ODataFileParserUtil.getV4ColumnType(clientProperty.getValue()));
		}
	}

	/**
	 * @return The next entity of the page, null when the page is exhausted
	 */
	ClientEntity nextEntity() {
		// The peeked entity is returned once, before the iterator resumes.
		if (this.firstEntityPending) {
			this.firstEntityPending = false;
			return this.firstEntity;
		}
		return this.entityIterator.hasNext() ? this.entityIterator.next() : null;
	}

	List<String> getColumnNames() {
		return this.columnNames;
	}

	List<String> getColumnTypes() {
		return this.columnTypes;
	}

	/**
	 * Resolves the next link the iterator discovered while consuming the page, null on the last page.
	 */
	String getNextLink() {
		// Call after nextEntity has returned null, since the link is discovered while consuming
		// the page. Any failure is treated as the last page.
		try {
			URI nextLink = this.entityIterator.getNext();
			return nextLink != null ? nextLink.toString() : null;
		} catch (Exception nextLinkUnavailable) {
			LOGGER.log(Level.FINE, "V4 next link unavailable after page consumption :: {0}",
					nextLinkUnavailable.getMessage());
			return null;
		}
	}

	@Override
	public void close() {
		// Close failures are logged at FINE and swallowed, so close never throws.
		try {
			this.entityIterator.close();
		} catch (Exception closeFailure) {
			LOGGER.log(Level.FINE, "Error closing the OData V4 entity iterator :: {0}", closeFailure.getMessage());
		}
	}
}
