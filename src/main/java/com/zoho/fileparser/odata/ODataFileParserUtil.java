/*
 * Turns OData metadata documents into ODataMetadata objects for version 2 or 4, using Olingo 2 for
 * the first and the Olingo 4 client for the second, and lists their entity set names. It also
 * renders feed property values as CSV text or as JSON-ready objects. The version comes from a
 * caller hint or from substring sniffing over the first ODATA_VERSION_SNIFF_LIMIT bytes, with a
 * retry as the other version when the first parse fails. Feed version detection relies on
 * mark/reset, so a stream should pass through toResettableStream before detectODataVersion reads
 * it. The class keeps no state beyond its logger and constants.
 */
package com.zoho.fileparser.odata;

import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.api.edm.xml.XMLMetadata;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.json.JSONArray;

/**
 * Internal helpers shared by the OData file parsers; nothing here is part of the public API.
 * OData 2.0 uses Apache Olingo 2.0; OData 4.0 uses Olingo 4.
 */
final class ODataFileParserUtil {

    private static final Logger LOGGER = Logger.getLogger(ODataFileParserUtil.class.getName());

    /**
     * These names are compared with the column types the readers produce: the first three are set
     * by getV4ColumnType itself, and the rest match EDM primitive type names, which select the
     * date and time formatting branches below.
     */
    static final String TYPE_COLLECTION       = "Collection";
    static final String TYPE_COMPLEX          = "Complex";
    static final String TYPE_ENUM             = "Enum";
    static final String TYPE_STRING           = "String";
    static final String TYPE_DATE             = "Date";
    static final String TYPE_DATETIME         = "DateTime";
    static final String TYPE_DATETIMEOFFSET   = "DateTimeOffset";
    static final String TYPE_TIME             = "Time";

    /**
     * The edmx Version attribute must start with this prefix to be accepted as V4 by
     * parseMetadataAs, so "4.0" and "4.01" pass and "1.0" is rejected.
     */
    private static final String ODATA_V4_EDM_VERSION_PREFIX = "4";

    private ODataFileParserUtil() {
    }

    /**
     * Parses the metadata document and returns the OData entity set names.
     */
    static JSONArray getEntitySetNames(InputStream metadataInputStream, String versionHint) {
        // Parse failures surface from parseMetadata before any names are read.
        return getEntitySetNames(parseMetadata(metadataInputStream, versionHint));
    }

    /**
     * Entity set names from already parsed metadata.
     */
    static JSONArray getEntitySetNames(ODataMetadata metadata) {
        // A null holder fails with the same code as a missing metadata stream.
        if (metadata == null) {
            throw new ZFileParserException(ZFileParserErrorCodes.ODATA_METADATA_REQUIRED, null, null);
        }
        try {
            // Any version other than ODATA_V2 takes the V4 branch; forV2 and forV4 set the version
            // together with the matching field, so the chosen getter is the populated one.
            return ZFileParserConstants.ODATA_V2.equals(metadata.getVersion())
                    ? getEntitySetNamesV2(metadata.getV2Edm())
                    : getEntitySetNamesV4(metadata.getV4Metadata());
        } catch (ZFileParserException zFileParserException) {
            // Already coded errors are rethrown as they are, so only unexpected failures are
            // wrapped as ODATA_PARSER_FAILED.
            throw zFileParserException;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Failure while reading entity sets from OData metadata", exception);
            throw new ZFileParserException(ZFileParserErrorCodes.ODATA_PARSER_FAILED, null, exception, exception.getMessage());
        }
    }

    /**
     * Parses the metadata document. A missing hint auto detects the version; a present hint trusts the
     * caller and skips the detection pass.
     */
    static ODataMetadata parseMetadata(InputStream metadataInputStream, String versionHint) {
        if (metadataInputStream == null) {
            throw new ZFileParserException(ZFileParserErrorCodes.ODATA_METADATA_REQUIRED, null, null);
        }
        try {
            // A null, empty or all-whitespace hint goes to detection with fallback.
            if (versionHint == null || versionHint.trim().isEmpty()) {
                return parseMetadataWithFallback(metadataInputStream);
            }
            // The trimmed hint "2.0" selects V2, and any other value, such as "4.01", is parsed as
            // V4 directly, with neither the fallback nor the EDM version check of parseMetadataAs.
            return ZFileParserConstants.ODATA_V2.equals(versionHint.trim())
                    ? parseV2Metadata(metadataInputStream)
                    : parseV4Metadata(metadataInputStream);
        } catch (ZFileParserException zFileParserException) {
            // The wrapping below applies to the fallback path as well, so a failed
            // detected-version attempt reaches callers as ODATA_PARSER_FAILED unless it was
            // already coded.
            throw zFileParserException;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Failure while parsing the OData metadata document", exception);
            throw new ZFileParserException(ZFileParserErrorCodes.ODATA_PARSER_FAILED, null, exception, exception.getMessage());
        }
    }

