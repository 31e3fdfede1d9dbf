package com.zoho.fileparser.xml;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.constants.ZFileParserConstants;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.stream.events.Attribute;

/**
 * Stream handler that converts XML events to JSON objects.
 *
 */
public class XMLNodeHandler {
    /** Number of rows after which writer buffer is flushed. */
    final int rowsToFlush = ZFileParserConstants.ROW_TO_FLUSH_WRITER;
    /** Reusable object that represents a single output row/object. */
    private final JSONOrderedObject jsonObject;
    /** Currently active XML element/tag. */
    private String currentElement;
    /** Whether the current element's text has begun, so that later pieces of it are appended. */
    private boolean currentElementHasText = false;
    /** Destination writer for emitted JSON chunks. */
    private Writer outputWriter;
    /** Indicates if a row has already been emitted. */
    private boolean rowWritten = false;
    /** Detected row element name. */
    private String rowTag;
    /** Detected parent element name in the XML structure. */
    private String parentTag;
    /** Total number of emitted rows. */
    private int rowCount;
    /** Cumulative number of bytes written to output. */
    private long bytesWritten = 0;
    /** Maximum allowed output size in bytes. */
    private long maxFileSize = 100 * 1024 * 1024;
    /** Tracks XML element depth during traversal. */
    private int depth = 0;
    /**
     * Times the current row tag has started. 1 means the first row is still held back, and 2
     * confirms the tag repeats.
     */
    private int rowTagOccurrenceCount = 0;
    /**
     * Fields of a one-off first record, copied into every row of the tag that replaces it.
     */
    private final JSONOrderedObject singletonData = new JSONOrderedObject();
    /**
     * Copy of the held-back first row, kept so its fields can become shared data if another tag
     * takes over.
     */
    private final JSONOrderedObject pendingRowSnapshot = new JSONOrderedObject();
    /** Serialized first row buffered for one-row files. */
    private String pendingRowData = null;


    /**
     * Creates a new XML node handler.
     */
    public XMLNodeHandler() {
        jsonObject = new JSONOrderedObject();
        rowTag = null;
        parentTag = null;
        rowCount = 0;
    }

    /**
     * Sets the writer where JSON output will be emitted.
     *
     * @param outputWriter writer to receive JSON content
     */
    public void setOutputStreamWriter(Writer outputWriter) {
        this.outputWriter = outputWriter;
    }

