/*
 * Parses an XML stream into a JDOM Document with a new SAXBuilder on each call; malformed input is
 * reported as a JDOMException.
 */
package com.welrarix.gframe.util;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * XML读取工具
 */
public class XmlUtil {
	public static Document getDocumentByStax(InputStream in) throws JDOMException, IOException {
		return new SAXBuilder().build(in);
	}
}
