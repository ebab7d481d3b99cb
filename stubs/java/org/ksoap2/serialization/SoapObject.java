/*
 * Stand-in for the ksoap2 library's org.ksoap2.serialization.SoapObject, which no registry here
 * serves. Written by the project, with only the members the app uses.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String[]> properties = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** A null value is sent as an empty element. */
	public SoapObject addProperty(String name, Object value) {
		properties.add(new String[] { name, value == null ? "" : value.toString() });
		return this;
	}

	/** The method element, its properties as child elements in the method's namespace. */
	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<" + name + " xmlns=\"" + escape(namespace) + "\">");
		for (String[] p : properties)
			xml.append('<').append(p[0]).append('>').append(escape(p[1])).append("</").append(p[0]).append('>');
		return xml.append("</").append(name).append('>').toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
