package com.quateren.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;

/**
 * XML helpers used to read the RiskFort server's responses
 */
public class XMLUtils {

	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	/**
	 * @return a new JAXP document builder; a builder is not thread safe, so
	 *         each caller takes its own
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		synchronized (factory) {
			return factory.newDocumentBuilder();
		}
	}

	/**
	 * @return the text the node holds, or null when it holds none
	 */
	public static String getNodeText(Node node) {
		if (node == null || node.getFirstChild() == null) {
			return null;
		}
		return node.getTextContent();
	}

	// prevent instantiation
	private XMLUtils() {
	}
}
