/*
 * Covers MyMessages, Settings, LocationReadingService and GcmBroadcastReceiver against
 * StubServers. openMessages feeds LAT/LON, runs 10000 ms of main-looper time, and waits until the
 * list has an adapter or the error text shows. rows reads one TextView from each visible row after
 * populateItems lays them out.
 */
package com.weather.volowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTest {

	private MyMessages openMessages() throws Exception {
		MyMessages messages = start(MyMessages.class, new Intent()).get();
		feedLocation(LAT, LON);
		advance(10000);
		// Waiting on either state lets both the filled and the failed load end the wait instead of
		// timing out.
		waitFor(() -> messages.list.getAdapter() != null || messages.errorMessage.getVisibility() == View.VISIBLE);
		return messages;
	}

	private static List<String> rows(ListView list, int id) {
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return rows;
	}

	@Test
	public void messagesListNewestFirstAndAReadPushStaysRead() throws Exception {
		storeCredentials(USER, PASSWORD);
		MyMessages messages = openMessages();
		// Rows run newest first and mix push messages with warnings; only the unread push carries
		// "(Unread)".
		assertEquals(List.of("PUSH-2001", "FFW-1002", "TOR-1001", "PUSH-2002"), rows(messages.list, R.id.warningId));
		assertEquals(List.of("Push Notification (Unread)", "Flash Flood Warning", "Tornado Warning", "Push Notification"),
				rows(messages.list, R.id.warningType));

		// Clicking an unread push marks it read in the list at once and opens its text in
		// WarningDetails.
		messages.list.performItemClick(messages.list.getChildAt(0), 0, 0);
		assertEquals("Push Notification", rows(messages.list, R.id.warningType).get(0));
		Intent details = nextStarted();
		assertEquals(WarningDetails.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getStringExtra("warning").startsWith("Storm spotters"));

		// the next load runs after the read call, on the same serial executor
		assertEquals("Push Notification", rows(openMessages().list, R.id.warningType).get(0));
	}

	@Test
	public void noMessagesAndNoNetworkAreShown() throws Exception {
		// The service refuses this pair, so no rows come back and the no-warnings text shows in
		// place of a list.
		storeCredentials(USER, "wrong");
		MyMessages messages = openMessages();
		assertEquals("No warnings exist for your location", messages.errorMessage.getText().toString());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MyMessages offline = openMessages();
		// Offline, the list is hidden and the error text becomes the network message.
		assertEquals(View.GONE, offline.list.getVisibility());
		assertEquals("No network connection available.", offline.errorMessage.getText().toString());
	}

	@Test
	public void settingsStoreSoundAndVibrateAndLogOutReturnsToLogin() throws Exception {
		storeCredentials(USER, PASSWORD);
		// Both the default tone and this one get MediaInfo below, since ShadowMediaPlayer has no
		// data for a source that was never registered.
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// the device's ringtones
		for (Uri tone : new Uri[] { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), sound })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Settings settings = start(Settings.class, null).get();
		settings.alertSoundChooser.performClick();
		// Choosing a sound starts the system ringtone picker for a result; receiveResult hands
		// back the picked URI as if the user had chosen it.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		settings.vibrateToggleButton.performClick();
		android.content.SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);
		// The pick is saved as the URI's string, and the label shows the ringtone's title.
		assertEquals(sound.toString(), prefs.getString("selectedSound", ""));
		assertEquals(RingtoneManager.getRingtone(app, sound).getTitle(app), settings.alertSoundTextView.getText().toString());
		assertTrue(prefs.getBoolean("isVibrateOn", false));

		settings.logOutButton.performClick();
		// Logging out blanks both stored credentials rather than removing them.
		assertEquals("", prefs.getString("username", null));
		assertEquals("", prefs.getString("password", null));
		Intent finish = nextStarted();
		// Log out goes through MainActivity with finish set to true; created with that intent,
		// MainActivity finishes and starts Login.
		assertTrue(finish.getBooleanExtra("finish", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, finish).create().get();
		assertTrue(main.isFinishing());
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void serviceReportsTheDeviceLocation() throws Exception {
		storeCredentials("spotter", "hail99");
		start(MainActivity.class, new Intent().putExtra("activity", "login"));
		Intent intent = shadowOf(app).getNextStartedService();
		// Robolectric doesn't run started services itself, so the test builds the service from the
		// intent MainActivity sent and calls startCommand.
		Robolectric.buildService(LocationReadingService.class, intent).create().startCommand(0, 1);
		feedLocation(40.25, -75.1);
		waitFor(() -> alerts.reportedLocation("spotter") != null);
		// The reported coordinates are String.valueOf of the doubles, so 40.25 gives "40.25".
		assertEquals("40.25", alerts.reportedLocation("spotter")[0]);
		assertEquals("-75.1", alerts.reportedLocation("spotter")[1]);
	}

	@Test
	public void pushPostsNotificationThatOpensTheMessage() throws Exception {
		String sound = "content://media/internal/audio/media/7";
		app.getSharedPreferences("MyPrefsFile", 0).edit().putString("selectedSound", sound).putBoolean("isVibrateOn", true)
				.commit();
		// The broadcast reaches GcmBroadcastReceiver, which posts notification id 1 with the
		// stored sound and vibration.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hail is coming"));
		idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Hail is coming", shadowOf(notification).getContentText());
		assertEquals(sound, notification.sound.toString());
		assertTrue(notification.vibrate.length > 0);

		// getSavedIntent gives the intent that the notification's PendingIntent would start on a
		// tap.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		WarningDetails details = start(WarningDetails.class, tap).get();
		assertEquals("Hail is coming", details.warning.getText().toString());
		// Once the details screen is up, notification 1 is no longer posted.
		assertNull(shadowOf(manager).getNotification(1));
	}
}