    // A failed parse with the detected version falls back to the other version before the error surfaces.
    private static ODataMetadata parseMetadataWithFallback(InputStream metadataInputStream) throws Exception {
        // The whole stream is buffered in memory so the document can be parsed twice, and the
        // caller's stream is read to its end.
        byte[] metadataBytes = metadataInputStream.readAllBytes();
        String detectedVersion = detectMetadataVersion(metadataBytes);
        try {
            return parseMetadataAs(detectedVersion, metadataBytes);
        } catch (Exception firstAttemptFailure) {
            // The fallback is always the other version: detected "4.0" retries as "2.0", and
            // detected "2.0" retries as "4.0".
            String fallbackVersion = ZFileParserConstants.ODATA_V4.equals(detectedVersion)
                    ? ZFileParserConstants.ODATA_V2
                    : ZFileParserConstants.ODATA_V4;
            LOGGER.log(Level.INFO, "OData metadata did not parse as {0}, reading it as {1}",
                    new Object[]{detectedVersion, fallbackVersion});
            try {
                return parseMetadataAs(fallbackVersion, metadataBytes);
            } catch (Exception fallbackFailure) {
                // The first failure is the one thrown, with the fallback failure attached as
                // suppressed, so the error reflects the version the sniff chose.
                firstAttemptFailure.addSuppressed(fallbackFailure);
                throw firstAttemptFailure;
            }
        }
    }

    /**
     * Each attempt reads a fresh ByteArrayInputStream over the same bytes, so a failed attempt
     * leaves nothing consumed for the next.
     */
    private static ODataMetadata parseMetadataAs(String version, byte[] metadataBytes) throws Exception {
        if (ZFileParserConstants.ODATA_V2.equals(version)) {
            return parseV2Metadata(new ByteArrayInputStream(metadataBytes));
        }
        ODataMetadata parsedMetadata = parseV4Metadata(new ByteArrayInputStream(metadataBytes));
        // The V4 deserializer can return metadata for a document whose edmx Version is not 4.x.
        // Rejecting it here makes the fallback pass move on: no V4 hint gives a V2 attempt first,
        // and a document that fails that and then declares "1.0" fails the V4 retry as
        // INVALID_ODATA_FEED.
        String edmVersion = parsedMetadata.getV4Metadata().getEdmVersion();
        if (edmVersion == null || !edmVersion.startsWith(ODATA_V4_EDM_VERSION_PREFIX)) {
            throw new ZFileParserException(ZFileParserErrorCodes.INVALID_ODATA_FEED, null, null);
        }
        return parsedMetadata;
    }

    /**
     * Heuristic version sniff over the leading metadata characters: V4 hints such as
     * {@code Version="4.0"} select V4, anything else V2.
     *
     * @param metadataBytes
     *        The leading bytes of the metadata document
     * @return The detected OData version, {@code "2.0"} when no V4 hint is found
     */
    static String detectMetadataVersion(byte[] metadataBytes) {
        // Only the head of the document is decoded, always as UTF-8; a multibyte character cut at
        // the limit turns into a replacement character, which cannot affect the ASCII hints
        // searched for.
        String metadataHead = new String(metadataBytes, 0, Math.min(metadataBytes.length, ZFileParserConstants.ODATA_VERSION_SNIFF_LIMIT), StandardCharsets.UTF_8);
        // A hint counts anywhere in the head, including inside comments or annotation text, and a
        // document with none of the four substrings is reported as "2.0".
        boolean hasV4Hint = metadataHead.contains("Version=\"4.0\"")
                || metadataHead.contains("Version='4.0'")
                || metadataHead.contains("OData.4")
                || metadataHead.contains("#OData.Community");
        return hasV4Hint ? ZFileParserConstants.ODATA_V4 : ZFileParserConstants.ODATA_V2;
    }

    private static ODataMetadata parseV4Metadata(InputStream metadataInputStream) {
        ODataClientImpl odataClient = new ODataClientImpl();
        XMLMetadata parsedV4Metadata = odataClient.getDeserializer(ContentType.APPLICATION_XML).toMetadata(metadataInputStream);
        // Metadata without a schema list is treated as an invalid document rather than an empty
        // one.
        if (parsedV4Metadata == null || parsedV4Metadata.getSchemas() == null) {
            throw new ZFileParserException(ZFileParserErrorCodes.INVALID_ODATA_FEED, null, null);
        }
        return ODataMetadata.forV4(parsedV4Metadata);
    }

