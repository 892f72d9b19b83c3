/*
 * Copies core-site.xml from the classpath into a diagnostic zip archive with the values of
 * selected properties masked. addCoreSiteFile finds the resource and parses it into a DOM with
 * external entities disabled. It hands each property element to stripPropertyIfNeeded, which
 * overwrites matching values in place. It then serializes the edited DOM as a new zip entry. A
 * missing resource adds nothing, and parse, transform or I/O failures are logged rather than
 * thrown to the caller.
 */
package io.lornelix.monitor.services.diagnostic;

import io.lornelix.conf.ConfBaseOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class CoreSiteHelper {
    private static final Logger LOGGER = LogManager.getLogger(CoreSiteHelper.class);
    private static final String FILE_NAME = "core-site.xml";
    /**
     * Written over a stripped property's value whatever its original length, so the output does
     * not reveal how long the secret was.
     */
    private static final String STRIPPING_REPLACEMENT = "********";

    private CoreSiteHelper() {
    }

    static void addCoreSiteFile(ZipOutputStream zipOutputStream) {
        // The file is optional: when the class loader cannot find it, url is null and the archive
        // gets no entry.
        URL url = CoreSiteHelper.class.getClassLoader().getResource(FILE_NAME);
        if (url == null) {
            return;
        }
        try {
            Document document = loadDocument(url);
            Element element = document.getDocumentElement();
            // getElementsByTagName searches all descendants, so property elements nested at any
            // depth are visited, not only children of the root.
            NodeList properties = element.getElementsByTagName("property");
            // Names are matched with Set.contains, so the match is exact and case-sensitive.
            Set<String> propertiesToStrip = ConfBaseOptions.DIAGNOSTIC_CORE_SITE_STRIPPED_PROPERTIES.getSet();
            for (int i = 0; properties.getLength() > i; i++) {
                Node property = properties.item(i);
                stripPropertyIfNeeded(propertiesToStrip, property);
            }
            // Serialization starts only after every property has been visited, so the zip entry
            // holds the masked DOM and never the raw file text.
            writeToStream(document, zipOutputStream);
        } catch (ParserConfigurationException | SAXException | TransformerException | IOException e) {
            LOGGER.error("Unexpected error while processing file: '{}' for diagnostic", FILE_NAME, e);
        }
    }

    private static Document loadDocument(URL url)
            throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // no external entities
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        try (InputStream inputStream = url.openStream()) {
            return documentBuilder.parse(inputStream);
        }
    }

    /**
     * Only direct children are scanned, and if a property has several name or value children the
     * last of each wins. The name text is compared untrimmed, so "<name> a.b </name>" does not
     * match "a.b".
     */
    private static void stripPropertyIfNeeded(Set<String> propertiesToStrip, Node property) {
        Node nameNode = null;
        Node valueNode = null;
        NodeList childNodes = property.getChildNodes();
        for (int j = 0; childNodes.getLength() > j; j++) {
            Node child = childNodes.item(j);
            if ("name".equals(child.getNodeName())) {
                nameNode = child;
            } else if ("value".equals(child.getNodeName())) {
                valueNode = child;
            }
        }
        if (null != nameNode && null != valueNode && propertiesToStrip.contains(nameNode.getTextContent())) {
            // setTextContent replaces all children of the value element with one text node.
            valueNode.setTextContent(STRIPPING_REPLACEMENT);
        }
    }

    private static void writeToStream(Document document, ZipOutputStream zipOutputStream)
            throws TransformerException, IOException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The entry is left open here; a later putNextEntry or closeEntry on the stream ends it,
        // and StreamResult does not close the zip stream.
        zipOutputStream.putNextEntry(new ZipEntry(FILE_NAME));
        transformer.transform(new DOMSource(document), new StreamResult(zipOutputStream));
    }
}
