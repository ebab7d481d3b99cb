/*
 * Robolectric tests that fix app rules from the outside: which icon and header background each
 * weather summary code picks, the error view for a place the forecast refuses, the polygon
 * centroid, the date bounds of a warning search, which location fix wins, how warning rows are
 * labelled, and what the SOAP client returns when refused or unreachable. Each test builds its own
 * activity or objects and reads results back through views, Robolectric shadows, toasts and return
 * values. The service test replaces the JVM-wide default ProxySelector and puts the old one back
 * in a finally block, so later tests connect directly again.
 */
package com.weather.volowa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.classes.PolyPoints;
import com.weather.classes.Warning;
import com.weather.volowa.adapter.TemperatureAdapter;
import com.weather.volowa.adapter.WarningsAdapter;
import com.weather.volowa.webservice.DataAccessServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric lets activities, views, resources and toasts work on the JVM; app, USER, PASSWORD,
 * start, waitFor and nextStarted are not declared here, so they come from AppTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

	@Test
	public void headerAndListAgreeOnEachSummaryValue() {
		LocationWeatherDetail detail = Robolectric.buildActivity(LocationWeatherDetail.class).setup().get();
		// Fresh views, so the drawable and background read below can only come from
		// setTodayWeatherImage and not from the layout that setup inflated.
		detail.todayWeatherImage = new ImageView(detail);
		detail.weatherHeader = new LinearLayout(detail);
		// Each expected image is reached by two or more codes: 1<<24 (16777216) and 2<<24
		// (33554432) both expect thunderstorm, and 0, 129, 9, 6<<8 (1536) and 3<<24 all expect
		// clear_skies.
		int[] values = { 1 << 24, 2 << 24, 1 << 8, 5 << 8, 2 << 8, 7 << 8, 4, 133, 2, 131, 0, 129, 9, 6 << 8, 3 << 24 };
		String[] expected = { "thunderstorm", "thunderstorm", "rain_clouds", "rain_clouds", "snow", "snow", "mostly_cloudy",
				"mostly_cloudy", "partly_cloudy", "partly_cloudy", "clear_skies", "clear_skies", "clear_skies",
				"clear_skies", "clear_skies" };
		for (int i = 0; i < values.length; i++) {
			String list = name(TemperatureAdapter.getWeatherImage(String.valueOf(values[i])));
			detail.setTodayWeatherImage(String.valueOf(values[i]));
			// getCreatedFromResId gives the resource id the drawable was loaded from, and name
			// turns it into its entry name.
			String header = name(shadowOf(detail.todayWeatherImage.getDrawable()).getCreatedFromResId());
			String background = name(shadowOf(detail.weatherHeader.getBackground()).getCreatedFromResId());
			assertEquals("weather_icon_list_" + expected[i] + "_day", list);
			assertEquals("weather_icon_" + expected[i] + "_day", header);
			// The background name is derived from the icon name: "rain_clouds" becomes
			// "rainclouds", then "rain"; "clear_skies" becomes "clear"; "mostly_cloudy" becomes
			// "mostlycloudy", since "cloudy" does not contain "clouds". The first three characters
			// of the background name are skipped before comparing.
			assertEquals(expected[i].replace("_", "").replace("clouds", "").replace("skies", ""), background.substring(3));
		}
	}

	@Test
	public void refusedPlaceShowsTheForecastErrorView() throws Exception {
		// A latitude of 123.0 lies outside the valid range of -90 to 90.
		Intent intent = new Intent().putExtra("lat", "123.0").putExtra("lon", "-80.19");
		LocationWeatherDetail weather = start(LocationWeatherDetail.class, intent).get();
		// Waits until the progress view is gone before checking which view the finished load left
		// showing.
		waitFor(() -> weather.weatherProgress.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, weather.errorMessage.getVisibility());
		assertEquals(View.GONE, weather.weatherHeader.getVisibility());
	}

	private String name(int resource) {
		return app.getResources().getResourceEntryName(resource);
	}

	@Test
	public void centroidIsTheMiddleOfTheBoundingBox() {
		// The bounding box runs from 35.0 to 36.0 in latitude and from -98.0 to -96.0 in
		// longitude, so its middle is (35.5, -97.0). The mean latitude would be 35.4, so the test
		// tells the two methods apart.
		List<PolyPoints> points = List.of(new PolyPoints(35.0, -98.0), new PolyPoints(36.0, -97.0), new PolyPoints(35.2, -96.0));
		assertArrayEquals(new double[] { 35.5, -97.0 }, MainActivity.centroid(points), 1e-9);
	}

	@Test
	public void searchDatesSpanTheChosenDaysAndNotTheFuture() {
		// Going back "1" day keeps the chosen day and "3" days reaches 8 March, so the span counts
		// the chosen day; false with "0" gives the end of that day at 23:59.
		assertEquals("2026-03-10T00:00:00", SearchWarnings.getFormattedDate("10-Mar-2026", "1", true));
		assertEquals("2026-03-08T00:00:00", SearchWarnings.getFormattedDate("10-Mar-2026", "3", true));
		assertEquals("2026-03-10T23:59:00", SearchWarnings.getFormattedDate("10-Mar-2026", "0", false));

		SearchWarnings search = Robolectric.buildActivity(SearchWarnings.class).setup().get();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Tomorrow, in the same dd-MMM-yyyy form as the dates above.
		search.warningDateValue.setText(new SimpleDateFormat("dd-MMM-yyyy").format(tomorrow.getTime()));
		search.loadWarnings.performClick();
		assertEquals("Date must be today or earlier.", ShadowToast.getTextOfLatestToast());
		// A rejected date shows the toast and starts no activity.
		assertEquals(null, nextStarted());
	}

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void betterLocationRules() {
		SuperLocationActivity a = new SuperLocationActivity();
		Location best = fix("gps", 1_000_000, 30);
		// With no current fix, any fix counts as better.
		assertTrue(a.isBetterLocation(best, null));
		// Against a GPS fix at 1,000,000 ms with accuracy 30: more than 120,000 ms newer wins even
		// at accuracy 500, and more than 120,000 ms older loses even at accuracy 5.
		assertTrue(a.isBetterLocation(fix("gps", 1_120_001, 500), best));
		assertFalse(a.isBetterLocation(fix("gps", 879_999, 5), best));
		assertTrue(a.isBetterLocation(fix("network", 990_000, 20), best));
		// A newer fix from the same provider is accepted when its accuracy is worse by up to 200
		// (230 passes, 231 fails), but not from another provider (network at 40 fails); an older
		// fix must be more accurate to win.
		assertTrue(a.isBetterLocation(fix("gps", 1_010_000, 230), best));
		assertFalse(a.isBetterLocation(fix("network", 1_010_000, 40), best));
		assertFalse(a.isBetterLocation(fix("gps", 1_010_000, 231), best));
		assertFalse(a.isBetterLocation(fix("gps", 990_000, 40), best));
	}

	private static Warning warning(String type, String read) {
		Warning w = new Warning();
		w.setWwType(type);
		// The message id is the type plus "-1", which the row check compares against.
		w.setWwMessageId(type + "-1");
		w.setWwDatetime("12-16-2026 10:00:00");
		w.setHasBeenRead(read);
		return w;
	}

	@Test
	public void messageRowsCarryTheirTypeLabelAndImage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Warning> list = new ArrayList<Warning>(List.of(warning("TOR", null), warning("FFW", null),
				warning("SVR", null), warning("V:PUSH", "true"), warning("V:PUSH", "false"), warning("EWW", null)));
		WarningsAdapter adapter = new WarningsAdapter(activity, 1, list);
		String[] labels = { "Tornado Warning", "Flash Flood Warning", "Severe Thunderstorm Warning", "Push Notification",
				"Push Notification (Unread)", "Unknown Warning" };
		// An unknown type gets the generic label but the svr image; a push message that is not
		// marked "true" as read gets the "(Unread)" label.
		int[] images = { R.drawable.tor, R.drawable.ffw, R.drawable.svr, R.drawable.push, R.drawable.push, R.drawable.svr };
		android.view.View row = null;
		// each row is drawn into the one before it, as a list recycles them
		for (int i = 0; i < labels.length; i++) {
			row = adapter.getView(i, row, new ListView(activity));
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.warningType)).getText().toString());
			assertEquals(list.get(i).getWwMessageId(), ((TextView) row.findViewById(R.id.warningId)).getText().toString());
			ImageView image = row.findViewById(R.id.warningImage);
			assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void refusedAndUnreachableServiceGiveFalseAndEmptyLists() {
		// Wrong credentials are expected to give false and an empty list, not an exception.
		assertFalse(DataAccessServer.authenticatingUser(USER, "wrong"));
		assertTrue(DataAccessServer.getActiveWarnings(USER, "wrong", "35.2", "-97.7").isEmpty());

		// The default selector is saved so the finally block can restore it for the rest of the
		// run.
		ProxySelector direct = ProxySelector.getDefault();
		// every connection goes to a closed port
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			// Required by ProxySelector; a failed connection needs no handling here, because the
			// calls are expected to return false or empty lists.
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			assertFalse(DataAccessServer.authenticatingUser(USER, PASSWORD));
			assertTrue(DataAccessServer.getActiveWarnings(USER, PASSWORD, "35.2", "-97.7").isEmpty());
			assertTrue(DataAccessServer.getPushMessages(USER, PASSWORD).isEmpty());
		} finally {
			ProxySelector.setDefault(direct);
		}
	}
}
