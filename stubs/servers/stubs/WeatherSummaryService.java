/*
 * Stand-in for the weather-summary service (service.globalweathercorp.com), which can't be
 * reached from here. It computes a day's summary from the place and the day asked for:
 * /webservices/resources/weatherdatasummary/{lat}/{lon}/{yyyyMMdd'T'00}-{yyyyMMdd'T'00}
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherSummaryService implements HttpHandler {
	static final String PATH = "/webservices/resources/weatherdatasummary/";
	private static final Pattern REQUEST = Pattern
			.compile("([-+]?\\d+(?:\\.\\d+)?)/([-+]?\\d+(?:\\.\\d+)?)/(\\d{8})T00-(\\d{8})T00");
	/** SummaryValue and SummaryText for thunderstorm, rain, snow, mostly cloudy, partly cloudy, clear. */
	private static final int[] SUMMARY_VALUES = { 1 << 24, 1 << 8, 2 << 8, 4, 2, 0 };
	private static final String[] SUMMARY_TEXTS = { "Thunderstorms", "Rain", "Snow", "Mostly cloudy",
			"Partly cloudy", "Clear skies" };
	private static final int[] PRECIPITATION = { 80, 70, 60, 25, 10, 0 };
	private static final int[] CLOUD = { 95, 90, 85, 70, 40, 5 };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher m = REQUEST.matcher(exchange.getRequestURI().getPath().substring(PATH.length()));
		String body = null;
		if (m.matches()) {
			double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
			try {
				LocalDate day = LocalDate.parse(m.group(3), DateTimeFormatter.BASIC_ISO_DATE);
				if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180
						&& LocalDate.parse(m.group(4), DateTimeFormatter.BASIC_ISO_DATE).isAfter(day))
					body = summary(lat, lon, day.toEpochDay());
			} catch (RuntimeException e) {
				body = null;
			}
		}
		byte[] bytes = (body == null ? "Bad request" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Any 6 days in a row go through every kind of weather; temperatures follow latitude and day. */
	static String summary(double lat, double lon, long day) {
		int kind = (int) Math.floorMod(day + Math.round(lat) + Math.round(lon), 6L);
		// Temperatures come from a formula, not from observed or forecast data; at latitude 35.2
		// the maximum centres on 32 - 15.84, about 16, and swings up to 6 either way with the day
		// and longitude.
		long max = Math.round(32 - Math.abs(lat) * 0.45 + 6 * Math.sin(day * 0.7 + lon / 10));
		long min = max - 7 - Math.floorMod(day, 4L);
		double rate = kind < 3 ? Math.round((PRECIPITATION[kind] / 100.0 + Math.abs(Math.sin(day + lat))) * 100) / 100.0 : 0;
		long wind = 4 + Math.round(Math.abs(lat - lon) / 10) % 10 + Math.floorMod(day, 7L) + (kind == 0 ? 15 : 0);
		return "<WeatherDataSummary latitude=\"" + lat + "\" longitude=\"" + lon + "\">"
				+ point("TemperatureMin", min) + point("TemperatureMax", max)
				+ point("Precipitation ProbabilityMax", PRECIPITATION[kind]) + point("Precipitation RateTotal", rate)
				+ point("Cloud CoverAvg", CLOUD[kind]) + point("Wind SpeedAvg", wind)
				+ point("SummaryValue", SUMMARY_VALUES[kind]) + point("SummaryText", SUMMARY_TEXTS[kind])
				+ "</WeatherDataSummary>";
	}

	private static String point(String dataType, Object value) {
		return "<Point dataType=\"" + dataType + "\" value=\"" + value + "\"/>";
	}
}
