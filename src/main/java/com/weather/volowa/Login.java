/*
 * Runs the login screen. It checks the typed username and password, then authenticates them on a
 * background AsyncTask through DataAccessServer. On success it saves the credentials and makes
 * sure a GCM registration ID exists and has been reported. The report goes by SOAP together with
 * position, device ID and app version, and then the network and GPS location providers are checked
 * before MainActivity opens. Two SharedPreferences files hold the state: "MyPrefsFile" keeps
 * toggles, credentials and isLocationUpdated, and a file named after this class keeps the
 * registration ID, its app version code and whether it was reported. Auto login is a delayed
 * Runnable that onPause cancels and onResume re-posts.
 */
package com.weather.volowa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.weather.volowa.webservice.DataAccessServer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Login extends SuperLocationActivity implements View.OnClickListener

{

	/**
	 * Replaced by startConnecting; onPause and onResume always work on whichever Handler is
	 * current, so the pending auto login and its removal share one queue.
	 */
	Handler mHandler = new Handler();
	/**
	 * Application context, kept so the background task can open preferences and GCM without
	 * holding the activity.
	 */
	Context context;
	private static final String ACTIVITY_TAG = "Login Screen";
	
	ProgressBar loginProgress;
	EditText usernameEditText, passwordEditText;
	ToggleButton remUsernameToggleButton, remPasswordToggleButton, autoLoginToggleButton;
	Button logInButton;
	public final static String EXTRA_MESSAGE = "message";
	private static String INVALID_USERNAME = "You must supply a valid username to log in.",
			INVALID_PASSWORD = "You must supply a valid password to log in.", 
			RESPONSE_NULL = "Server response is null.Please try again.";
	SharedPreferences prefs;
	boolean isRemUsernameOn, isRemPasswordOn, isAutoLoginOn;
	GoogleCloudMessaging gcm;
	/**
	 * Passed to gcm.register as the sender whose ID this device registers under.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCMDemo";
	AtomicInteger msgId = new AtomicInteger();
	String regid;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_IS_UPDATED = "is_updated";
	/**
	 * Non-null only while an auto login is waiting to run; the Runnable nulls it itself, which
	 * tells onResume not to post it again.
	 */
	Runnable mUpdateTimeTask;
	protected ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		context = getApplicationContext();

		loginProgress = (ProgressBar) findViewById(R.id.loginProgress);
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		remUsernameToggleButton = (ToggleButton) findViewById(R.id.remUsernameToggleButton);
		remUsernameToggleButton.setOnClickListener(this);
		remPasswordToggleButton = (ToggleButton) findViewById(R.id.remPasswordToggleButton);
		remPasswordToggleButton.setOnClickListener(this);
		autoLoginToggleButton = (ToggleButton) findViewById(R.id.autoLoginToggleButton);
		autoLoginToggleButton.setOnClickListener(this);
		logInButton = (Button) findViewById(R.id.logInButton);

		mLocationClient = new LocationClient(this, this, this);
		
		
		// Only when Play Services is available do the login button get its listener and prefs get
		// assigned; otherwise the activity finishes, even when checkPlayServices has shown a
		// recovery dialog.
		if (checkPlayServices()) 
		{
			gcm = GoogleCloudMessaging.getInstance(this);
			logInButton.setOnClickListener(this);
			prefs = getSharedPreferences("MyPrefsFile", 0);
			SharedPreferences.Editor editor = prefs.edit();
			// Reset on every start, so isLocationUpdated only turns true after a successful report
			// in this session.
			editor.putBoolean("isLocationUpdated", false);
			editor.commit();

			isRemUsernameOn = prefs.getBoolean("isRemUsernameOn", false);
			if (isRemUsernameOn == true)
			{
				remUsernameToggleButton.setChecked(true);
				usernameEditText.setText(prefs.getString("username", ""));
			}

			isRemPasswordOn = prefs.getBoolean("isRemPasswordOn", false);
			if (isRemPasswordOn == true)
			{
				remPasswordToggleButton.setChecked(true);
				passwordEditText.setText(prefs.getString("password", ""));
			}

			isAutoLoginOn = prefs.getBoolean("isAutoLoginOn", false);
			if (isAutoLoginOn == true)
			{
				autoLoginToggleButton.setChecked(true);
				// Auto login starts only with a network; without one the button stays usable and a
				// toast explains why.
				if (DataAccessServer.HaveNetworkConnection(getApplicationContext()) == true)
				{
					logInButton.setEnabled(false);
					startConnecting();
				}
				else
				{
					logInButton.setEnabled(true);
					DataAccessServer.createToast(getApplicationContext(),
							DataAccessServer.internetError, Toast.LENGTH_LONG);
				}
			}
		}
		else
		{
			Log.i(ACTIVITY_TAG, "No valid Google Play Services APK found.");
			DataAccessServer.createToast(getApplicationContext(),
					"No valid Google Play Services APK found.",
					Toast.LENGTH_LONG);
			finish();
		}
	}

	public void startConnecting()
	{
		// The task is posted 5000 ms later, which leaves the user time to switch auto login off or
		// leave the screen first.
		mHandler = new Handler();
		mUpdateTimeTask = new Runnable() {
		   public void run() {
		        // Cleared before validateFields so that a later onResume sees the login as already
		        // started.
		        mUpdateTimeTask = null;
		        validateFields();
		   }
		};  
		mHandler.postDelayed(mUpdateTimeTask, 5000);
		
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.logInButton)
		{
			if(DataAccessServer.HaveNetworkConnection(getApplicationContext()) == true)
			{
				// Disabled before validation; every failure path in validateFields and
				// onPostExecute turns it back on.
				logInButton.setEnabled(false);
				validateFields();
			}
			else
			{
				DataAccessServer.createToast(getApplicationContext(),
						DataAccessServer.internetError,
						Toast.LENGTH_LONG);
			}
		}
		else if (v.getId() == R.id.remUsernameToggleButton)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (remUsernameToggleButton.isChecked() == true)
			{
				editor.putBoolean("isRemUsernameOn", true);
				// The current field text is saved when the toggle is switched on, so later edits
				// are not stored until the next toggle or a successful login.
				editor.putString("username", usernameEditText.getText()
						.toString().trim());
			}
			else
			{
				editor.putBoolean("isRemUsernameOn", false);
				editor.putString("username", "");
			}
			editor.commit();
		}
		else if (v.getId() == R.id.remPasswordToggleButton)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (remPasswordToggleButton.isChecked() == true)
			{
				editor.putBoolean("isRemPasswordOn", true);
				editor.putString("password", passwordEditText.getText()
						.toString().trim());
			}
			else
			{
				editor.putBoolean("isRemPasswordOn", false);
				editor.putString("password", "");
			}
			editor.commit();
		}
		else if (v.getId() == R.id.autoLoginToggleButton)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (autoLoginToggleButton.isChecked() == true)
				editor.putBoolean("isAutoLoginOn", true);
			else
				editor.putBoolean("isAutoLoginOn", false);
			editor.commit();
		}

	}

	private void validateFields()
	{
		// Both values are trimmed, so input made only of spaces counts as empty. The username is
		// checked first: with both empty, only INVALID_USERNAME is shown.
		String username = usernameEditText.getText().toString().trim(), password = passwordEditText
				.getText().toString().trim();
		if (username.length() > 0)
		{
			if (password.length() > 0)
			new authenticatingUser().execute(new String[] { username, password });
			else
			{
			logInButton.setEnabled(true);
			DataAccessServer.createToast(getApplicationContext(),
					INVALID_PASSWORD, Toast.LENGTH_LONG);
			}
		}
		else
		{
			logInButton.setEnabled(true);
			DataAccessServer.createToast(getApplicationContext(),
					INVALID_USERNAME, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Runs the authentication and GCM work off the UI thread; onPreExecute and onPostExecute show
	 * and hide the progress bar on the UI thread.
	 */
	private class authenticatingUser extends AsyncTask<String, Void, String>
	{
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI thread.
		 */
		boolean isAuthenticated = false;
		String errorMessage = "The Username/Password you supplied is not valid. Please check your spelling and try again.";
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			loginProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... data)
		{
			isAuthenticated = DataAccessServer.authenticatingUser(data[0],
					data[1]);
			if (isAuthenticated == true)
			{
				SharedPreferences.Editor editor = prefs.edit();
				// Committed before sendRegistrationIdToBackend, which reads the credentials back
				// from prefs rather than from the arguments.
				editor.putString("username", data[0]);
				editor.putString("password", data[1]);
				editor.commit();
				
				// Three cases follow. With no valid stored ID the device registers, reports and
				// stores. With a stored ID not yet reported, it only reports and stores again.
				// With one already reported, nothing is sent.
				regid = getRegistrationId(context);
				if (regid.isEmpty()) 
				{
					String msg = "";
		           try 
		           {
		               if (gcm == null) 
		               gcm = GoogleCloudMessaging.getInstance(context);
		               
		           // Blocking network call, allowed here because doInBackground is off the UI
		           // thread; regid must be set before the report, which sends this field.
		           regid = gcm.register(SENDER_ID);
		           msg = "Device registered, registration ID=" + regid;
		           Log.i(ACTIVITY_TAG, msg);
		           boolean isUpdated = sendRegistrationIdToBackend();
		           storeRegistrationId(context, regid, isUpdated);
		           } 
		           catch (IOException ex)
		           {
		               msg = "Error :" + ex.getMessage();
		               Log.i(ACTIVITY_TAG, msg);
		           }
		           return msg;
				}
				else if(isRegistrationIdUpdated(context) == false)
				{
					// Retries a report that failed earlier, for example after the server answered
					// "-1".
					boolean isUpdated = sendRegistrationIdToBackend();
					Log.i(ACTIVITY_TAG, regid);
					storeRegistrationId(context, regid, isUpdated);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The string result is not used; success depends only on isAuthenticated.
			logInButton.setEnabled(true);
			loginProgress.setVisibility(View.GONE);
			if (isAuthenticated == true)
				enableLocationServices();
			else
			DataAccessServer.createToast(getApplicationContext(),
					errorMessage, Toast.LENGTH_LONG);
		};
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		checkPlayServices();
		// An auto login that onPause cancelled before it ran waits its five seconds again.
		if (mUpdateTimeTask != null)
		{
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 5000);
		}
	}
	
	private boolean checkPlayServices()
	{
	    // Returns true only for SUCCESS. A recoverable error shows Google's dialog with request
	    // code 9000, and an unrecoverable one finishes the activity; both return false.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	        GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        else 
	        {
	            Log.i(ACTIVITY_TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	private String getRegistrationId(Context context)
	{
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) 
	    {
	        Log.i(ACTIVITY_TAG, "Registration not found.");
	        return "";
	    }
	    // If the app version changed since the ID was stored, the stored ID is discarded.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // The Integer.MIN_VALUE default means an ID stored without a version entry is treated like
	    // an ID from another version and ignored.
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) 
	    {
	        Log.i(ACTIVITY_TAG, "App version changed.");
	        return "";
	      
	    }
	    
	    return registrationId;
	}
	
	private boolean isRegistrationIdUpdated(Context context)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		// Defaults to false, so an ID saved before this flag existed is reported again.
		return prefs.getBoolean(PROPERTY_IS_UPDATED, false);
	}
	
	private SharedPreferences getGCMPreferences(Context context)
	{
	    // A private file named after this class, separate from "MyPrefsFile", so the GCM keys
	    // cannot clash with the login keys.
	    return getSharedPreferences(Login.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the integer versionCode that tags the stored registration ID; the String overload
	 * below returns versionName for the server.
	 */
	private static int getAppVersion(Context context) 
	{
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException e)
	    {
	        // The app's own package is being looked up, so this is turned into an unchecked
	        // exception instead of being handled.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private boolean sendRegistrationIdToBackend()
	{
		String codeResponse;
		boolean response = false;
		
		// Called only from doInBackground, since the SOAP call blocks. LAT, LON, APP_NAME and
		// PUSH_SUPPORT are not declared here and come from the superclass.
		SoapObject request = new SoapObject("https://api.service.example/iPhoneWS", "TC_ReportLocation_v3");
		request.addProperty("MyUser", prefs.getString("username", ""));
		request.addProperty("MyPassword", prefs.getString("password", ""));
		request.addProperty("MyLatitude", LAT);
		request.addProperty("MyLongitude", LON);
		request.addProperty("MyDeviceID", getIMEInumber());
		request.addProperty("MyAppName", APP_NAME);
		request.addProperty("MyAppVersion", getAppVersion());
		request.addProperty("MyDeviceToken", regid);
		request.addProperty("MyPushSupport", PUSH_SUPPORT);
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Sets the envelope up for a .NET SOAP 1.1 service before the request is attached.
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.service.example/iPhoneWS/iPhoneWS.asmx");
		androidHttpTransport.debug = true;
		try
		{
			androidHttpTransport.call("https://api.service.example/iPhoneWS/TC_ReportLocation_v3", soapEnvelope);
			codeResponse = soapEnvelope.getResponse().toString();
			// The server answers "-1" on failure and anything else on success. With "-1", both
			// isLocationUpdated and the stored updated flag end up false, so the next login
			// reports again.
			if (codeResponse.equals("-1")) 
			{
				Log.i(ACTIVITY_TAG, "Error while reporting/updating registration ID on server");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isLocationUpdated", false);
				editor.commit();
			}
			else
			{
				Log.i(ACTIVITY_TAG, "registration ID updated successfully: " + codeResponse);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isLocationUpdated", true);
				editor.commit();
				response = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isLocationUpdated", false);
			editor.commit();
		}
		return response;
	} 
	
	public String getIMEInumber()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID is logged only when DataAccessServer.isDebug is set.
		if(DataAccessServer.isDebug)
		Log.i(ACTIVITY_TAG, "IMEI: " + tm.getDeviceId());
        return tm.getDeviceId();
	}
	
	public String getAppVersion() 
	{
		// Fallback versionName sent when the package lookup fails.
		String version = "1.3";
	    PackageInfo pInfo;
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return version;
		}
	}
	
	private void storeRegistrationId(Context context, String regId, boolean isUpdated)
	{
	    SharedPreferences prefs = getGCMPreferences(context);
	    // Saving the current version code lets getRegistrationId discard this ID after an app
	    // update.
	    int appVersion = getAppVersion(context);
	    Log.i("IMEI", "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // The ID, version and report flag go in one commit, so they are written together.
	    editor.putBoolean(PROPERTY_IS_UPDATED, isUpdated);
	    editor.commit();
	}
	
	public void enableLocationServices()
	{
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The network provider is checked first; the GPS dialog can appear only once it is on.
		// With both on, MainActivity opens at once.
		if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.location_service_not_found_title);
			alertDialogBuilder.setMessage(R.string.location_service_not_found_message);
			alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Request code 0 brings control back through onActivityResult, which checks
					// the providers again; the dialogs repeat until both are on or the user picks
					// No.
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Declining does not stop the login: MainActivity still opens with "activity"
					// set to "login", and this screen finishes.
					Intent intent = new Intent(Login.this, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("activity", "login");
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.gps_not_found_title);
			alertDialogBuilder.setMessage(R.string.gps_not_found_message);
			alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Login.this, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("activity", "login");
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else
		{
			Intent intent = new Intent(this,MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("activity", "login");
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not checked; the providers are simply read again.
		if(requestCode == 0)
		enableLocationServices();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(TAG, "Removing handler from activity");
		// Cancels a pending auto login, which onResume re-posts; location updates are stopped only
		// if the client is connected.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if(mLocationClient.isConnected() == true)
			stopUpdates();
	}
}
