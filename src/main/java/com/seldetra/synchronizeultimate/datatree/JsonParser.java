/*
 * Builds a DataNode tree from an XML string by walking the DOM recursively. parse builds a
 * namespace-aware document and hands its root element to toNode, which fills one DataNode per
 * element and recurses only into element children. localName supplies the prefix-free names used
 * both as element values and as attribute keys, and nothing is kept between calls.
 */
package com.seldetra.synchronizeultimate.datatree;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Despite its name, parses XML (SOAP, Atom and REST answers) into a DataNode tree. As the callers
 * read it, a node's value is the element's local name (without namespace prefix) and its name is
 * the element's text. Children are keyed by local name (a repeated name keeps the last one) and
 * also listed in document order; attributes are keyed by local name. Throws on malformed XML.
 */
public class JsonParser {
        public static DataNode parse(String xml) throws Exception {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Without namespace awareness getLocalName returns null, and every name would keep
                // its prefix through the fallback in localName.
                factory.setNamespaceAware(true);
                // Trimming matters because whitespace before an XML declaration makes the parser
                // reject the document.
                Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
                return toNode(root);
        }

        static DataNode toNode(Element element) {
                DataNode node = new DataNode();
                node.setValue(localName(element));
                // getTextContent joins the text of all descendants, so a parent's name also holds
                // its children's text, e.g. "<a><b>1</b><c>2</c></a>" gives "12" for a.
                node.setName(element.getTextContent());

                HashMap<String, String> attributes = new HashMap<>();
                NamedNodeMap map = element.getAttributes();
                // Prefixed attributes also lose their prefix, so "x:id" and "y:id" on one element
                // share the key "id" and the later one wins.
                for (int i = 0; i < map.getLength(); i++)
                        attributes.put(localName(map.item(i)), map.item(i).getNodeValue());
                node.setAttributes(attributes);

                ArrayList<DataNode> childNodes = new ArrayList<>();
                NodeList list = element.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                        // Text, comment and processing-instruction nodes are skipped; their text
                        // still reaches the name through getTextContent.
                        if (list.item(i).getNodeType() != Node.ELEMENT_NODE)
                                continue;
                        DataNode child = toNode((Element) list.item(i));
                        childNodes.add(child);
                        // The child's value is its local name, so this map is keyed the same way
                        // the children list is labelled.
                        node.putChild(child.getValue(), child);
                }
                node.setChildNodes(childNodes);
                return node;
        }

        static String localName(Node n) {
                // getLocalName is null for nodes created without namespace support, so the full
                // node name is used instead, e.g. "Body" for "soap:Body" when namespaces are on,
                // or "soap:Body" when they are off.
                return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        }
}
