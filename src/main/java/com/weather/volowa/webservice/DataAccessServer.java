/*
 * Builds SOAP requests that always begin with MyUser and MyPassword, sends them through call() to
 * the single alerts endpoint, and turns the answers into Warning lists via parseWarnings. A null
 * answer means the call failed and "-1" means the service refused the credentials; parseWarnings
 * maps both to an empty list, so callers can't tell them apart from having no warnings. getGWCData
 * and getDomElement serve the weather-summary side: the first fetches a page as UTF-8 text, the
 * second parses XML text into a DOM. call() blocks on the network, so callers run it off the main
 * thread.
 */
package com.weather.volowa.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.weather.classes.PolyPoints;
import com.weather.classes.Warning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Calls to the alerts service and the weather-summary service, and the helpers the screens share.
 */
public class DataAccessServer {
	/**
	 * call() copies isDebug into each new transport, so changing it affects only later calls.
	 */
	public static boolean isDebug = false;
	public static String internetError = "No network connection available. Please check your connection and try again.";

	private static final String TAG = "DataAccessServer";
	static final String NAMESPACE = "https://api.weather-alerts.example/iPhoneWS";
	static final String URL = "https://api.weather-alerts.example/iPhoneWS/iPhoneWS.asmx";

	public static boolean HaveNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Gives false both when there is no active network and when one exists but isn't
		// connected.
		return info != null && info.isConnected();
	}

	public static void createToast(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	/** False when the service refuses the pair or can't be reached. */
	public static boolean authenticatingUser(String user, String password) {
		String result = call(newRequest("TC_AuthenticateUser_v3", user, password));
		// An answer of "-1" or a failed call (null) gives false; any other text, even an empty
		// one, gives true.
		return result != null && !result.equals("-1");
	}

	public static ArrayList<Warning> getActiveWarnings(String user, String password, String lat, String lon) {
		SoapObject request = newRequest("TC_GetActiveWarnings_v3", user, password);
		request.addProperty("MyLatitude", lat);
		request.addProperty("MyLongitude", lon);
		return parseWarnings(call(request));
	}

	/** Dates as "yyyy-MM-dd'T'HH:mm:ss". */
	public static ArrayList<Warning> getRangeWarnings(String user, String password, String startDate, String endDate,
			Context context, String lat, String lon) {
		SoapObject request = newRequest("TC_GetRangeWarnings_v3", user, password);
		request.addProperty("StartDate", startDate);
		request.addProperty("EndDate", endDate);
		request.addProperty("MyLatitude", lat);
		request.addProperty("MyLongitude", lon);
		return parseWarnings(call(request));
	}

	public static ArrayList<Warning> getPushMessages(String user, String password) {
		return parseWarnings(call(newRequest("V3_GetPushMessages", user, password)));
	}

	public static SoapObject newRequest(String method, String user, String password) {
		SoapObject request = new SoapObject(NAMESPACE, method);
		request.addProperty("MyUser", user);
		request.addProperty("MyPassword", password);
		return request;
	}

	/** The service's answer as text, or null when the call fails. */
	public static String call(SoapObject request) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With dotNet set, ksoap2 serialises the request in the form .NET ASMX services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		androidHttpTransport.debug = isDebug;
		try {
			// The SOAPAction is the namespace, a slash and the method name, so request names must
			// match the service's methods exactly.
			androidHttpTransport.call(NAMESPACE + "/" + request.getName(), envelope);
			return envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e(TAG, "Call to " + request.getName() + " failed", e);
			return null;
		}
	}

	/** A refused call or a failed one gives an empty list. */
	static ArrayList<Warning> parseWarnings(String xml) {
		ArrayList<Warning> warnings = new ArrayList<Warning>();
		if (xml == null || xml.equals("-1"))
			return warnings;
		try {
			// getElementsByTagName searches all descendants, so Warning elements are found at any
			// depth.
			NodeList nodes = getDomElement(xml).getElementsByTagName("Warning");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				Warning w = new Warning();
				w.setWwType(text(e, "WwType"));
				w.setWwMessageId(text(e, "WwMessageId"));
				w.setWwDatetime(text(e, "WwDatetime"));
				w.setWwMessage(text(e, "WwMessage"));
				w.setHasBeenRead(text(e, "HasBeenRead"));
				NodeList points = e.getElementsByTagName("Point");
				for (int j = 0; j < points.getLength(); j++) {
					Element p = (Element) points.item(j);
					// A Point without lat or lon gives getAttribute an empty string, and
					// parseDouble throws on it.
					w.getPolyPoints().add(new PolyPoints(Double.parseDouble(p.getAttribute("lat")),
							Double.parseDouble(p.getAttribute("lon"))));
				}
				warnings.add(w);
			}
		} catch (Exception e) {
			Log.e(TAG, "Unreadable warnings", e);
			// Clearing discards the warnings already parsed, so one bad element gives an empty
			// result rather than a partial one.
			warnings.clear();
		}
		return warnings;
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// Takes the text of the first matching descendant; an absent tag gives null.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/** The body of an HTTP GET, as text. */
	public static String getGWCData(String url) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// try-with-resources closes the stream even when the copy fails; the IOException still
		// reaches the caller.
		try (InputStream in = new URL(url).openStream()) {
			in.transferTo(body);
		}
		// The bytes are buffered whole and decoded only at the end, so multibyte UTF-8 characters
		// split across reads stay intact.
		return body.toString("UTF-8");
	}

	public static Document getDomElement(String xml) throws Exception {
		// Uses a fresh default factory on each call; malformed XML throws to the caller.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
