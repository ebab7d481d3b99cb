/*
 * Turns a chosen end date and a span of 1 to 3 days into start and end timestamps and opens
 * MainActivity with them under activity "search_warnings". The date field starts at today. Two
 * dialog fragments write the user's picks straight into the host activity's text views, and
 * onClick reads those views back when Load is pressed. isDateValid rejects future dates.
 * getFormattedDate converts the dd-MMM-yyyy text into yyyy-MM-dd'T'HH:mm:ss, starting at 00:00 on
 * the first day and ending at 23:59 on the chosen day.
 */
package com.weather.volowa;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.volowa.webservice.DataAccessServer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SearchWarnings extends FragmentActivity implements View.OnClickListener
{
    Button loadWarnings;
    ImageView dateSelectImage,daysSelectImage;
    TextView warningDateValue,daysValue;
    ImageView timeSelectImage;
    private static String invalidDate = "Date must be today or earlier.";
       
    /**
     * Choices offered by DayPickerFragment. The chosen string ends up in daysValue and is later
     * parsed as an integer.
     */
    static String[] days_array = {"1","2","3"};

    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_warnings);
        
        warningDateValue = (TextView) findViewById(R.id.warningDateValue);
        
        daysValue = (TextView) findViewById(R.id.daysValue);

        // Allow user to select a date using date picker.  
        dateSelectImage = (ImageView) findViewById(R.id.dateSelectImage);
        dateSelectImage.setOnClickListener(this);
        
        daysSelectImage = (ImageView) findViewById(R.id.daysSelectImage);
        daysSelectImage.setOnClickListener(this);

        // Load warnings for the selected date range.  
        loadWarnings = (Button) findViewById(R.id.loadWarnings);
        loadWarnings.setOnClickListener(this);
        
        
        setDateOnView();
    }

    
    @Override
    public void onClick(View v)
    {
        // The source view is matched by reference against the three views stored in onCreate.
        if (v == dateSelectImage)
        {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "datePicker");
        }
        else if (v == daysSelectImage)
        {
            DialogFragment newFragment = new DayPickerFragment();
            newFragment.show(getSupportFragmentManager(), "daysPicker");
        }
        else if ( v == loadWarnings)
        {
            // Holds text in dd-MMM-yyyy, written either by setDateOnView or by the date picker.
            String date = warningDateValue.getText().toString().trim();
            String selectedDays = daysValue.getText().toString();
            if (isDateValid(date))
            {
                // With days "3" and a chosen day D, the start is D minus 2 days at 00:00:00 and
                // the end is D at 23:59:00, covering three calendar days inclusive. The end call
                // passes "0" so its day is not moved.
                String startDate = getFormattedDate(date,selectedDays,true);
                String endDate = getFormattedDate(date,"0",false);
                
                
                if ( (startDate!=null) && (endDate!=null) )
                {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    Bundle bundle = new Bundle(); 
                    bundle.putString("activity", "search_warnings");
                    bundle.putString("startDate", startDate);
                    bundle.putString("endDate", endDate);
        
                    // If MainActivity is already in the back stack, the activities above it are
                    // finished and it receives this intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else 
                {
                    DataAccessServer.createToast(this, "Oops An error occured in processing your request.Please try again.", Toast.LENGTH_LONG);
                }
                
            }
        
        }
        
    }
    
    
    /**
     * Returns null when the date cannot be parsed. A non-numeric daysText throws
     * NumberFormatException from Integer.valueOf. Both formats use the default locale, so the
     * month abbreviation must be in the same locale that wrote it.
     */
    public static String getFormattedDate(String date,String daysText,boolean isStartDate)
    {
        int selectedDays;
        
        if (!daysText.equals("0"))
        {
            // A span of n days inclusive means stepping back n - 1 days, so "1" keeps the same
            // day.
            selectedDays = Integer.valueOf(daysText)-1;
        }
        else
        {
            selectedDays = Integer.valueOf(daysText);
        }
        
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        try 
        {
            Date dateObject = format.parse(date);
            calendar.setTime(dateObject);
            if (isStartDate)
            {
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
            }
            else
            {
                calendar.set(Calendar.HOUR_OF_DAY,23);
                calendar.set(Calendar.MINUTE,59);
            }

            // Seconds are zeroed. Milliseconds are dropped because the output pattern does not
            // include them.
            calendar.set(Calendar.SECOND,0);  
            
            // Calendar carries the subtraction across month and year boundaries.
            calendar.add(Calendar.DAY_OF_MONTH, -(selectedDays));
            return outputFormat.format(calendar.getTime());
        } catch (ParseException e)
        {
            e.printStackTrace();
        }   
        return null;
        
    }
    
    
    /**
     * Opens on today's date. onDateSet writes the pick into the host's warningDateValue using the
     * same pattern that getFormattedDate parses.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener 
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month,int day) 
        {
            // Do something with the date chosen by the user
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            // DatePicker and GregorianCalendar both count months from zero, so the month value
            // passes through unchanged.
            Calendar cal = new GregorianCalendar(year, month, day);
            ((SearchWarnings) getActivity()).warningDateValue.setText(df.format(cal.getTime()));
        }
    }
    
    /**
     * Lists days_array. The tapped index is written as its string into the host's daysValue.
     */
    public static class DayPickerFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pick_days)
            .setItems(days_array, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    ((SearchWarnings) getActivity()).daysValue.setText(days_array[which]);
                }
            });
            return builder.create();
        }
    }

    
    
    /**
     * Builds today's date at midnight and formats it as dd-MMM-yyyy, so the default search is for
     * today.
     */
    public void setDateOnView()
    {
        Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);


        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        Calendar cal = new GregorianCalendar(year, month, day);
        warningDateValue.setText(df.format(cal.getTime()));

    }
    
    
    /**
     * The parsed date is midnight of the chosen day and is compared with the current time. Today
     * is therefore valid, because its midnight has passed, while tomorrow's midnight lies ahead
     * and gives a toast and false.
     */
    public boolean isDateValid(String warningDate)
    {
        boolean isValid=false;
        
        // An empty date field shows a prompt toast instead and returns false.
        if (warningDateValue.length() > 0)
        {
            
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            Date selectedDate = null;
            try
            {
                selectedDate = df.parse(warningDate);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
            Date currentTime = new Date();


            if (selectedDate.after(currentTime))
            {
                DataAccessServer.createToast(SearchWarnings.this, invalidDate, Toast.LENGTH_SHORT);
            }
            else
            {
                isValid = true;
            }

        }
        else
        {
            DataAccessServer.createToast(SearchWarnings.this, "Please select date and time", Toast.LENGTH_SHORT);
        }
        
        return isValid;
    }
    
    /**
     * Zero-pads to two digits: 7 gives "07" and 12 gives "12".
     */
    private static String pad(int c) 
    {
        if (c >= 10)
        {
            return String.valueOf(c);
        }
        else
        {
            return "0" + String.valueOf(c);
        }
    }
    
}
