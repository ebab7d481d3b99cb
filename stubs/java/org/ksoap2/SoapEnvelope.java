/*
 * Stand-in for the ksoap2 library's org.ksoap2.SoapEnvelope, which no registry here serves.
 * A small working SOAP 1.1 envelope: written by the project, with only the members the app uses.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	/** The element sent in the request's Body. */
	public Object bodyOut;
	/** The first element of the response's Body. */
	public Element bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document, with bodyOut's XML inside the Body. */
	public String write() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + bodyOut
				+ "</soap:Body></soap:Envelope>";
	}

	/** Reads a response document; a SOAP fault or a document with no Body throws. */
	public void parse(String xml) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP response", e);
		}
		Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
		if (body == null)
			throw new IOException("SOAP response has no Body");
		bodyIn = firstElement(body);
		if (bodyIn != null && "Fault".equals(bodyIn.getLocalName()))
			throw new IOException("SOAP fault: " + bodyIn.getTextContent().trim());
	}

	public static Element firstElement(Node parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}
}
