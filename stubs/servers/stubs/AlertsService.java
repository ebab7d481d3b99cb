/*
 * Stand-in for the alerts SOAP service (iPhoneWS.asmx, SOAP 1.1, .NET style), which can't be
 * reached from here. It answers the app's calls from its data file, stubs/alerts-data.txt:
 * users, warnings with polygons and times, push messages with their read state, and the
 * locations the app reports.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AlertsService implements HttpHandler {
	static class Item {
		String type, id, user, message;
		Date issued, ends;
		boolean read;
		double[][] polygon;
	}

	private final Map<String, String> passwords = new HashMap<>();
	private final List<Item> warnings = new ArrayList<>();
	private final List<Item> pushes = new ArrayList<>();
	/** user: latitude, longitude, device token of the last TC_ReportLocation_v3 */
	private final Map<String, String[]> reports = new HashMap<>();

	public AlertsService(Path data) throws IOException {
		Date start = new Date();
		for (String line : Files.readAllLines(data)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			Item item = new Item();
			if (f[0].equals("user")) {
				passwords.put(f[1], f[2]);
			} else if (f[0].equals("warning")) {
				item.type = f[1];
				item.id = f[2];
				// Warning start and end times in the data file are counted in minutes from when
				// this service object was built, so whether a warning is active shifts with the
				// run's wall clock rather than resting on fixed dates, as a live alert feed's
				// would.
				item.issued = minutesFrom(start, f[3]);
				item.ends = minutesFrom(start, f[4]);
				String[] points = f[5].split(";");
				item.polygon = new double[points.length][];
				for (int i = 0; i < points.length; i++) {
					String[] p = points[i].split(",");
					item.polygon[i] = new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
				}
				item.message = f[6];
				warnings.add(item);
			} else if (f[0].equals("push")) {
				item.type = "V:PUSH";
				item.user = f[1];
				item.id = f[2];
				item.issued = minutesFrom(start, f[3]);
				item.read = Boolean.parseBoolean(f[4]);
				item.message = f[5];
				pushes.add(item);
			}
		}
	}

	private static Date minutesFrom(Date start, String minutes) {
		return new Date(start.getTime() + Long.parseLong(minutes) * 60000);
	}

	/** The last location a user reported: latitude, longitude and device token, or null. */
	public synchronized String[] reportedLocation(String user) {
		return reports.get(user);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Element method = firstElement(body(exchange));
			Map<String, String> args = new HashMap<>();
			for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					args.put(n.getLocalName(), n.getTextContent());
			String name = method.getLocalName();
			String result = answer(name, args);
			body = "<" + name + "Response xmlns=\"" + method.getNamespaceURI() + "\"><" + name + "Result>"
					+ escape(result) + "</" + name + "Result></" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Element body(HttpExchange exchange) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
		return (Element) envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new IllegalArgumentException("Empty SOAP body");
	}

	synchronized String answer(String method, Map<String, String> args) throws ParseException {
		String user = args.get("MyUser");
		String password = passwords.get(user);
		if (password == null || !password.equals(args.get("MyPassword")))
			return "-1";
		Date now = new Date();
		List<Item> found = new ArrayList<>();
		switch (method) {
		case "TC_AuthenticateUser_v3":
			return "1";
		case "TC_GetActiveWarnings_v3":
			for (Item w : warnings)
				if (!w.issued.after(now) && w.ends.after(now) && covers(w, args))
					found.add(w);
			return list(found);
		case "TC_GetRangeWarnings_v3":
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date from = format.parse(args.get("StartDate")), to = format.parse(args.get("EndDate"));
			for (Item w : warnings)
				if (!w.issued.before(from) && !w.issued.after(to) && covers(w, args))
					found.add(w);
			return list(found);
		case "V3_GetPushMessages":
			for (Item p : pushes)
				if (p.user.equals(user))
					found.add(p);
			return list(found);
		case "V3_MessageRead":
			for (Item p : pushes)
				if (p.user.equals(user) && p.id.equals(args.get("MessageID"))) {
					p.read = true;
					return "1";
				}
			return "-1";
		case "TC_ReportLocation_v3":
			Double.parseDouble(args.get("MyLatitude"));
			Double.parseDouble(args.get("MyLongitude"));
			reports.put(user, new String[] { args.get("MyLatitude"), args.get("MyLongitude"), args.get("MyDeviceToken") });
			return "1";
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	/** Whether the warning's polygon contains the request's point (ray casting). */
	private static boolean covers(Item w, Map<String, String> args) {
		double lat = Double.parseDouble(args.get("MyLatitude")), lon = Double.parseDouble(args.get("MyLongitude"));
		boolean inside = false;
		double[][] p = w.polygon;
		for (int i = 0, j = p.length - 1; i < p.length; j = i++)
			if ((p[i][1] > lon) != (p[j][1] > lon)
					&& lat < (p[j][0] - p[i][0]) * (lon - p[i][1]) / (p[j][1] - p[i][1]) + p[i][0])
				inside = !inside;
		return inside;
	}

	private static String list(List<Item> items) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		StringBuilder xml = new StringBuilder("<Warnings>");
		for (Item w : items) {
			xml.append("<Warning><WwType>").append(w.type).append("</WwType><WwMessageId>").append(w.id)
					.append("</WwMessageId><WwDatetime>").append(format.format(w.issued))
					.append("</WwDatetime><WwMessage>").append(escape(w.message)).append("</WwMessage>");
			if (w.polygon == null)
				xml.append("<HasBeenRead>").append(w.read).append("</HasBeenRead>");
			else
				for (double[] p : w.polygon)
					xml.append("<Point lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"/>");
			xml.append("</Warning>");
		}
		return xml.append("</Warnings>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
