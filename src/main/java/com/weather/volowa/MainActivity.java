/*
 * Shows weather warnings on a map around the user's location. onCreate either sends the user to
 * Login when the "finish" extra is set, or builds the screen, starts the location reading service
 * with stored credentials, and schedules a getWarnings task through startConnecting. That task
 * waits in the background for a location fix and fetches active or date-range warnings from
 * DataAccessServer into warningsList. Back on the UI thread it places the user marker and draws
 * each warning as a polygon with a hidden marker kept in markersArray. The camera listener shows
 * those markers when the zoom is 7 or more, tracking the state in isMarkersShowing.
 */
package com.weather.volowa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.weather.classes.PolyPoints;
import com.weather.classes.Warning;
import com.weather.volowa.webservice.DataAccessServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends SuperLocationActivity {

	// Google Map
	private GoogleMap mMap;
	protected ProgressDialog mProgressDialog;
	/**
	 * Holds only warning markers created by setWarningsOn, not the user's location marker; the
	 * camera listener toggles their visibility and getWarnings.onPreExecute empties it before each
	 * fetch.
	 */
	private ArrayList<Marker> markersArray = new ArrayList<Marker>();

	/**
	 * Opened in onCreate's normal branch; updateUserLocation reads credentials from it, so it must
	 * not run before onCreate has set this.
	 */
	SharedPreferences prefs;
	private static final float STROKE_WIDTH = 5;
	
	ProgressBar mapProgress;
	TextView alerts_count,locationError;
	Button satelliteSelector, streetSelector;
	ImageView currentWarnings;

	/**
	 * Replaced wholesale on the background thread by getActiveWarnings or getRangeWarnings, then
	 * read on the UI thread by setWarningsOn and the info window listener.
	 */
	private ArrayList<Warning> warningsList = new ArrayList<Warning>();	
	/**
	 * Set only from the "search_warnings" extras and passed to getRangeWarnings; both stay null
	 * otherwise.
	 */
	String startDate, endDate = null;
	/**
	 * Records whether the markers in markersArray are visible, so the camera listener loops over
	 * them only when the zoom crosses 7 in either direction.
	 */
	private boolean isMarkersShowing = false;
	public static final String PROPERTY_REG_ID = "registration_id";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When true the activity opens Login and finishes without calling setContentView, so no
		// views, map or listeners are set up on that path.
		boolean finish = getIntent().getBooleanExtra("finish", false);
		
		if(finish){
			Intent i = new Intent(getApplicationContext(), Login.class);
			startActivity(i);
			finish();
		}else{
			setContentView(R.layout.main_activity);
			satelliteSelector = (Button)findViewById(R.id.satelliteSelector);
			streetSelector = (Button)findViewById(R.id.streetSelector);
			alerts_count = (TextView)findViewById(R.id.alerts_count);
			locationError = (TextView)findViewById(R.id.locationError);
			currentWarnings = (ImageView)findViewById(R.id.currentWarnings);

			mapProgress = (ProgressBar)findViewById(R.id.mapProgress);
			
			prefs = getSharedPreferences("MyPrefsFile", 0);
			
			// Once the current time has reached lastTimeLocation the earlier fix is treated as
			// stale, which makes startConnecting use its longer delay and doInBackground wait for
			// a new fix.
			if(System.currentTimeMillis() >= lastTimeLocation)
				hasGotLocation = false;
				
			Intent intent = new Intent(this, LocationReadingService.class);
			
			String username = prefs.getString("username", "-1");
			String password = prefs.getString("password", "-1");
			
			// The service is started only when either stored value differs from the "-1" default,
			// and it receives both values as extras.
			if(!(username.equals("-1")) || !(password.equals("-1"))){
				Bundle b = new Bundle();
				b.putString("username", username);
				b.putString("password", password);
				intent.putExtras(b);
				startService(intent);
			}
			
			// mMap must be fetched here because the listeners below are attached to it straight
			// away.
			setUpMapIfNeeded();

			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker){
					// The user marker carries the snippet "Touch for forecast" and opens the
					// forecast for LAT/LON; warning markers carry their message id, which is
					// matched against warningsList to open WarningDetails with that warning's
					// message.
					String snippet = marker.getSnippet();
					
					if(snippet.equals("Touch for forecast")){
						Intent i = new Intent(MainActivity.this, LocationWeatherDetail.class);
						Bundle bundle = new Bundle();
						bundle.putString("lat", LAT);
						bundle.putString("lon",LON);
						i.putExtras(bundle);
						
						startActivity(i);
					}else{
						for(Warning w : warningsList){
							if(w.getWwMessageId().equals(snippet)){
								Intent i = new Intent(MainActivity.this, WarningDetails.class);
								Bundle bundle = new Bundle();
								bundle.putString("warning", w.getWwMessage());
								i.putExtras(bundle);	
								startActivity(i);	
							}
						}												
					}					
				}
			});

			mMap.setOnCameraChangeListener(getCameraChangeListener());
			
			// Creating a LocationClient object
			mLocationClient = new LocationClient(this, this, this);
			
			// "login" fetches active warnings; "search_warnings" clears the list and map and
			// fetches the range given by the passed dates. With no extras, startConnecting(true)
			// also takes the range path, with startDate and endDate still null. Any other activity
			// name fetches nothing.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String activity_name = extras.getString("activity");
				if(activity_name.equals("login")){
					startConnecting(false);
				}else if(activity_name.equals("search_warnings")){
					warningsList.clear();
					mMap.clear();
					startDate = extras.getString("startDate");
					endDate = extras.getString("endDate");
					startConnecting(true);					
				}
			}else{
				startConnecting(true);
			}
		}
	}
		
	/**
	 * Runs getWarnings after a delay: 5000 ms when no location fix is held, 1000 ms otherwise. The
	 * Handler is created on the calling UI thread, so the runnable also runs there. The flag picks
	 * the fetch: true for range warnings, false for active ones.
	 */
	public void startConnecting(final boolean isSearchWarnings){
		Handler mHandler = new Handler();
		Runnable mUpdateTimeTask = new Runnable() {
			public void run() {
				mapProgress.setVisibility(View.VISIBLE);
				new getWarnings().execute(isSearchWarnings);
			}
		};
		
		if(!hasGotLocation){
			mHandler.postDelayed(mUpdateTimeTask, 5000);
		}else{
			mHandler.postDelayed(mUpdateTimeTask, 1000);
		}
	}
	
	/**
	 * Shows or hides every warning marker as the zoom crosses 7.0. For example, markers shown and
	 * zoom falls to 6.5: all are hidden and the flag becomes false; at zoom 8 they are shown
	 * again. Zoom changes that stay on one side of 7 do nothing.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener()
	{
	    return new GoogleMap.OnCameraChangeListener() 
	    {
	        @Override
	        public void onCameraChange(CameraPosition position) 
	        {
	        	Log.d("Zoom", "Zoom: " + position.zoom);

	        	if(position.zoom >= 7.0 && !isMarkersShowing){
	        		for (int i = 0; i < markersArray.size(); i++) {
						markersArray.get(i).setVisible(true);
	        		}
					isMarkersShowing = true;
	        	}else if(position.zoom < 7.0 && isMarkersShowing){
	        		for (int i = 0; i < markersArray.size(); i++) {
						markersArray.get(i).setVisible(false);
	        		}
					isMarkersShowing = false;
	        	}
	                    
	        }
	    };
	}

	@Override
	protected void onResume() {
		// Shows the locationError banner whenever location services are off, checked each time the
		// screen returns to the foreground.
		super.onResume();
		if(isLocationServicesEnable()){
			locationError.setVisibility(View.GONE);
		}else{
			locationError.setVisibility(View.VISIBLE);
		}
		setUpMapIfNeeded();
	}

	/**
	 * function to load map. If map is not created it will create it for you
	 * */
	private void setUpMapIfNeeded() {
		// The map is fetched only while mMap is null, so later calls keep the same instance.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}
	}
	
	public boolean getActiveWarnings() {
		// Credentials default to "" here, unlike the "-1" default used in onCreate.
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);			
		String username = prefs.getString("username","");
		String password = prefs.getString("password","");

		// This runs from the background task and replaces warningsList. It returns false for an
		// empty list, so setWarningsOn only runs with warnings to draw.
		warningsList = DataAccessServer.getActiveWarnings(username, password, LAT, LON);
		if(warningsList == null || warningsList.isEmpty())
			return false;
		else
			return true;
	}

	public boolean getRangeWarnings() {
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);			
		String username = prefs.getString("username","");
		String password = prefs.getString("password","");

		// Same as getActiveWarnings, but the server is asked for warnings between startDate and
		// endDate.
		warningsList = DataAccessServer.getRangeWarnings(username, password, startDate, endDate, getApplicationContext(), LAT, LON);
		if(warningsList == null || warningsList.isEmpty())
			return false;
		else
			return true;
	}
	
	private void setUserCurrentLocation(){
		// LAT and LON are strings parsed with Double.valueOf, which throws for text that is not a
		// number. The snippet is the key the info window listener uses to open the forecast.
		Marker locationMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Double.valueOf(LAT), Double.valueOf(LON))).title("  ").snippet("Touch for forecast"));
		locationMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

		mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.valueOf(LAT), Double.valueOf(LON))));
	}
	
	private void setWarningsOn() {
		// Each warning's points are joined in order into a polygon whose colours depend on its
		// type: TOR green stroke with red fill, FFW red with blue, SVR blue with green, any other
		// type like TOR but with the svr icon.
		alerts_count.setText(String.valueOf(warningsList.size()));
		for(Warning w :  warningsList) {
			PolygonOptions rectOptions = new PolygonOptions();
			List<PolyPoints> pp = w.getPolyPoints();
			Marker warningMarker;
			for (PolyPoints p: pp) {
				double lat = p.getLatitude();
				double longi = p.getLongitude();
				rectOptions.add(new LatLng(lat, longi));
			}
			// The marker sits at the middle of the polygon's bounding box, so each warning needs
			// at least one point.
			double center[] = centroid(pp);
			if(w.getWwType().equals("TOR")){
				mMap.addPolygon(rectOptions.strokeColor(Color.GREEN).fillColor(Color.RED).strokeWidth(STROKE_WIDTH));
				warningMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(center[0],center[1])).title("Tornado Warning").snippet(w.getWwMessageId())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.tor)));
			}else if(w.getWwType().equals("FFW")){
				mMap.addPolygon(rectOptions.strokeColor(Color.RED).fillColor(Color.BLUE).strokeWidth(STROKE_WIDTH));
				warningMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(center[0],center[1])).title("Flash Flood Warning").snippet(w.getWwMessageId())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ffw)));
			}else if(w.getWwType().equals("SVR")){
				mMap.addPolygon(rectOptions.strokeColor(Color.BLUE).fillColor(Color.GREEN).strokeWidth(STROKE_WIDTH));
				warningMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(center[0],center[1])).title("Severe Thunderstorm Warning").snippet(w.getWwMessageId())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.svr)));
			}else{
				mMap.addPolygon(rectOptions.strokeColor(Color.GREEN).fillColor(Color.RED).strokeWidth(STROKE_WIDTH));
				warningMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(center[0],center[1])).title("Unkown Warning").snippet(w.getWwMessageId())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.svr)));
			}
			// Markers start hidden and appear only once the camera listener sees a zoom of 7 or
			// more.
			markersArray.add(warningMarker);
			warningMarker.setVisible(false);
		}
		// Runs after setUserCurrentLocation in onPostExecute, so the camera ends on the first
		// point of the first warning rather than on the user.
		if(!warningsList.isEmpty()){
			List<PolyPoints> pp = warningsList.get(0).getPolyPoints();
			double la = pp.get(0).getLatitude();
			double lo = pp.get(0).getLongitude();
			mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(la, lo)));
		}
	}

	/**
	 * Reports the position with a blocking SOAP call, so it must run off the UI thread. It returns
	 * true only when the response text is not "-1"; any exception is logged and gives false.
	 */
	public boolean updateUserLocation() {
		boolean success = false;
		
	 	SoapObject request = new SoapObject("https://api.stormservice.example/iPhoneWS", "TC_ReportLocation_v3");

	 	request.addProperty("MyUser", prefs.getString("username", ""));
	 	request.addProperty("MyPassword", prefs.getString("password", ""));
	 	request.addProperty("MyLatitude", LAT);
	 	request.addProperty("MyLongitude", LON);
	 	request.addProperty("MyDeviceID", getIMEInumber());
	 	request.addProperty("MyAppName", APP_NAME);	
	 	request.addProperty("MyAppVersion", getAppVersion());
	 	// The push token is read from a separate preferences file named after the Login class; ""
	 	// is sent when no token is stored.
	 	request.addProperty("MyDeviceToken", getSharedPreferences(Login.class.getSimpleName(), MODE_PRIVATE).getString(PROPERTY_REG_ID, ""));
	 	request.addProperty("MyPushSupport", PUSH_SUPPORT);
	 	
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Tells ksoap2 to format the request for a .NET web service.
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE("https://api.stormservice.example/iPhoneWS/iPhoneWS.asmx");
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call("https://api.stormservice.example/iPhoneWS/TC_ReportLocation_v3", soapEnvelope);

			String result = soapEnvelope.getResponse().toString();
			if (result.equals("-1")) {
				Log.i("Report_Location", "Error while reporting/updating location on server");
			} else {
				Log.i("Report_Location", "Location updated successfully: "+result);
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	public void myMessages(View v) {
		// Opens MyMessages only when a network connection is available, otherwise shows a toast.
		if(!DataAccessServer.HaveNetworkConnection(getApplicationContext())){
			DataAccessServer.createToast(getApplicationContext(),"No netwrok connection available.",Toast.LENGTH_LONG);
		}else {
			Intent i = new Intent(this, MyMessages.class);
			Bundle bundle = new Bundle();
			i.putExtras(bundle);
			startActivity(i);
		}
	}

	public void openSettings(View v) {
		Intent i = new Intent(this, Settings.class);
		Bundle bundle = new Bundle();
		i.putExtras(bundle);
		startActivity(i);
	}


	public void currentWarnings(View v) {
		if(!DataAccessServer.HaveNetworkConnection(getApplicationContext())){
			DataAccessServer.createToast(getApplicationContext(),"No network connection available.",Toast.LENGTH_LONG);
		}else {
			// old warnings should be removed from here
			warningsList.clear();
			// The fetch starts at once, without startConnecting's delay; markersArray is emptied
			// in onPreExecute.
			mMap.clear();
			new getWarnings().execute(false);
		}
	}

	public void searchWarnings(View v) {
		Intent i = new Intent(this, SearchWarnings.class);
		Bundle bundle = new Bundle();
		i.putExtras(bundle);
		startActivity(i);
	}

	// returns the x,y from the centroid
	public static double[] centroid(List<PolyPoints> points) {
		// Returns the midpoint of the bounding box, not the area centroid. For latitudes 30, 32,
		// 31 and longitudes -97, -95, -96 it gives (32-30)/2+30 = 31 and (-95+97)/2-97 = -96. An
		// empty list throws IndexOutOfBoundsException at the first get(0).
		double[] centroid = { 0, 0 };

		ArrayList<Double> xCoordinates = new ArrayList<Double>();
		ArrayList<Double> yCoordinates = new ArrayList<Double>();

		for (int i = 0; i < points.size(); i++) {
			xCoordinates.add(points.get(i).getLatitude());
			yCoordinates.add(points.get(i).getLongitude());

		}
		Collections.sort(xCoordinates);
		System.out.println("xCoordinates : " + xCoordinates);
		Collections.sort(yCoordinates);
		System.out.println("yCoordinates : " + yCoordinates);

		double xlowest = xCoordinates.get(0);
		System.out.println("min x: " + xlowest);
		double xHighest = xCoordinates.get(xCoordinates.size() - 1);
		System.out.println("max x: " + xHighest);
		double ylowest = yCoordinates.get(0);
		System.out.println("min y: " + ylowest);
		double yHighest = yCoordinates.get(yCoordinates.size() - 1);
		System.out.println("max y: " + yHighest);

		centroid[0] = ((xHighest - xlowest) / 2) + xlowest;
		centroid[1] = ((yHighest - ylowest) / 2) + ylowest;
		return centroid;
	}
	
	public String getIMEInumber() {
		TelephonyManager mngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId is called twice when debugging is on, once for the log and once for the
		// result.
		if(DataAccessServer.isDebug) Log.i("IMEI", mngr.getDeviceId());
		return mngr.getDeviceId();
	}

	public String getAppVersion(){
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// "1.0" is returned when the package lookup fails.
			return "1.0";
		}
		
		return pInfo.versionName;

	}
	
	/**
	 * The single Boolean parameter selects range warnings when true and active warnings when
	 * false; active_warnings carries the fetch result to onPostExecute.
	 */
	private class getWarnings extends AsyncTask<Boolean, Void, Void> {
		public boolean active_warnings = false;		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cleared on the UI thread before the background step replaces warningsList, so stale
			// markers never get toggled by the camera listener.
			markersArray.clear();
			warningsList.clear();
			isMarkersShowing = false;
			
			mapProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Boolean... args) {
			
			long tt = Calendar.getInstance().getTimeInMillis();
			
			// Waits only when the last fix is stale, polling each second for up to 15 s until
			// hasGotLocation is set; a fix arriving after 4 s ends the wait after about five
			// checks.
			if(System.currentTimeMillis() >= lastTimeLocation)
				while(!hasGotLocation &&  (Calendar.getInstance().getTimeInMillis() - tt) < 15000)
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

			if(args[0])
				active_warnings = getRangeWarnings();
			else
				active_warnings = getActiveWarnings();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Location updates are stopped once the fetch has finished, if the client is still
			// connected.
			if(mLocationClient.isConnected()) {
				stopUpdates();
			}

			mapProgress.setVisibility(View.GONE);
			// A user marker needs a fresh fix or an earlier location; without either, an alert is
			// shown instead.
			if(hasGotLocation || previousLocation){
				setUserCurrentLocation();
			}else{
				showAlertDialog("Your current location could not be updated. For further assistance, please contact customer service at 555.010.0123");
			}
			
			if(active_warnings)
				setWarningsOn();
			else
				DataAccessServer.createToast(getApplicationContext(), "No warnings exist for current location.", Toast.LENGTH_LONG);
		}
	}
	
	public void SetSatellite(View v){
		// Each map-type switch hides its own button and shows the other, so only the option not in
		// use is offered.
		mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		satelliteSelector.setVisibility(View.GONE);
		streetSelector.setVisibility(View.VISIBLE);
	}
	public void SetStreetView(View v){
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		streetSelector.setVisibility(View.GONE);
		satelliteSelector.setVisibility(View.VISIBLE);
	}
}
