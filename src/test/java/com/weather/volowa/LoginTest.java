/*
 * Drives the Login screen through its fields and buttons against StubServers: a good pair, bad
 * input, disabled location providers, and the remember and auto-login toggles. Each test starts a
 * fresh Login and uses waitFor wherever the screen finishes its work in the background.
 */
package com.weather.volowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.weather.volowa.webservice.DataAccessServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	/**
	 * Fills both fields and clicks log in without waiting, so each caller decides whether to wait
	 * for a toast, a dialog or the next activity.
	 */
	private Login logIn(String user, String password) {
		Login login = start(Login.class, null).get();
		login.usernameEditText.setText(user);
		login.passwordEditText.setText(password);
		login.logInButton.performClick();
		return login;
	}

	@Test
	public void goodPairStoresCredentialsSendsTokenAndOpensMap() throws Exception {
		logIn(USER, PASSWORD);
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, since nextStarted takes
		// it off the queue.
		waitFor(() -> (next[0] = nextStarted()) != null);

		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("login", next[0].getStringExtra("activity"));
		SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);
		assertEquals(USER, prefs.getString("username", null));
		assertEquals(PASSWORD, prefs.getString("password", null));
		String token = app.getSharedPreferences("Login", 0).getString(Login.PROPERTY_REG_ID, null);
		// The third value the alerts service recorded for USER must equal the registration id
		// Login stored, which shows the token went out with the location report.
		assertEquals(token, alerts.reportedLocation(USER)[2]);
	}

	@Test
	public void locationProvidersOffAskForSettings() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS stays on from setUpDevice, so only the network provider is off here.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		logIn(USER, PASSWORD);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.location_service_not_found_title), shadowOf(dialog).getTitle());
		// Declining the settings dialog still goes on to MainActivity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		logIn(USER, PASSWORD);
		// The latest dialog stays set across logins, so the wait looks for one other than the
		// first.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(app.getString(R.string.gps_not_found_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void badInputGivesItsToast() throws Exception {
		// Empty fields are rejected before any call, and the button stays enabled for another try.
		assertTrue(logIn("", PASSWORD).logInButton.isEnabled());
		assertEquals("You must supply a valid username to log in.", ShadowToast.getTextOfLatestToast());
		assertTrue(logIn(USER, "").logInButton.isEnabled());
		assertEquals("You must supply a valid password to log in.", ShadowToast.getTextOfLatestToast());

		logIn(USER, "wrong");
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("The Username/Password"));
		// A refused pair opens nothing and stores no username.
		assertEquals(null, nextStarted());
		assertEquals("", app.getSharedPreferences("MyPrefsFile", 0).getString("username", ""));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		logIn(USER, PASSWORD);
		// With no active network the toast shows at once, with no wait and no call.
		assertEquals(DataAccessServer.internetError, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rememberedFieldsFillTheNextStartAndAutoLoginLogsIn() throws Exception {
		Login login = start(Login.class, null).get();
		login.usernameEditText.setText(USER);
		login.passwordEditText.setText(PASSWORD);
		login.remUsernameToggleButton.performClick();
		login.remPasswordToggleButton.performClick();
		login.autoLoginToggleButton.performClick();

		// A second Login reads back what the three toggles saved.
		ActivityController<Login> controller = start(Login.class, null);
		Login again = controller.get();
		assertEquals(USER, again.usernameEditText.getText().toString());
		assertEquals(PASSWORD, again.passwordEditText.getText().toString());
		assertTrue(again.autoLoginToggleButton.isChecked());
		// the user leaves and comes back before the five seconds are up
		controller.pause().stop().restart().start().resume();
		assertEquals(null, nextStarted());
		// Nothing has started before this; only after 5000 ms of main-looper time does auto-login
		// open MainActivity.
		advance(5000);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
