/*
 * Stand-in for the ksoap2 library's org.ksoap2.transport.HttpTransportSE, which no registry here
 * serves. It really POSTs a SOAP 1.1 request; written by the project, with only the members the
 * app uses.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
	private final String url;
	/** Kept for the callers; this stand-in logs nothing. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** No connection, an HTTP error without a SOAP body, or a SOAP fault throws. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
			throw new IOException("HTTP " + status);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream stream = in) {
			stream.transferTo(body);
		}
		String response = body.toString("UTF-8");
		if (status >= 400) {
			// A fault's envelope throws with the fault's text
			if (response.contains("Fault"))
				envelope.parse(response);
			throw new IOException("HTTP " + status);
		}
		envelope.parse(response);
	}
}