    /**
     * Gets the number of emitted rows.
     *
     * @return row count
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Sets maximum output size.
     *
     * @param maxFileSize maximum size in bytes
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Determines structural tags while traversing XML.
     *
     * @param elementName current element name
     */
    public void determineParentTag(String elementName) {
        // the first element seen is the parent, the first different one the row tag
        if (parentTag == null) {
            // The outermost element is never a row itself.
            parentTag = elementName;
        } else if (rowTag == null && !elementName.equals(parentTag)) {
            rowTag = elementName;
            rowTagOccurrenceCount = 1; // start counting for this tag
        } else if (depth == 1 && !elementName.equals(parentTag) && !elementName.equals(rowTag) && rowTagOccurrenceCount == 1) {
            // A different second top-level element was discovered.
            // The first element was a single record, so its values become
            // shared data merged into every row of the new tag.
            if (pendingRowData != null) {
                singletonData.putAll(pendingRowSnapshot);
                pendingRowData = null; // not written as a row of its own
                pendingRowSnapshot.clear();
            }
            // Drops any fields gathered before the switch so they do not leak into the new tag's
            // rows.
            jsonObject.clear();
            // switch to this new element as the row tag
            rowTag = elementName;
            // The held-back record was not written, so counting and comma placement start over for
            // the new tag.
            rowCount = 0;
            rowWritten = false;
        } else if (elementName.equals(rowTag)) {
            rowTagOccurrenceCount++;
            if (rowTagOccurrenceCount == 2 && pendingRowData != null) {
                // second occurrence of the same tag confirmed — flush the buffered first row
                try {
                    outputWriter.write(pendingRowData);
                    rowWritten = true; // next write needs the leading comma
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                pendingRowData = null;
            }
        }

    }

    /**
     * Handles an XML start element event.
     *
     * @param elementName element local name
     * @param attributes element attributes iterator
     * @throws IOException when writing output fails
     */
    public void handleStartElement(String elementName, Iterator<Attribute> attributes) throws IOException {
        determineParentTag(elementName);
        depth++;
        if (rowTag != null && rowTag.equals(elementName)) {
            jsonObject.clear();
            // Every row starts with the shared fields. A field of the row with the same name
            // replaces the shared one.
            jsonObject.putAll(singletonData);
            if (rowWritten) {
                // The separator goes before a row, only once an earlier row has been written, so
                // the array has no trailing comma.
                outputWriter.write(",\n");
            }
        }
        currentElement = elementName;
        currentElementHasText = false;
        while (attributes.hasNext()) {
            Attribute attribute = attributes.next();
            String value = attribute.getValue();
            // Attributes are keyed by the element name, so with several attributes the last one's
            // value is kept.
            jsonObject.put(elementName, FileParser.parseString(value));
        }
    }

    /**
     * Handles XML text data.
     *
     * @param data character data
     */
    public void handleCharacterData(String data) {
        // Whitespace-only text, such as indentation between tags, is ignored.
        if (currentElement != null && !data.trim().isEmpty()) {
            if (currentElementHasText && jsonObject.get(currentElement) != null) {
                // One text node can arrive as several character events, so later pieces are
                // appended untrimmed to the earlier value. The first piece replaces a shared or
                // attribute value of the same name.
                jsonObject.put(currentElement, jsonObject.get(currentElement).toString().concat(String.valueOf(FileParser.parseString(data))));
            } else {
                jsonObject.put(currentElement, FileParser.parseString(data.trim()));
                currentElementHasText = true;
            }
        }
    }

    /**
     * Handles an XML end element event.
     *
     * @param elementName element local name
     * @throws IOException when writing output fails
     */
    public void handleEndElement(String elementName) throws IOException {
        depth--;
        if (rowTag != null && rowTag.equals(elementName)) {
            String data = jsonObject.toJSONString();
            // A first occurrence may be the only one, so it is held back until a second occurrence
            // or the end of the document.
            if (rowTagOccurrenceCount == 1) {
                // Possibly a single wrapped row — defer output until we know for sure.
                pendingRowData = data;
                pendingRowSnapshot.clear();
                pendingRowSnapshot.putAll(jsonObject);
            } else {
                // Already confirmed multiple rows exist, write normally.
                outputWriter.write(data);
            }
            // Counts the held-back row too, but not the commas or brackets, so the real output can
            // be slightly larger.
            bytesWritten += data.getBytes("UTF-8").length;
            rowCount++;
            if (rowCount % rowsToFlush == 0) { // Flush every rowsToFlush rows
                outputWriter.flush();
            }
            // Checked after the row is written, so the output can pass the limit by up to one row.
            if (bytesWritten >= maxFileSize) {
                throw new IOException("File size exceeded the limit.");
            }
            jsonObject.clear();
        }
        // Text after a closing tag is not credited to the closed element.
        currentElement = null;
    }

    /**
     * Starts JSON document output by emitting opening bracket.
     *
     * @throws IOException when writing output fails
     */
    public void handleStartDocument() throws IOException {
        outputWriter.write("[\n");
    }

    /**
     * Completes JSON document output by emitting closing bracket.
     *
     * @throws IOException when writing output fails
     */
    public void handleEndDocument() throws IOException {
        // Flush at end if the buffered row was never confirmed
        if (pendingRowData != null) {
            // Only one row-tag element was ever seen, so its buffered row is the whole result.
            outputWriter.write(pendingRowData);
            pendingRowData = null;
        }
        outputWriter.write("\n]\n");
        outputWriter.flush();
    }

}
