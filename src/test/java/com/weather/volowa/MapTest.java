/*
 * Exercises MainActivity's map as Login and SearchWarnings open it, and the screens its info
 * windows lead to. openMap gives the activity a location at LAT/LON, runs 5000 ms of main-looper
 * time, and waits until mapProgress is gone, which marks the warnings as loaded. These tests fix
 * the marker order: the user's marker comes first, then one marker per warning in service order.
 */
package com.weather.volowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {

	/** MainActivity as Login opens it, with a fix fed and the warnings loaded. */
	private MainActivity openMap(Intent intent) throws Exception {
		MainActivity main = start(MainActivity.class, intent).get();
		feedLocation(LAT, LON);
		advance(5000);
		waitFor(() -> main.mapProgress.getVisibility() == View.GONE);
		return main;
	}

	private static Intent fromLogin() {
		// The "activity" extra names the opener: "login" here, and "search_warnings" when it comes
		// from SearchWarnings.
		return new Intent().putExtra("activity", "login");
	}

	private static GoogleMap map(MainActivity main) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static List<String> snippets(GoogleMap map) {
		List<String> snippets = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			snippets.add(m.getSnippet());
		return snippets;
	}

	@Test
	public void activeWarningsCoveringTheFixBecomePolygonsAndMarkers() throws Exception {
		storeCredentials(USER, PASSWORD);
		MainActivity main = openMap(fromLogin());
		GoogleMap map = map(main);

		// Two warnings cover LAT/LON, so the count, the polygons and the warning markers each
		// number two.
		assertEquals("2", main.alerts_count.getText().toString());
		assertEquals(2, map.getPolygons().size());
		assertEquals(List.of("Touch for forecast", "TOR-1001", "FFW-1002"), snippets(map));
		// Warning markers are hidden at the starting zoom, and both show after zooming to 8.
		assertFalse(map.getMarkers().get(1).isVisible());
		map.moveCamera(CameraUpdateFactory.zoomTo(8));
		assertTrue(map.getMarkers().get(1).isVisible() && map.getMarkers().get(2).isVisible());

		// Opening the map also starts LocationReadingService with the stored username.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LocationReadingService.class.getName(), service.getComponent().getClassName());
		assertEquals(USER, service.getStringExtra("username"));

		app.getSharedPreferences("Login", 0).edit().putString(Login.PROPERTY_REG_ID, "reg-7").commit();
		// updateUserLocation reads the registration id when it is called, so the value stored just
		// before is the one the service receives.
		assertTrue(main.updateUserLocation());
		assertEquals("reg-7", alerts.reportedLocation(USER)[2]);
	}

	@Test
	public void noFixAndNoWarningsAreTold() throws Exception {
		storeCredentials(USER, PASSWORD);
		MainActivity main = start(MainActivity.class, fromLogin()).get();
		// With no location fed, the load ends with an "Alert" dialog, the no-warnings toast and no
		// markers at all, not even the user's.
		advance(5000);
		waitFor(() -> main.mapProgress.getVisibility() == View.GONE);
		assertEquals("Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("No warnings exist for current location.", ShadowToast.getTextOfLatestToast());
		assertTrue(map(main).getMarkers().isEmpty());
	}

	@Test
	public void refreshReloadsAndNeedsNetwork() throws Exception {
		storeCredentials(USER, PASSWORD);
		MainActivity main = openMap(fromLogin());
		main.currentWarnings.performClick();
		// Refresh clears the markers at once, before the reload puts the same three back.
		assertTrue(map(main).getMarkers().isEmpty());
		waitFor(() -> main.mapProgress.getVisibility() == View.GONE);
		assertEquals(List.of("Touch for forecast", "TOR-1001", "FFW-1002"), snippets(map(main)));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.currentWarnings.performClick();
		// Offline, refresh only shows a toast.
		assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void satelliteAndStreetButtonsSwapTheMapType() throws Exception {
		storeCredentials(USER, PASSWORD);
		MainActivity main = start(MainActivity.class, fromLogin()).get();
		main.satelliteSelector.performClick();
		// Each button hides itself and shows the other, so only the button that would change the
		// type is visible.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(main).getMapType());
		assertEquals(View.GONE, main.satelliteSelector.getVisibility());
		main.streetSelector.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(main).getMapType());
		assertEquals(View.VISIBLE, main.satelliteSelector.getVisibility());
		assertEquals(View.GONE, main.streetSelector.getVisibility());
	}

	@Test
	public void warningInfoWindowOpensItsDetails() throws Exception {
		storeCredentials(USER, PASSWORD);
		MainActivity main = openMap(fromLogin());
		// Marker 2 is FFW-1002, so its details open with the flash flood text.
		map(main).clickInfoWindow(map(main).getMarkers().get(2));
		WarningDetails details = start(WarningDetails.class, nextStarted()).get();
		assertTrue(details.warning.getText().toString().startsWith("Flash Flood Warning: heavy rain"));
	}

	@Test
	public void userInfoWindowOpensTheFourteenDayForecast() throws Exception {
		storeCredentials(USER, PASSWORD);
		MainActivity main = openMap(fromLogin());
		map(main).clickInfoWindow(map(main).getMarkers().get(0));
		Intent intent = nextStarted();
		// The forecast intent carries the location as String.valueOf(35.2), which is "35.2".
		assertEquals(String.valueOf(LAT), intent.getStringExtra("lat"));

		LocationWeatherDetail weather = start(LocationWeatherDetail.class, intent).get();
		waitFor(() -> weather.weatherProgress.getVisibility() == View.GONE);
		ListView days = weather.weatherDaysList;
		// There are fourteen rows, and the header shows day 0's date before any click.
		assertEquals(14, days.getAdapter().getCount());
		assertEquals(View.VISIBLE, weather.weatherHeader.getVisibility());
		assertEquals(weather.getFormattedDateForHeader(0), weather.weatherDate.getText().toString());
		// Wind is a whole number of miles per hour, and the maximum temperature is a whole number,
		// possibly negative, followed by a degree sign.
		assertTrue(weather.windValue.getText().toString().matches("\\d+ mph"));
		assertTrue(weather.todayMaxTemp.getText().toString().matches("-?\\d+°"));

		// populateItems lays out the list rows so their child views exist to inspect and click.
		shadowOf(days).populateItems();
		View row = days.getChildAt(2);
		assertEquals(weather.getDayFromDate(2), ((TextView) row.findViewById(R.id.day)).getText().toString());
		String message = weather.weatherMessage.getText().toString();
		// Clicking row 2 moves the header to day 2's date and changes the message text.
		days.performItemClick(row, 2, 2);
		assertEquals(weather.getFormattedDateForHeader(2), weather.weatherDate.getText().toString());
		assertFalse(message.equals(weather.weatherMessage.getText().toString()));
	}

	@Test
	public void searchLoadsTheWarningsOfTheRange() throws Exception {
		storeCredentials(USER, PASSWORD);
		SearchWarnings search = start(SearchWarnings.class, null).get();
		// A three-day range also brings in SVR-1003 beside the two active warnings, so the count
		// becomes 3.
		search.daysValue.setText("3");
		search.loadWarnings.performClick();
		Intent intent = nextStarted();
		assertEquals("search_warnings", intent.getStringExtra("activity"));

		MainActivity main = openMap(intent);
		assertEquals("3", main.alerts_count.getText().toString());
		assertEquals(List.of("Touch for forecast", "TOR-1001", "FFW-1002", "SVR-1003"), snippets(map(main)));
	}
}
