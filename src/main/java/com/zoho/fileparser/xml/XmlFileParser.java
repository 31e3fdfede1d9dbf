package com.zoho.fileparser.xml;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.json.denormalized.JSONNode;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import za.org.apache.commons.csv.CSVStrategy;

/**
 * A XMLParser implements the {@link com.zoho.fileparser.FileParser} interface
 * <p>XmlFileParser streams the xml nodes and writes them to a json file.
 *
 * <p>It then uses the {@link JsonFileParser} to parse the json file and convert it to the csv
 *
 * @see com.zoho.fileparser.json.JsonFileParser
 */
public class XmlFileParser implements FileParser {
    private static final Logger LOGGER = Logger.getLogger(XmlFileParser.class.getName());
    private final InputStream sourceFileInputStream;
    private final Writer outputWriter;
    private final int rowsToProcess;
    private List<String> xmlNodesToParse = null;
    private List<String> parsedXmlNodesAsList = null;
    private List<JSONNode> listOfXMLNodes;
    private Boolean retainColNames = false;
    private Map xmlNodeToColumnNameMap = null;
    private Writer jsonOutputWriter;
    private CSVStrategy csvStrategy;
    private long maxFileSize = 100 * 1024 * 1024;
    private final String tempFileDirectory;
    private List<String> fixedColumnOrder = null;

    /**
     * Constructs XmlFileParser with XML input stream.
     *
     * @param sourceFileInputStream InputStream containing xml to parse; must not be null
     * @param outputWriter Writer to write the CSV file
     * @param rowsToProcess value of -1 denotes all rows. Any other value will limit the number of rows to be processed.
     * @param tempFileDirectory directory for temporary files
     */
    public XmlFileParser(final InputStream sourceFileInputStream, final Writer outputWriter, final int rowsToProcess, String tempFileDirectory) {
        this.sourceFileInputStream = sourceFileInputStream;
        this.outputWriter = outputWriter;
        // Without the CSV path, JSON goes straight to the caller's writer. parseXMLAndWriteToCSV
        // points it at a temporary file instead.
        this.jsonOutputWriter = outputWriter;
        this.rowsToProcess = rowsToProcess;
        this.tempFileDirectory = tempFileDirectory;
        this.csvStrategy = CSVStrategy.DEFAULT_STRATEGY;
    }

    public XmlFileParser(final InputStream sourceFileInputStream, final Writer outputWriter, String tempFileDirectory) {
        // -1 means no row limit.
        this(sourceFileInputStream, outputWriter, -1, tempFileDirectory);
    }

    /**
     * Sets the XML node settings for parsing. This function has to be invoked before starting the conversion.
     *
     * @param retainColNames retainColumnName keeps the XML node names as column headers
     * @param xmlNodesToParse list of XML nodes to parse. This is a subset of the XML nodes.
     * @param xmlNodeToColumnNameMap a map containing user defined xml node path to column header name mapping
     */
    public void setXMLNodeSettings(final Boolean retainColNames,
                                   final List<String> xmlNodesToParse,
                                   final Map xmlNodeToColumnNameMap) {
        this.retainColNames = retainColNames;
        this.xmlNodesToParse = xmlNodesToParse;
        this.xmlNodeToColumnNameMap = xmlNodeToColumnNameMap;
    }

    /**
     * Sets the CSVStrategy.
     *
     * @param csvStrategy strategy used to write the CSV output
     */

    public void setCSVStrategy(final CSVStrategy csvStrategy) {
        this.csvStrategy = csvStrategy;
    }


    /**
     * Retrieve the list of XML Nodes that has been parsed by the XML Parser.
     *
     * @return list of XML nodes in the XML stream as present in the file.
     */
    public List<JSONNode> getListOfXMLNodes() {
        return listOfXMLNodes;
    }

    /**
     * Set the list of flattened XML nodes that can be parsed by  XMLParser.
     *
     * @param listOfXMLNodes list(ArrayList) of denormalized XML nodes
     */
    private void setListOfXMLNodes(final List<JSONNode> listOfXMLNodes) {
        this.listOfXMLNodes = listOfXMLNodes;
    }

    /**
     * Retrieve the list of xml nodes(as list) that have been parsed by the XML Parser.
     *
     * @return list of XML nodes as an ArrayList
     */
    public List<String> getParsedXmlNodesAsList() {
        return parsedXmlNodesAsList;
    }

    /**
     * Sets the list of xml nodes(as list) that can be parsed XMLParser.
     *
     * @param parsedXmlNodesAsList list(ArrayList) of flattened XML nodes
     */
    private void setParsedXmlNodesAsList(final List<String> parsedXmlNodesAsList) {
        this.parsedXmlNodesAsList = parsedXmlNodesAsList;
    }

    /**
     * Sets the writer that receives the intermediate JSON output.
     *
     * @param jsonOutputWriter output stream writer
     */
    private void setJsonOutputWriter(final OutputStreamWriter jsonOutputWriter) {
        this.jsonOutputWriter = jsonOutputWriter;
    }

