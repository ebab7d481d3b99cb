/*
 * Shows the text of the "warning" intent extra in the warningDetails TextView and, whenever the
 * intent has extras, cancels the notification with id 1.
 */
package com.weather.volowa;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Class extends Activity
 */
public class WarningDetails extends Activity {
	TextView warning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_details);
		warning = (TextView) findViewById(R.id.warningDetails);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String warningData = extras.getString("warning");
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(1);

			// A missing "warning" extra leaves the layout's own text in place.
			if (warningData != null)
				warning.setText(warningData);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
