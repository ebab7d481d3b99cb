/*
 * Stand-in for the ksoap2 library's org.ksoap2.serialization.SoapSerializationEnvelope, which no
 * registry here serves. Written by the project, with only the members the app uses.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the method's properties are in the method's namespace, as SoapObject writes them. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The text of the result element inside the response element. */
	public Object getResponse() throws IOException {
		Element result = firstElement(bodyIn);
		return result == null ? null : result.getTextContent();
	}
}