    private static ODataMetadata parseV2Metadata(InputStream metadataInputStream) throws Exception {
        Edm parsedEdm = EntityProvider.readMetadata(metadataInputStream, false);
        // The default entity container is required because entity set listing and the V2 feed
        // reader both look up entity sets in it.
        if (parsedEdm == null || parsedEdm.getDefaultEntityContainer() == null) {
            throw new ZFileParserException(ZFileParserErrorCodes.INVALID_ODATA_FEED, null, null);
        }
        return ODataMetadata.forV2(parsedEdm);
    }

    private static JSONArray getEntitySetNamesV2(Edm edm) throws Exception {
        // The same check is repeated because an ODataMetadata can reach this method without
        // passing through parseV2Metadata.
        if (edm == null || edm.getDefaultEntityContainer() == null) {
            throw new ZFileParserException(ZFileParserErrorCodes.INVALID_ODATA_FEED, null, null);
        }
        EdmEntityContainer entityContainer = edm.getDefaultEntityContainer();
        JSONArray tableList = new JSONArray();
        // Only sets of the default container are listed, and null sets or unnamed sets are
        // skipped.
        for (EdmEntitySet entitySet : entityContainer.getEntitySets()) {
            if (entitySet != null && entitySet.getName() != null) {
                tableList.put(entitySet.getName());
            }
        }
        return tableList;
    }

    private static JSONArray getEntitySetNamesV4(XMLMetadata xmlMetadata) {
        if (xmlMetadata == null || xmlMetadata.getSchemas() == null) {
            throw new ZFileParserException(ZFileParserErrorCodes.INVALID_ODATA_FEED, null, null);
        }
        JSONArray tableList = new JSONArray();
        // Every schema is scanned and names are appended in schema order, so a name present in two
        // schemas appears twice.
        for (CsdlSchema schema : xmlMetadata.getSchemas()) {
            CsdlEntityContainer entityContainer = schema.getEntityContainer();
            // A schema without an entity container or without entity sets adds nothing and does
            // not fail.
            if (entityContainer == null || entityContainer.getEntitySets() == null) {
                continue;
            }
            for (CsdlEntitySet entitySet : entityContainer.getEntitySets()) {
                if (entitySet != null && entitySet.getName() != null) {
                    tableList.put(entitySet.getName());
                }
            }
        }
        return tableList;
    }

