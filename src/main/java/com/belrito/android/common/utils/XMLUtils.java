/*
 * Single helper that parses a whole XML string with a new DocumentBuilderFactory on each call, so
 * calls share no parser state.
 */
package com.belrito.android.common.utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {

	/**
	 * Parses the XML text into a DOM document. Parser errors are thrown as IOException.
	 */
	public static Document createDocument(String xml, boolean namespaceAware) throws IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		try {
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			// Only the message is kept; the original exception and its stack trace are dropped
			// here and for SAX errors below.
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
	}
}
