/*
 * Collects the dependency paths named in an application's XML file in one streaming SAX pass, with
 * external general and parameter entities switched off. The File overload opens and closes the
 * stream, then hands it to the InputStream overload, which builds the parser and an anonymous
 * handler. The handler adds the "from" of each import and the "module-reference" of each
 * implements element directly. Inside extension-point and module-reference elements it turns on
 * flags in startElement and turns them off in endElement, so file params and interface instances
 * count only while those elements are open. Duplicates collapse because results go into a HashSet,
 * which has no order.
 */
package com.melnodor.sb.ir.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility for collecting the files an application file depends on.
 */
public class FileDependencyUtil {

    public static Collection<String> getAllDependenciesViaSAXParser(File figFile) throws ParserConfigurationException, SAXException, IOException {
        // Try-with-resources closes the stream whether parsing returns or throws.
        try (InputStream in = new FileInputStream(figFile)) {
            return getAllDependenciesViaSAXParser(in);
        }
    }

    /**
     * The caller opens this stream; this method never closes it.
     */
    public static Collection<String> getAllDependenciesViaSAXParser(InputStream in) throws ParserConfigurationException,
            SAXException, IOException {
        final Set<String> allDependencies = new HashSet<String>();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // external entities are never resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // If the platform parser does not support either feature, setFeature throws before any
        // parsing starts.
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser saxParser = factory.newSAXParser();

        DefaultHandler handler = new DefaultHandler() {
            // Scratch slot reused by each branch for the attribute it just read.
            private String temp;
            // Set by the handler on entry to an extension-point and cleared on its end tag.
            private boolean searchExtPt;
            private boolean searchModRef;
            private boolean searchMultiplicity;

            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // File imports
                if ("import".equals(qName)) {
                    temp = attributes.getValue("from");
                    if (temp != null)
                        allDependencies.add(temp);
                } // implemented module reference
                else if ("implements".equals(qName)) {
                    if ((temp = attributes.getValue("module-reference")) != null) {
                        allDependencies.add(temp);
                    }
                } // extension points
                else if ("extension-point".equals(qName))
                    searchExtPt = true;
                else if ("module-reference".equals(qName))
                    searchModRef = true;
                else if ("multiplicity".equals(qName) && searchExtPt) {
                    // Only a multiplicity of type "interface" enables collection of nested
                    // instance files. Any other type leaves the flag off.
                    if (attributes.getValue("type").equals("interface"))
                        searchMultiplicity = true;
                }
                else if (searchExtPt && searchMultiplicity && "instance".equals(qName)) {
                    if ((temp = attributes.getValue("file")) != null) {
                        allDependencies.add(temp);
                    }
                }
                // <param name="file" value="xx/yy/zz.sbmod"/>
                else if (searchExtPt && "param".equals(qName)) {
                    // The extension-point test comes before the module-reference one. A file param
                    // inside both is added here, and the module-reference flag is left unchanged.
                    if ((temp = attributes.getValue("name")).equals("file")) {
                        if ((temp = attributes.getValue("value")) != null) {
                            allDependencies.add(temp);
                        }
                    }
                } else if (searchModRef && "param".equals(qName)) {
                    if ((temp = attributes.getValue("name")).equals("file")) {
                        if ((temp = attributes.getValue("value")) != null) {
                            allDependencies.add(temp);
                            // Only the first file param of each module-reference is taken. Later
                            // params before its end tag are ignored.
                            searchModRef = false;
                        }
                    }
                }
            }

            public void endElement(String uri, String localName, String qName) throws SAXException {
                // Flags are cleared only when they are set and their own element closes. The
                // else-if chain handles exactly one flag per end tag.
                if (searchExtPt && "extension-point".equals(qName))
                    searchExtPt = false;
                else if (searchModRef && "module-reference".equals(qName))
                    searchModRef = false;
                else if (searchMultiplicity && "multiplicity".equals(qName))
                    searchMultiplicity = false;
            }
        };

        saxParser.parse(in, handler);

        return allDependencies;
    }
}
