package com.weather.volowa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Class extends FragmentActivity and implements LocationListener,ConnectionCallbacks & OnConnectionFailedListener
 */
public class SuperLocationActivity extends FragmentActivity implements
		LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	protected static final String APP_NAME = "Android";
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * 60,000 ms. onLocationChanged adds this to the current time, so lastTimeLocation holds a
	 * moment one minute after the fix rather than the fix time itself.
	 */
	private static final long ONE_MINUTES = 60 * 1000;
	/**
	 * 120,000 ms, the window within which isBetterLocation weighs accuracy against age.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	protected static final boolean PUSH_SUPPORT = true;
	/**
	 * LAT and LON are static, so every instance of this class and its subclasses shares the last
	 * fix. Until a fix arrives they read "0.0".
	 */
	protected static String LAT = "0.0";
	protected static String LON = "0.0";
	protected static final String DISTANCE = "0.0";

	static final String LOCATION_GET_FAIL_MESSAGE = "We could not access your current location due to some problem."
			+ "For further assistance, please contact customer service at 555.010.0199";

	static final String LOCATION_UPDATE_FAIL_MESSAGE = "Your current location could not be updated. For further assistance, please contact customer service at 555.010.0199";

	private final static String TAG = "SuperLocationActivity";

	private static final String GOOGLE_PLAY_FAIL_MESSAGE = "An unknown error occurred with location services.";

	/**
	 * Static, so it outlives any one activity instance. It stays 0 until onLocationChanged first
	 * stores a value.
	 */
	protected static  long lastTimeLocation = 0L;

	/**
	 * Define a DialogFragment to display the error dialog generated in
	 * servicesConnected
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		// Global field to contain the error dialog
		private Dialog mDialog;

		/**
		 * Default constructor. Sets the dialog field to null
		 */
		public ErrorDialogFragment() {
			super();
			mDialog = null;
		}

		/**
		 * Set the dialog to display
		 * 
		 * @param dialog
		 *            An error dialog
		 */
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		/*
		 * This method must return a Dialog to the DialogFragment.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog is held only in this field and is not written to savedInstanceState. A
			// fragment the framework recreates through the default constructor therefore returns
			// null here.
			return mDialog;
		}
	}

	/**
	 * onStart and onStop dereference this without a null check, so it must be assigned before
	 * onStart runs.
	 */
	LocationClient mLocationClient;

	// Define an object that holds accuracy and frequency parameters
	private LocationRequest mLocationRequest;

	/**
	 * This class only ever sets these two flags to true, in onLocationChanged, and never clears
	 * them.
	 */
	boolean hasGotLocation = false;

	boolean previousLocation = false;

	/**
	 * onConnected requests updates without consulting this flag.
	 */
	boolean mUpdatesRequested = false;

	Location mCurrentLocation;

	/*
	 * Initialize the Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
 
		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Set the update interval to 2 seconds
		mLocationRequest.setInterval(2000);
		// Use high accuracy
		mLocationRequest
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		mUpdatesRequested = false;
	}

	/*
	 * Called when the Activity becomes visible. Connect the location client.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Connecting is asynchronous. Updates are requested only from onConnected, once the
		// connection is up.
		mLocationClient.connect();
	}

	/*
	 * Called when the Activity is no longer visible. Stop updates and
	 * disconnect.
	 */
	@Override
	protected void onStop() {
		// If the client is connected
		if (mLocationClient.isConnected()) {
			// Removing updates needs a connected client, hence the guard. disconnect runs either
			// way.
			stopPeriodicUpdates();
		}
		/*
		 * After disconnect() is called, the client is considered "dead".
		 */
		mLocationClient.disconnect();

		super.onStop();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Play services are checked again here. If unavailable, servicesConnected shows its own
		// dialog and no updates are requested.
		if (servicesConnected()) {
			startPeriodicUpdates();
		}
	}

	@Override
	public void onDisconnected() {
		// This only shows a toast; nothing here reconnects the client.
		Toast.makeText(this, "Disconnected. Please re-connect.",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Requests location updates if Google Play services is available
	 */
	public void startUpdates() {
		// The flag is set even when Play services turn out to be unavailable.
		mUpdatesRequested = true; 
		if (servicesConnected()) {
			startPeriodicUpdates();
		}
	}

	/**
	 * Stops location updates if Google Play services is available
	 */
	public void stopUpdates() {
		mUpdatesRequested = false;

		if (servicesConnected()) {
			stopPeriodicUpdates();
		}
	}

	/**
	 * Requests location updates from the location client.
	 */
	private void startPeriodicUpdates() { 
		// This activity is the listener, so the same instance must be passed to
		// removeLocationUpdates to stop the stream.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onLocationChanged(Location location) { 
		LAT = String.valueOf(location.getLatitude());
		LON = String.valueOf(location.getLongitude());
		previousLocation = true;
		hasGotLocation = true;

		// For example, a fix at 1,000,000 ms stores 1,060,000.
		lastTimeLocation = System.currentTimeMillis() + ONE_MINUTES;
		Log.i(TAG, "LAT: " + LAT + " LON: " + LON);
		
		// Updates stop after the first fix, so each connection or startUpdates call yields one
		// fix. This also clears mUpdatesRequested.
		stopUpdates();		
	}

	private void stopPeriodicUpdates() { 
		mLocationClient.removeLocationUpdates(this);
	}

	 
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			// The outcome of the resolution activity comes back to onActivityResult under request
			// code 9000.
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			/*
			 * If no resolution is available, display a dialog to the user with
			 * the error.
			 */
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Decide what to do based on the original request code
		switch (requestCode) {

		case CONNECTION_FAILURE_RESOLUTION_REQUEST:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Log.d("LocationSample", getString(R.string.resolved));

				break;

			default:
				Log.d("LocationSample", getString(R.string.no_resolution));

				break;
			}

			// Falls through to also log the request code

		default:
			// Report that this Activity received an unknown requestCode
			Log.d("LocationSample", getString(R.string.unknown_activity_request_code, requestCode));

			break;
		}
	}

	/*
	 * Verify that Google Play services is available before making a request.
	 * 
	 * @return true if Google Play services is available, otherwise false
	 */
	protected boolean servicesConnected() {
		boolean connected = false;
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d("LocationSample", getString(R.string.play_services_available));
			connected = true;
			// Continue
		} else {
			// Display an error dialog
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
					this, 0);
			// getErrorDialog returns null for codes it has no dialog for. In that case nothing is
			// shown and the method still returns false.
			if (dialog != null) {
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(dialog);
				// Every failed check shows a new fragment under this tag.
				errorFragment.show(getSupportFragmentManager(), "LocationSample");
			}
		}
		return connected;
	}

	/**
	 * Show an alert dialog for the connection error and finish the activity
	 * when it is dismissed
	 * 
	 * @param errorCode
	 *            An error code returned from onConnectionFailed
	 */
	public void showErrorDialog(int errorCode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Alert").setMessage(GOOGLE_PLAY_FAIL_MESSAGE);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Only the OK button ends the activity. Cancelling the dialog another way,
						// such as with back, leaves it running.
						SuperLocationActivity.this.finish();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// checks for better location
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {

		boolean LocationIsBetter = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			LocationIsBetter = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			// A delta of exactly ±120,000 ms counts as neither significantly newer nor older.
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;
			// If it's been more than two minutes since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				LocationIsBetter = true;
			}

			else if (isSignificantlyOlder) {
				LocationIsBetter = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// For example, 250 m against 30 m gives 220, which counts as significantly less
				// accurate.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Within the two-minute window, a more accurate fix wins even when it is older.
				if (isMoreAccurate) {
					LocationIsBetter = true;
				}

				else if (isNewer) {
					// A newer fix that is less accurate wins only if it is at most 200 m worse and
					// from the same provider. An older fix that is not more accurate stays false.
					LocationIsBetter = !isLessAccurate ? true
							: !isSignificantlyLessAccurate
									&& isFromSameProvider;
				}
			}

		}
		return LocationIsBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// A null provider matches only another null.
		if (provider1 == null) {
			return provider2 == null;
		}

		return provider1.equals(provider2);
	}

	// shows alert dialog with message given as parameter
	public void showAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		// Chain together various setter methods to set the dialog
		// characteristics
		builder.setTitle("Alert").setMessage(msg);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Unlike showErrorDialog, OK here only dismisses and the activity stays
						// open.
						dialog.dismiss();
					}
				});

		dialog = builder.create();
		dialog.show();
	}

	
	// true if the network or GPS location provider is enabled
	public boolean isLocationServicesEnable() {
		
		// True if either provider is enabled; no other provider is consulted.
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