    /**
     * Set the maximum file size allowed for the output file.
     *
     * @param maxFileSize the maximum file size
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Sets a fixed column order that is passed on to the JSON parser.
     *
     * @param fixedColumnOrder list of dot-notation column names in desired order
     */
    public void setFixedColumnOrder(List<String> fixedColumnOrder) {
        this.fixedColumnOrder = fixedColumnOrder;
    }

    /**
     * Streams XML input to JSON output using {@link XMLEventReader}.
     */
    private void streamXMLToJSON() {
        XMLNodeHandler nodeHandler = new XMLNodeHandler();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // no DTDs or external entities are resolved
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        nodeHandler.setOutputStreamWriter(jsonOutputWriter);
        nodeHandler.setMaxFileSize(this.maxFileSize);

        try {
            XMLEventReader eventReader = factory.createXMLEventReader(sourceFileInputStream);
            nodeHandler.handleStartDocument();

            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    // Only the local part is used, so elements with the same local name in
                    // different namespaces count as the same tag.
                    String elementName = startElement.getName().getLocalPart();
                    Iterator<Attribute> attributes = startElement.getAttributes();
                    nodeHandler.handleStartElement(elementName, attributes);
                } else if (event.isCharacters()) {
                    String data = event.asCharacters().getData();
                    nodeHandler.handleCharacterData(data);
                } else if (event.isEndElement()) {
                    String elementName = event.asEndElement().getName().getLocalPart();
                    nodeHandler.handleEndElement(elementName);

                    // Stops once the requested number of rows has been emitted. The remaining
                    // input is skipped, but the JSON array is still closed below. A row that is
                    // still held back counts toward this limit.
                    if (this.rowsToProcess != -1 && nodeHandler.getRowCount() == this.rowsToProcess) {
                        jsonOutputWriter.flush();
                        break;
                    }
                }
            }
            nodeHandler.handleEndDocument();

        } catch (Exception e) {
            // Every failure here, including the output size limit, is reported as a JSON parser
            // failure.
            LOGGER.log(Level.SEVERE, "Failure while parsing the JSON file", e);
            throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e, e.getMessage());
        }
    }

    /**
     * Parses the XML into a temporary JSON file and uses the JSONParser
     * to write the data as CSV.
     */
    private void parseXMLAndWriteToCSV() throws Exception {
        // Time and counter make the temporary name unique across concurrent conversions.
        File jsonFile = ZWebFileUtil.createTempFile("jsonTempFile".concat(System.currentTimeMillis() + "_" + ZWebFileUtil.getCounter()), ".json",
                tempFileDirectory);
        try (
                OutputStream outputStream = new FileOutputStream(jsonFile);
                OutputStreamWriter jsonOutputWriter = new OutputStreamWriter(outputStream)
        ) {
            // Must be set before streaming, because streamXMLToJSON writes to this field. Closing
            // the resource after the block completes the file before it is read back.
            this.setJsonOutputWriter(jsonOutputWriter);
            streamXMLToJSON();

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failure while parsing the XML file", ex);
            jsonFile.delete();
            // Errors already wrapped during streaming are wrapped again as XML parser failures.
            throw new ZFileParserException(ZFileParserErrorCodes.XML_PARSER_FAILED, null, ex, ex.getMessage());
        }
        try {
            // The row limit is applied again when reading the JSON. Node paths and column mappings
            // refer to the JSON built from element names.
            JsonFileParser jsonFileParser = new JsonFileParser(jsonFile.getAbsolutePath(), outputWriter, rowsToProcess);
            jsonFileParser.setJSONDataNodeMapSettings(retainColNames, xmlNodesToParse, xmlNodeToColumnNameMap);
            jsonFileParser.setCSVStrategy(csvStrategy);
            if (fixedColumnOrder != null) {
                jsonFileParser.setFixedColumnOrder(fixedColumnOrder);
            }
            jsonFileParser.convertToCSV();
            // Both node lists stay null until a CSV conversion succeeds.
            setListOfXMLNodes(jsonFileParser.getListOfJSONNodes());
            setParsedXmlNodesAsList(jsonFileParser.getParsedJSONNodesAsList());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failure while parsing the XML file", ex);
            throw new ZFileParserException(ZFileParserErrorCodes.XML_PARSER_FAILED, null, ex, ex.getMessage());
        } finally {
            // Runs after the CSV phase whether it succeeds or fails.
            if (jsonFile != null && jsonFile.exists()) {
                if (jsonFile.delete()) {
                    LOGGER.log(Level.FINE, "Deleting the file/folder :: {0}", jsonFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * convertToCSV converts the XML file to a CSV file.
     *
     * @throws Exception when unable to parse the json object
     */
    @Override
    public void convertToCSV() throws Exception {
        parseXMLAndWriteToCSV();
    }

    /**
     * Convert the xml file to json file
     */

    @Override
    public void convertToJSON() {
        // Writes JSON to the constructor's writer unless a CSV conversion has already replaced it
        // with the temporary file writer.
        streamXMLToJSON();
    }
}
