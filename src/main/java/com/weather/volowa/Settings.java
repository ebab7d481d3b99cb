/*
 * Lets the user choose the alert sound, switch vibration on or off and log out, keeping each
 * choice in MyPrefsFile. onCreate restores the vibration toggle and shows the title of the stored
 * sound, or of the system's default notification sound when none is stored. The sound button opens
 * the system ringtone picker with request code 5, and onActivityResult saves the URI that was
 * picked and updates the label. Logging out blanks the stored credentials and returns to
 * MainActivity with CLEAR_TOP.
 */
package com.weather.volowa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;

public class Settings extends FragmentActivity implements View.OnClickListener 
{
    /**
     * Loaded once in onCreate. Later toggle clicks write the preference directly and do not update
     * this field.
     */
    boolean isVibrateOn;

    //Settings elements
    TextView alertSoundTextView;
    Button alertSoundChooser;
    ToggleButton vibrateToggleButton;
    Button logOutButton;
    /**
     * Filled by initializeSoundElements with display names mapped to lowercase identifiers.
     */
    HashMap <String, String>soundHashMap = new HashMap <String, String> ();


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Settings Handlers.

        alertSoundTextView = (TextView) findViewById(R.id.alertSoundTextView);
        alertSoundChooser = (Button) findViewById(R.id.alertSoundChooser);
        alertSoundChooser.setOnClickListener(this);

        vibrateToggleButton = (ToggleButton) findViewById(R.id.vibrateToggleButton);
        vibrateToggleButton.setOnClickListener(this);


        logOutButton = (Button) findViewById(R.id.logOutButton);
        logOutButton.setOnClickListener(this);

        initializeSoundElements();

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        isVibrateOn = prefs.getBoolean("isVibrateOn", false);

        // The toggle is set only when the stored value is true. Otherwise it keeps the layout's
        // default state.
        if (isVibrateOn == true)
        {
            vibrateToggleButton.setChecked(true);
        }

        String selectedSound = prefs.getString("selectedSound", "");

        // An empty string means no sound has been picked. Otherwise the stored value is a ringtone
        // URI, and its title is shown.
        if (!selectedSound.equals(""))
        {
            Uri ringtoneUri = Uri.parse(selectedSound);
            Ringtone r =RingtoneManager.getRingtone(this, ringtoneUri);
            alertSoundTextView.setText(r.getTitle(getApplicationContext()));

        }
        else
        {
            // Falls back to the title of the system's default notification sound.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r =RingtoneManager.getRingtone(this, uri);
            alertSoundTextView.setText(r.getTitle(getApplicationContext()));
        }
    }

    private void initializeSoundElements()
    {
        soundHashMap.put("Red Alert","red_alert");
        soundHashMap.put("Bell Alert","bell_alert");
        soundHashMap.put("Space Alarm","space_alarm");
        soundHashMap.put("Laser Woo Woo","laser_woo_woo");
        soundHashMap.put("Yelper","yelper");
    }

    @Override
    public void onClick(View v)
    {
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        if (v.getId() == R.id.logOutButton) 
        {
            SharedPreferences.Editor editor = prefs.edit();

            // The credentials are blanked rather than removed. Readers use "" as their default, so
            // a blank value means the same as no value.
            editor.putString("username","");
            editor.putString("password","");

            // commit writes synchronously, so MainActivity sees the blank credentials when it
            // starts.
            editor.commit();

            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            intent.putExtra("finish", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if (v.getId() == R.id.alertSoundChooser)
        {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
            // A null existing URI opens the picker with no current sound marked.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
            // Request code 5 is checked again in onActivityResult.
            startActivityForResult(intent, 5);
        }
        else if (v.getId() == R.id.vibrateToggleButton)
        {
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the toggle's new checked state.
            if (vibrateToggleButton.isChecked()) 
                editor.putBoolean("isVibrateOn", true);
            else
                editor.putBoolean("isVibrateOn", false);
            
            
            editor.commit();
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    { 
        // A cancelled picker does not return RESULT_OK and is ignored. A null picked URI leaves
        // both the stored sound and the label unchanged.
        if (resultCode == RESULT_OK && requestCode == 5) 
        { 
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            if (uri != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("selectedSound",uri.toString());
                editor.commit();
                // The URI is rebuilt from the same string that was just stored, so the label
                // matches what onCreate will show next time.
                Uri ringtoneUri = Uri.parse(uri.toString());
                Ringtone r =RingtoneManager.getRingtone(this, ringtoneUri);
                alertSoundTextView.setText(r.getTitle(getApplicationContext()));
            } 
        } 
    } 

}
