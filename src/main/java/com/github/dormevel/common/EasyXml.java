package com.github.dormevel.common;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class EasyXml {
	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Indents two spaces an element a line. The text may hold several top-level elements, as a
	 * Reporter's does; text that is not XML comes back unchanged.
	 */
	public static String prettyXml(String xml, boolean withDeclaration) {
		try {
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader("<root>" + xml + "</root>"))).getDocumentElement();
			removeBlankText(root);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringBuilder sb = new StringBuilder(withDeclaration ? DECLARATION + Sys.LBR : "");
			for (Node node = root.getFirstChild(); null != node; node = node.getNextSibling()) {
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(node), new StreamResult(writer));
				sb.append(writer.toString().trim()).append(Sys.LBR);
			}
			return sb.toString();
		} catch (Exception e) {
			return xml;
		}
	}

	/**
	 * The indenting adds its own line breaks, so the ones already between elements go.
	 */
	private static void removeBlankText(Node node) {
		Node child = node.getFirstChild();
		while (null != child) {
			Node next = child.getNextSibling();
			if (Node.TEXT_NODE == child.getNodeType() && child.getTextContent().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				removeBlankText(child);
			}
			child = next;
		}
	}
}
