package com.talralor.chat;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the server's XML answers.
 */
public class XMLParser {

	/**
	 * Returns the parsed document, or null when the text is not XML.
	 */
	public Document getDomElement(String xml) {
		try {
			InputSource is = new InputSource(new StringReader(xml));
			// An empty string fails to parse, so a failed postData ends here as null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			Log.e("APP", "APP: XMLParser error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the text of the first <tag> under item, or "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		// Searches all descendants, not only direct children. The first match in document order
		// wins.
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0)
			return "";
		StringBuilder value = new StringBuilder();
		for (Node child = n.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text and CDATA pieces are joined, e.g. <a>x<![CDATA[y]]></a> gives "xy". Text inside
			// child elements is left out.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				value.append(child.getNodeValue());
		}
		return value.toString();
	}
}
