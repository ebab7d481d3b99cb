/*
 * Registers for updates from whichever of the GPS and network providers are enabled, takes the
 * first location either delivers, and stops listening at once. The report then runs on a new
 * thread, because onLocationChanged arrives on the main thread, and stopSelf follows when the call
 * returns, whatever its outcome. username and password must arrive as intent extras, because
 * reportLocation reads them from the fields.
 */
package com.weather.volowa;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.weather.volowa.webservice.DataAccessServer;

import org.ksoap2.serialization.SoapObject;

/**
 * Reads the device's location once and reports it to the alerts service under the username and
 * password it is started with, then stops.
 */
public class LocationReadingService extends Service implements LocationListener {
	private static final String TAG = "LocationReadingService";

	String username, password;
	LocationManager manager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean listening = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.isProviderEnabled(provider)) {
				// Zero minimum time and distance ask for a location as soon as the provider has
				// one.
				manager.requestLocationUpdates(provider, 0, 0, this);
				listening = true;
			}
		}
		// With neither provider on, no location can arrive, so the service ends right away.
		if (!listening)
			stopSelf();
		// START_NOT_STICKY means the system does not recreate the service after killing it; a new
		// start must come from the app.
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(final Location location) {
		// removeUpdates with this listener drops both providers' registrations, so later locations
		// don't start more reports.
		manager.removeUpdates(this);
		new Thread() {
			public void run() {
				reportLocation(location);
				stopSelf();
			}
		}.start();
	}

	void reportLocation(Location location) {
		SoapObject request = DataAccessServer.newRequest("TC_ReportLocation_v3", username, password);
		request.addProperty("MyLatitude", String.valueOf(location.getLatitude()));
		request.addProperty("MyLongitude", String.valueOf(location.getLongitude()));
		request.addProperty("MyDeviceID", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		request.addProperty("MyAppName", SuperLocationActivity.APP_NAME);
		request.addProperty("MyAppVersion", getAppVersion());
		request.addProperty("MyDeviceToken", getSharedPreferences(Login.class.getSimpleName(), MODE_PRIVATE)
				.getString(Login.PROPERTY_REG_ID, ""));
		request.addProperty("MyPushSupport", SuperLocationActivity.PUSH_SUPPORT);
		Log.i(TAG, "Location report answered: " + DataAccessServer.call(request));
	}

	private String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unresolvable package name reports version "1.0" instead of failing the report.
			return "1.0";
		}
	}
}
