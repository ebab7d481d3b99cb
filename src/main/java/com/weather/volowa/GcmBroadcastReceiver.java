/*
 * Reads the "message" extra of an incoming broadcast and, when it is present, posts it with the
 * sound and vibration stored in the "MyPrefsFile" preferences. A broadcast without the extra posts
 * nothing.
 */
package com.weather.volowa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Turns a push message into notification id 1, with the alert sound and vibration chosen in
 * Settings; its tap opens WarningDetails with the message.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		if (message == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		String selectedSound = prefs.getString("selectedSound", "");
		// An empty or unset selectedSound falls back to the system default notification sound; any
		// other value is parsed as a ringtone URI.
		Uri sound = selectedSound.equals("") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
				: Uri.parse(selectedSound);

		Intent details = new Intent(context, WarningDetails.class);
		details.putExtra("warning", message);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extra
		// with the newest message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, details, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.push)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setSound(sound)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// The pattern starts at once, vibrates 500 ms, pauses 250 ms, then vibrates 500 ms.
		if (prefs.getBoolean("isVibrateOn", false))
			builder.setVibrate(new long[] { 0, 500, 250, 500 });

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the id is fixed at 1, a new push replaces any earlier one still showing.
		mNotifyMgr.notify(1, builder.build());
	}
}
