/*
 * Shows the active weather warnings for the user's location together with their push messages, in
 * one list sorted newest first. onCreate cancels notification id 1 and posts a single fetch task
 * to mHandler after either 10 s or 1 s. That task checks the network and starts the
 * getActiveWarnings AsyncTask, which downloads and sorts in the background and then fills the list
 * on the UI thread. Tapping an unread push message opens its details and reports it as read:
 * MessageID and MessageType are set, then the setReadMessage task makes a SOAP call that reads
 * them. onDestroy removes the pending task and stops location updates.
 */
package com.weather.volowa;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.weather.classes.Warning;
import com.weather.volowa.adapter.WarningsAdapter;
import com.weather.volowa.webservice.DataAccessServer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MyMessages extends SuperLocationActivity
{
    public static final String TAG = "MyMessages";
    private static final String ACTIVITY_TAG = "Login Screen";
    public static final String PROPERTY_REG_ID = "registration_id";
    
    protected ProgressDialog mProgressDialog;
    Context context;

    ListView list;
    WarningsAdapter adapter;

    /**
     * Set by the list click listener just before the setReadMessage task starts, and read by
     * setReadMessage() on that task's thread.
     */
    String MessageID;
    String MessageType;
    
    TextView errorMessage;
    
    /**
     * Kept in a field so onDestroy can remove it from mHandler if it has not run yet.
     */
    Runnable mUpdateTimeTask;
    final Handler mHandler = new Handler();

    ProgressBar myMessagesProgress;

    /**
     * Replaced by getActiveWarnings() on the background thread. The click listener indexes it by
     * list position, so its order must match the order the adapter shows.
     */
    ArrayList <Warning> warningListArray= new ArrayList<Warning>();


    SharedPreferences prefs; 

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_messages);

        errorMessage = (TextView) findViewById(R.id.errorMessage);

        list = (ListView) findViewById(R.id.myMessages);


        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);


        // This activity is passed as the context and as both the connection and failure callbacks
        // of the location client.
        mLocationClient = new LocationClient(this,this,this);

        myMessagesProgress = (ProgressBar) findViewById(R.id.myMessagesProgress);


        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification posted under id 1 when the screen opens.
        mNotificationManager.cancel(1);

        // Once the current time reaches lastTimeLocation, hasGotLocation is reset and the fetch
        // waits 10 s. Otherwise it waits 1 s.
        if (System.currentTimeMillis() >= lastTimeLocation)
        {
            hasGotLocation = false;
            startConnecting(true);
        }
        else
        {
            startConnecting(false);

        }


    }
    /**
     * Builds the fetch runnable and posts it once to mHandler. The handler was created on the main
     * thread, so the runnable runs there. Nothing reposts it, so no periodic refresh happens.
     */
    public void startConnecting(boolean isFirstLaunch)
    {

        mUpdateTimeTask = new Runnable() 
        {
            public void run() 
            {
                // With no network, the list is hidden and the error view keeps whatever text it
                // already holds. No retry is scheduled.
                if (DataAccessServer.HaveNetworkConnection(getApplicationContext()))
                {
                    new getActiveWarnings().execute();

                }
                else
                {
                    list.setVisibility(View.GONE);
                    errorMessage.setVisibility(View.VISIBLE);            
                }
            }
        };

        if (isFirstLaunch)  
            mHandler.postDelayed(mUpdateTimeTask, 10000);
        else
            mHandler.postDelayed(mUpdateTimeTask, 1000);
    }


    /**
     * Makes a blocking SOAP request, so it is called only from the setReadMessage AsyncTask. It
     * sends the stored credentials, the device id, the registration id, and the MessageID and
     * MessageType fields. A response of "-1" is only logged as an error, and exceptions are
     * printed. The method returns true in every case.
     */
    public boolean setReadMessage()
    {

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        context = getApplicationContext();
        String NAMESPACE = "https://api.weather-alerts.example/iPhoneWS"; 
        final String URL = "https://api.weather-alerts.example/iPhoneWS/iPhoneWS.asmx"; 
        final String METHOD_NAME = "V3_MessageRead";
        final String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME; 
        String regId = getRegistrationId(context);
        

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("MyUser", prefs.getString("username", ""));
        request.addProperty("MyPassword", prefs.getString("password", ""));
        request.addProperty("DeviceID", getIMEInumber());
        request.addProperty("TokenID",  regId);
        request.addProperty("MessageID",  MessageID);
        request.addProperty("MessageType",  MessageType);
        

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet mode makes ksoap2 encode the request the way an .asmx service expects.
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);
        
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        androidHttpTransport.debug = true;
        try 
        {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            String result = envelope.getResponse().toString();
            if (result.equals("-1"))
            {
                Log.i(ACTIVITY_TAG,"Error while reporting/updating registration ID on server");
            }
            else
            {
                Log.i(ACTIVITY_TAG,"registration ID updated successfully: " + result);
            }
            
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Returns "" when no id is stored, and that empty string is then sent as TokenID.
     */
    private String getRegistrationId(Context context)
    {
        String registrationId = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty())
        {
            Log.i(ACTIVITY_TAG,"Registration not found.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads a preferences file named after the Login class, separate from MyPrefsFile, so the
     * registration id is looked up there.
     */
    private SharedPreferences getGCMPreferences(Context context)
    {
        return getSharedPreferences(Login.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }


    /**
     * Supplies the value sent as DeviceID. TelephonyManager.getDeviceId needs the phone-state
     * permission.
     */
    public String getIMEInumber()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }



    /**
     * onPreExecute shows the progress bar on the UI thread, doInBackground fetches, and
     * onPostExecute reads active_warnings to decide what to show.
     */
    private class getActiveWarnings extends AsyncTask<Void, Void, Void> 
    {
        public boolean active_warnings=false;


        protected void onPreExecute()
        {
            super.onPreExecute();
            myMessagesProgress.setVisibility(View.VISIBLE);
        }
        protected Void doInBackground(Void... args) 
        {

                // Calls the outer method of the same name, not this class. The flag is written
                // here and read only in onPostExecute, after the background work has finished.
                active_warnings = getActiveWarnings();

            return null;
        }

        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            // Location updates are no longer needed once the warnings have been fetched.
            if (mLocationClient.isConnected())
                stopUpdates();

            // Both flags come from the superclass. The alert appears only when neither a current
            // nor a previous location is available.
            if ((!hasGotLocation) && (!previousLocation))
            {
                showAlertDialog("We could not access your current location due to some problem." + "For further assistance, " +
                        "please contact customer service at 555.010.0123");
            }
            if (active_warnings == true)
            {

                myMessagesProgress.setVisibility(View.GONE);

                // The adapter wraps the list as it now stands, so the row positions match
                // warningListArray indexes in the listener below.
                adapter = new WarningsAdapter(MyMessages.this,1,warningListArray);
                list.setAdapter(adapter);
                list.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.GONE);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id)
                    {
                        Intent intent = new Intent(MyMessages.this,WarningDetails.class);
                        Warning w = warningListArray.get(position);

                        Bundle bundle = new Bundle(); 
                        bundle.putString("warning",w.getWwMessage());                       
                        intent.putExtras(bundle);

                        startActivity(intent);

                       // Type and read state are compared as strings. Only a push message still
                       // marked "false" is reported as read; any other warning just opens its
                       // details.
                       if (w.getWwType().equals("V:PUSH") && w.getHasBeenRead().equals("false"))
                       {
                           MessageID = w.getWwMessageId();
                           MessageType = w.getWwType();

                           new setReadMessage().execute();
                           
                           // getChildAt counts only visible rows, so the first visible position is
                           // subtracted. v is null when the tapped row has scrolled off screen,
                           // and then the label is not changed.
                           View v = list.getChildAt(position -
                                   list.getFirstVisiblePosition());

                           if(v != null) 
                           {
                               TextView warningType = (TextView) v.findViewById(R.id.warningType);
                               warningType.setText("Push Notification");
                           }
                       }
                    }
                });


            }
            else
            {
                list.setVisibility(View.GONE);
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText("No warnings exist for your location");
            }

        }
    }


    // Loads active warnings and push messages for the user, newest first.
    public boolean getActiveWarnings()
    {
        // Runs on the AsyncTask thread, and both calls below are network requests made there.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        
        // Warnings for LAT and LON come first, push messages are appended after them, and the sort
        // then mixes the two by time.
        warningListArray = DataAccessServer.getActiveWarnings(username,password,LAT,LON);
        
        warningListArray.addAll(DataAccessServer.getPushMessages(username,password));
        
        // Dates are parsed as MM-dd-yyyy HH:mm:ss, and o2 is compared with o1 to get descending
        // order. An unparseable date turns into an IllegalArgumentException that stops the sort
        // and propagates out of doInBackground.
        Collections.sort(warningListArray, new Comparator<Warning>()
        {
            // SimpleDateFormat keeps internal state, so a new one is made for each sort and used
            // only by this comparator on one thread.
            DateFormat f = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

            public int compare(Warning o1,Warning o2)
            {
                try {
                    return f.parse(o2.getWwDatetime()).compareTo(f.parse(o1.getWwDatetime()));
                }
                catch (ParseException e)
                {
                    throw new IllegalArgumentException(e);
                }
            }
        });

        // True when at least one warning or push message was returned.
        if (warningListArray == null || warningListArray.isEmpty())
            return false;
        else
            return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "Removing handler from activity");
        // Stops a delayed fetch from starting after the activity is gone.
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (mLocationClient.isConnected()) 
        {
            stopUpdates();
        }
    }



    /**
     * Runs setReadMessage() off the UI thread. It has no onPostExecute, so the result is never
     * shown to the user.
     */
    private class setReadMessage extends AsyncTask<Void, Void, Void> 
    {
        public boolean setReadDone=false;


        protected void onPreExecute()
        {
            super.onPreExecute();
            
        }
        protected Void doInBackground(Void... args) 
        {
            
                setReadDone = setReadMessage();
            return null;
        }
    }


}
