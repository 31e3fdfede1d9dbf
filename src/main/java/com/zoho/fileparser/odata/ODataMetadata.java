package com.zoho.fileparser.odata;

import com.zoho.fileparser.constants.ZFileParserConstants;

import java.io.InputStream;

import org.apache.olingo.client.api.edm.xml.XMLMetadata;
import org.apache.olingo.odata2.api.edm.Edm;
import org.json.JSONArray;

/**
 * The parsed schemas of an OData metadata document, held either as OData 2.0 or as OData 4.0
 * metadata, usable by the OData file parsers and for entity set inspection.
 */
public final class ODataMetadata {

	/**
	 * Exactly one of v2Edm and v4Metadata is set, matching version "2.0" or "4.0".
	 */
	private final String           version;
    private final Edm              v2Edm;
    private final XMLMetadata      v4Metadata;

    private ODataMetadata(String version, Edm v2Edm, XMLMetadata v4Metadata) {
        this.version    = version;
        this.v2Edm      = v2Edm;
        this.v4Metadata = v4Metadata;
    }

    /**
     * Auto detects the OData version when the hint is absent or blank, a present hint
     * ({@code "2.0"} selects V2 parsing) avoids the detection pass.
     *
     * @param metadataInputStream
     *        The metadata document
     * @param metadataVersion
     *        The OData version hint, may be null
     * @return The parsed metadata
     */
    public static ODataMetadata parse(InputStream metadataInputStream, String metadataVersion) {
        // A null stream throws ODATA_METADATA_REQUIRED, and other failures surface as
        // ZFileParserException.
        return ODataFileParserUtil.parseMetadata(metadataInputStream, metadataVersion);
    }

    /**
     * Returns the version ({@code "2.0"} or {@code "4.0"}) the metadata was parsed as.
     *
     * @return The OData version of the parsed metadata
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Returns the entity set names of the metadata.
     *
     * @return Entity set names.
     * @throws ZFileParserException
     *         when the metadata cannot be read
     */
    public JSONArray getEntitySetNames() {
        return ODataFileParserUtil.getEntitySetNames(this);
    }

    /**
     * Package-private so only the parsers create instances, keeping version and populated field
     * consistent.
     */
    static ODataMetadata forV2(Edm edm) {
        return new ODataMetadata(ZFileParserConstants.ODATA_V2, edm, null);
    }

    static ODataMetadata forV4(XMLMetadata xmlMetadata) {
        return new ODataMetadata(ZFileParserConstants.ODATA_V4, null, xmlMetadata);
    }

    Edm getV2Edm() {
        return this.v2Edm;
    }

    XMLMetadata getV4Metadata() {
        return this.v4Metadata;
    }
}
