package com.weather.volowa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AlertsService;
import stubs.StubServers;

/** What the tests share: the stand-in servers, a device with location on, and waiting. */
public abstract class AppTest {
	static final String USER = "demo", PASSWORD = "storm2024";
	/** Inside the active TOR and FFW warnings of stubs/alerts-data.txt. */
	static final double LAT = 35.2, LON = -97.7;

	Application app;
	AlertsService alerts;

	@Before
	public void setUpDevice() throws Exception {
		alerts = StubServers.start();
		app = RuntimeEnvironment.getApplication();
		// granted at install, as for any app targeting API 19
		shadowOf(app).grantPermissions(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION,
				permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the last fix is kept in statics across the app's screens; a test starts with none
		SuperLocationActivity.LAT = "0.0";
		SuperLocationActivity.LON = "0.0";
		SuperLocationActivity.lastTimeLocation = 0L;
	}

	void storeCredentials(String user, String password) {
		app.getSharedPreferences("MyPrefsFile", 0).edit().putString("username", user).putString("password", password).commit();
	}

	/** A fix from the GPS provider, as the device gives it. */
	void feedLocation(double lat, double lon) {
		idle();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main thread until the condition holds, while background work goes on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup();
	}
}
