/*
 * Starts the stand-in servers on this machine, once per JVM: the alerts service over HTTPS on
 * port 443 and the weather-summary service over HTTP on port 80. The JVM reaches them under the
 * app's own URLs through -Djdk.net.hosts.file=stubs/hosts and the keystore that the build makes
 * (-Djavax.net.ssl.trustStore), which is also the HTTPS server's key.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
	private static AlertsService alerts;

	public static synchronized AlertsService start() throws Exception {
		if (alerts != null)
			return alerts;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(keys.getKeyManagers(), null, null);
		// Robolectric puts Conscrypt first among the providers; the JDK's TLS engine sets itself
		// up on its first use and must find its own algorithms then.
		Provider conscrypt = Security.getProvider("Conscrypt");
		int position = conscrypt == null ? 0 : java.util.Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
		if (conscrypt != null)
			Security.removeProvider(conscrypt.getName());
		try {
			ssl.createSSLEngine();
		} finally {
			if (conscrypt != null)
				Security.insertProviderAt(conscrypt, position);
		}

		AlertsService service = new AlertsService(Paths.get("stubs/alerts-data.txt"));
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/iPhoneWS/iPhoneWS.asmx", service);
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext(WeatherSummaryService.PATH, new WeatherSummaryService());
		http.start();
		alerts = service;
		return alerts;
	}
}