    /**
     * Wraps the input stream so it can be inspected (version detection) without losing the feed content.
     * A stream that supports mark/reset is used as is, any other stream gets a buffered wrapper.
     *
     * @param inputStream
     *        The source feed input stream
     * @return An input stream supporting mark/reset
     */
    static InputStream toResettableStream(InputStream inputStream) {
        // The buffer size equals the sniff limit, so the mark set by detectODataVersion for that
        // many bytes can still be reset after the sniff reads them.
        return inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream, ZFileParserConstants.ODATA_VERSION_SNIFF_LIMIT);
    }

    /**
     * Sniffs the feed start for V2-specific hints and rewinds the stream afterwards; a feed without any
     * such hint is taken as V4.
     *
     * @param inputStream
     *        The source feed input stream, consumed from its current position (a mark is reset here)
     * @return The detected OData version, {@code "4.0"} or {@code "2.0"}
     * @throws IOException when the stream cannot be read, the exception is thrown
     */
    static String detectODataVersion(InputStream inputStream) throws IOException {
        // The stream must support mark/reset, as toResettableStream guarantees, or the reset below
        // throws.
        inputStream.mark(ZFileParserConstants.ODATA_VERSION_SNIFF_LIMIT);
        byte[] headerBytes = new byte[ZFileParserConstants.ODATA_VERSION_SNIFF_LIMIT];
        int totalBytesRead = 0;
        int bytesRead;
        // One read may return fewer bytes than asked, so the loop continues until the buffer is
        // full or the stream ends; an empty stream leaves totalBytesRead at zero.
        while (totalBytesRead < headerBytes.length
                && (bytesRead = inputStream.read(headerBytes, totalBytesRead, headerBytes.length - totalBytesRead)) != -1) {
            totalBytesRead += bytesRead;
        }
        // Rewinding lets the feed parser see the feed from its first byte, including the sniffed
        // header.
        inputStream.reset();
        String feedHeader = new String(headerBytes, 0, totalBytesRead, StandardCharsets.UTF_8);
        // Verbose V2 JSON markers decide the version: {"d":{"results":[...]}} gives "2.0", while
        // {"@odata.context":"...","value":[...]} or an empty stream gives "4.0".
        if (feedHeader.contains("__metadata") || feedHeader.contains("__next")
                || (feedHeader.contains("\"d\"") && feedHeader.contains("\"results\""))) {
            return ZFileParserConstants.ODATA_V2;
        }
        return ZFileParserConstants.ODATA_V4;
    }

    /**
     * Column type for an OData V4 property value.
     */
    static String getV4ColumnType(ClientValue clientValue) {
        // Null, or a value whose typed view is null, falls back to the String column type so that
        // callers always get a name.
        if (clientValue == null) {
            return TYPE_STRING;
        }
        if (clientValue.isCollection()) {
            return clientValue.asCollection() != null ? TYPE_COLLECTION : TYPE_STRING;
        }
        if (clientValue.isComplex()) {
            return clientValue.asComplex() != null ? TYPE_COMPLEX : TYPE_STRING;
        }
        if (clientValue.isEnum()) {
            return clientValue.asEnum() != null ? TYPE_ENUM : TYPE_STRING;
        }

        // A primitive is typed by its EDM type name, which is what lets the Date and
        // DateTimeOffset branches of formatV4ValueForCSV match.
        return clientValue.asPrimitive() != null
                ? clientValue.asPrimitive().getType().getName() : TYPE_STRING;
    }

    /**
     * CSV-safe string rendering of an OData V4 property value.
     */
    static String formatV4ValueForCSV(ClientProperty clientProperty, String columnType, SimpleDateFormat dateFormatter) throws Exception {
        // Missing properties, null values and values whose text is empty all become an empty CSV
        // cell.
        if (clientProperty == null) {
            return "";
        }
        ClientValue clientValue = clientProperty.getValue();
        if (clientValue == null || clientProperty.hasNullValue()) {
            return "";
        }
        // The toString text serves both as the emptiness test and as the default output for types
        // without a special branch.
        String valueString = clientValue.toString();
        if (valueString.isEmpty()) {
            return "";
        }
        // Date values are cast to java.sql.Date and DateTimeOffset values to Timestamp, then
        // formatted with the caller's formatter, so the column type must come from getV4ColumnType
        // for the same property.
        if (TYPE_DATE.equals(columnType)) {
            return dateFormatter.format(clientValue.asPrimitive().toCastValue(java.sql.Date.class));
        }
        if (TYPE_DATETIMEOFFSET.equals(columnType)) {
            return dateFormatter.format(clientValue.asPrimitive().toCastValue(Timestamp.class));
        }
        // Collections are flattened into one cell by joinCollection.
        if (TYPE_COLLECTION.equals(columnType)) {
            return joinCollection(clientValue.asCollection());
        }
        // Enums render as their value text, not as their toString text.
        if (TYPE_ENUM.equals(columnType)) {
            return clientValue.asEnum().getValue();
        }

        return valueString;
    }

    /**
     * CSV-safe string rendering of an OData V2 property value.
     */
    static String formatV2ValueForCSV(Object propertyValue, String columnType, SimpleDateFormat dateFormatter, DateFormat timeFormatter) {
        // V2 values arrive as plain Java objects; null or empty text gives an empty cell.
        if (propertyValue == null) {
            return "";
        }
        String valueString = String.valueOf(propertyValue);
        if (valueString.isEmpty()) {
            return "";
        }
        // Date formatting applies only when the column is DateTime and the value is a Calendar;
        // any other Calendar falls through to its toString text.
        if (TYPE_DATETIME.equals(columnType) && propertyValue instanceof Calendar) {
            return dateFormatter.format(((Calendar) propertyValue).getTime());
        }
        // Time columns use their own formatter, so time-of-day values can be rendered differently
        // from DateTime values.
        if (TYPE_TIME.equals(columnType) && propertyValue instanceof Calendar) {
            return timeFormatter.format(((Calendar) propertyValue).getTime());
        }

        return valueString;
    }

    /**
     * Elements are appended in the collection's iteration order and separated by ", ", so the
     * values 1, 2 and 3 become "1, 2, 3"; a null or empty collection gives "".
     */
    private static String joinCollection(ClientCollectionValue<ClientValue> collectionValue) {
        if (collectionValue == null) {
            return "";
        }
        StringBuilder joinedValues = new StringBuilder();
        boolean isFirstElement = true;
        for (Object collectionElement : collectionValue.asJavaCollection()) {
            if (isFirstElement) {
                isFirstElement = false;
            } else {
                joinedValues.append(", ");
            }
            joinedValues.append(collectionElement);
        }
        return joinedValues.toString();
    }

    /**
     * JSON-safe value for an OData V4 property.
     */
    static Object formatV4ValueForJSON(ClientProperty clientProperty, SimpleDateFormat dateFormatter) throws Exception {
        // A missing or null-valued property becomes a null that the caller places in its JSON
        // output.
        if (clientProperty == null || clientProperty.hasNullValue()) {
            return null;
        }
        return formatV4ValueForJSON(clientProperty.getValue(), dateFormatter);
    }

    /**
     * Recursion follows the value's nesting, so collections of complex values and complex values
     * with collections convert at any depth.
     */
    private static Object formatV4ValueForJSON(ClientValue clientValue, SimpleDateFormat dateFormatter) throws Exception {
        if (clientValue == null) {
            return null;
        }
        // A collection becomes a List with each element converted recursively, and a null
        // collection view gives an empty list rather than null.
        if (clientValue.isCollection()) {
            ClientCollectionValue<ClientValue> clientCollectionValue = clientValue.asCollection();
            List<Object> jsonCollection = new ArrayList<Object>();
            if (clientCollectionValue != null) {
                for (ClientValue collectionElement : clientCollectionValue) {
                    jsonCollection.add(formatV4ValueForJSON(collectionElement, dateFormatter));
                }
            }
            return jsonCollection;
        }
        // A complex value becomes an ordered JSON object keyed by property name; nested properties
        // pass through the public overload, so null-valued ones map to null.
        if (clientValue.isComplex()) {
            ClientComplexValue clientComplexValue = clientValue.asComplex();
            JSONOrderedObject jsonComplexObject = new JSONOrderedObject();
            if (clientComplexValue != null) {
                for (ClientProperty nestedProperty : clientComplexValue) {
                    jsonComplexObject.put(nestedProperty.getName(),
                            formatV4ValueForJSON(nestedProperty, dateFormatter));
                }
            }
            return jsonComplexObject;
        }
        if (clientValue.isEnum()) {
            return clientValue.asEnum() != null ? clientValue.asEnum().getValue() : null;
        }
        // Primitives are unwrapped to their Java value and then converted by toJSONScalar.
        Object primitiveValue = clientValue.asPrimitive() != null
                ? clientValue.asPrimitive().toValue() : null;
        return toJSONScalar(primitiveValue, dateFormatter);
    }

    /**
     * JSON-safe value for an OData V2 property.
     */
    static Object formatV2ValueForJSON(Object propertyValue, SimpleDateFormat dateFormatter) {
        // Maps become ordered objects in the map's own iteration order, with each key turned into
        // text by String.valueOf and each value converted recursively.
        if (propertyValue instanceof Map) {
            JSONOrderedObject jsonComplexObject = new JSONOrderedObject();
            for (Map.Entry<?, ?> mapEntry : ((Map<?, ?>) propertyValue).entrySet()) {
                jsonComplexObject.put(String.valueOf(mapEntry.getKey()),
                        formatV2ValueForJSON(mapEntry.getValue(), dateFormatter));
            }
            return jsonComplexObject;
        }
        // Any Collection becomes a List of recursively converted elements.
        if (propertyValue instanceof Collection) {
            List<Object> jsonCollection = new ArrayList<Object>();
            for (Object collectionElement : (Collection<?>) propertyValue) {
                jsonCollection.add(formatV2ValueForJSON(collectionElement, dateFormatter));
            }
            return jsonCollection;
        }

        return toJSONScalar(propertyValue, dateFormatter);
    }

    /**
     * A null value stays null, so JSON null values are kept distinct from empty strings.
     */
    private static Object toJSONScalar(Object scalarValue, SimpleDateFormat dateFormatter) {
        if (scalarValue == null) {
            return null;
        }
        // Calendar and Date values, including java.sql subclasses of Date, are formatted with the
        // same formatter.
        if (scalarValue instanceof Calendar) {
            return dateFormatter.format(((Calendar) scalarValue).getTime());
        }
        if (scalarValue instanceof Date) {
            return dateFormatter.format((Date) scalarValue);
        }
        // Numbers, booleans and strings are passed through so the JSON keeps their native types;
        // any other type, such as a UUID, becomes its String.valueOf text.
        if (scalarValue instanceof Number
                || scalarValue instanceof Boolean
                || scalarValue instanceof String) {
            return scalarValue;
        }

        return String.valueOf(scalarValue);
    }
}
