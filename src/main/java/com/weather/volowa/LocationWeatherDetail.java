/*
 * Shows a multi-day weather forecast for a latitude and longitude passed in the launching Intent.
 * onCreate binds the views, then starts a background task that builds one request per day for
 * fourteen days, parses the XML "Point" elements of each reply into a DayWeather and appends it to
 * the shared weatherItems list. When the task finishes, the first entry fills the header and the
 * whole list backs the day list; tapping a row refills the header from that row's entry.
 * setTodayWeatherImage turns a day's numeric summary code into an icon and background pair, and
 * the date helpers format the same day offset in several styles.
 */
package com.weather.volowa;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weather.classes.DayWeather;
import com.weather.volowa.adapter.TemperatureAdapter;
import com.weather.volowa.webservice.DataAccessServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocationWeatherDetail extends Activity {

	/**
	 * Each day's request URL is this prefix followed by LAT, LON and a date range; see
	 * getFormattedUrl.
	 */
	static final public String BASE_URL="http://service.globalweathercorp.com/webservices/resources/weatherdatasummary/";	
	/**
	 * Set from the "lat" and "lon" extras in onCreate before the background task starts;
	 * getFormattedUrl and getLocationName insert them into URLs as plain text.
	 */
	public String LAT=null,LON=null;
	/**
	 * Icon resources chosen by setTodayWeatherImage; each is set together with the background
	 * resource of the same condition below.
	 */
	static public int thunderstrom=R.drawable.weather_icon_thunderstorm_day;
	static public int snow_day=R.drawable.weather_icon_snow_day;
	static public int rain_clouds_day=R.drawable.weather_icon_rain_clouds_day;
	static public int mostly_cloudy_day=R.drawable.weather_icon_mostly_cloudy_day;
	static public int partly_cloudy_day=R.drawable.weather_icon_partly_cloudy_day;
	static public int clear_skies_day=R.drawable.weather_icon_clear_skies_day;
	
	/**
	 * Header backgrounds, set in the same branch as the matching icon so the two always agree.
	 */
	static public int thunderstrom_background=R.drawable.bg_thunderstorm;
	static public int snow_day_background=R.drawable.bg_snow;
	static public int rain_clouds_day_background=R.drawable.bg_rain;
	static public int mostly_cloudy_day_background=R.drawable.bg_mostlycloudy;
	static public int partly_cloudy_day_background=R.drawable.bg_partlycloudy;
	static public int clear_skies_day_background=R.drawable.bg_clear;
	
	
	
	ProgressBar weatherProgress;
	LinearLayout weatherHeader,errorMessage;
	ListView weatherDaysList;
	TextView weatherDate,weatherMessage,todayMaxTemp,todayMinTemp,precipMaxValue,precipRateValue,windValue,cloudValue;		
	ImageView todayWeatherImage;
	
	/**
	 * Filled on the background thread by doInBackground and read on the UI thread in onPostExecute
	 * and the item click listener, both of which run after the task has finished filling it.
	 */
	ArrayList<DayWeather>weatherItems=new ArrayList<DayWeather>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initializeElements, because findViewById searches it.
		setContentView(R.layout.lo_weather);
		Bundle extras = getIntent().getExtras();		
		// Without extras no views are bound and no request is made, so the screen stays as the
		// layout defines it.
		if(extras != null) {
			// Must run before execute(), because onPreExecute shows weatherProgress, which is null
			// until bound here.
			initializeElements();  // Initialization of Elements
			LAT=extras.getString("lat");
			LON=extras.getString("lon");
						
			
			// LAT and LON are assigned above first because doInBackground reads them through
			// getFormattedUrl.
			new getLocationDataFromGwc().execute(); //Runs in the background to grab extended weather from global weather corp
		}
	}

	/* 
	 * ****************************************************
	 * Internal method Initializes all Layout Components
	 * ****************************************************
	 */
	private void initializeElements() {
		weatherProgress=(ProgressBar)findViewById(R.id.weatherProgress);
		errorMessage=(LinearLayout)findViewById(R.id.errorMessage);
		weatherHeader=(LinearLayout)findViewById(R.id.weatherHeader);
		weatherDate=(TextView)findViewById(R.id.weatherDate);
		weatherMessage=(TextView)findViewById(R.id.weatherMessage);
		todayMaxTemp=(TextView)findViewById(R.id.todayMaxTemp);
		todayMinTemp=(TextView)findViewById(R.id.todayMinTemp);
		precipMaxValue=(TextView)findViewById(R.id.precipMaxValue);
		precipRateValue=(TextView)findViewById(R.id.precipRateValue);
		windValue=(TextView)findViewById(R.id.windValue);
		cloudValue=(TextView)findViewById(R.id.cloudValue);		
		todayWeatherImage=(ImageView)findViewById(R.id.todayWeatherImage);
		weatherDaysList=(ListView)findViewById(R.id.weatherDaysList);
		weatherDaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // position indexes weatherItems directly, because TemperatureAdapter is built over
		        // that same list in onPostExecute.
		        DayWeather dw = weatherItems.get(position);
		        
		        // Same fields and suffixes as in onPostExecute, so a tapped day looks like the
		        // first day did; keep both in step when changing one.
		        weatherDate.setText(dw.getHeaderDate());
				weatherMessage.setText(dw.getSummaryText());
				todayMaxTemp.setText(dw.getTempMax()+"°");
				todayMinTemp.setText(dw.getTempMin()+"°");
				precipMaxValue.setText(dw.getPercipitation()+"%");
				precipRateValue.setText(dw.getPercipitationRate()+"'");
				windValue.setText(dw.getWind()+" mph");
				cloudValue.setText(dw.getCloud()+"%");
				
				setTodayWeatherImage(dw.getSummaryValue());
		    }
		});
	}
	
	
	/* 
	 * *******************************************************
	 * Internal method that makes the request to corp weather
	 * *******************************************************
	 */
	private class getLocationDataFromGwc extends AsyncTask<Void,Void,Void>{
		/**
		 * True when the most recent day's request failed; each success resets it, so it describes
		 * only the last day, not the whole run.
		 */
		public boolean data_error=false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground; the bar is hidden again in
			// onPostExecute.
			weatherProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... urls) {
			
			// Requests 14 days, from offset 0 (today) through 13. A failed day is left out, so the
			// list holds only the days that came back, in day order.
			for (int i=0;i<=13;i++)
			{
				DayWeather dw=new DayWeather();								 
				try {
					// Date labels are set before the network call, but a failure anywhere below
					// discards this DayWeather, since add is reached only on success.
					dw.setDate(getFormattedDate(i));
					dw.setHeaderDate(getFormattedDateForHeader(i));
					dw.setDay(getDayFromDate(i));
					String url=getFormattedUrl(i);
					Log.i("URL",url);
					String data=DataAccessServer.getGWCData(url);
					// Only elements named "Point" are read; each carries a dataType name and a
					// value attribute.
					NodeList n2 = DataAccessServer.getDomElement(data).getElementsByTagName("Point");
					Log.i("Points", n2.getLength()+"");
					for (int j=0;j<n2.getLength();j++)
					{
						Element h = (Element)n2.item(j);
						String value=h.getAttribute("dataType");
						// Unmatched dataType names are skipped, and if the same name appears twice
						// the later value overwrites the earlier.
						if ("TemperatureMin".equals(value))
						{
							dw.setTempMin(h.getAttribute("value"));
						}
						else if ("TemperatureMax".equals(value))
						{
							dw.setTempMax(h.getAttribute("value"));
						}
						else if ("Precipitation ProbabilityMax".equals(value))
						{
							dw.setPercipitation(h.getAttribute("value"));
						}
						else if ("Precipitation RateTotal".equals(value))
						{
							dw.setPercipitationRate(h.getAttribute("value"));
						}
						else if ("Cloud CoverAvg".equals(value))
						{
							dw.setCloud(h.getAttribute("value"));
						}
						else if ("Wind SpeedAvg".equals(value))
						{
							dw.setWind(h.getAttribute("value"));
						}
						else if ("SummaryValue".equals(value))
						{
							dw.setSummaryValue(h.getAttribute("value"));
						}
						else if ("SummaryText".equals(value))
						{
							dw.setSummaryText(h.getAttribute("value"));
						}
					}
					weatherItems.add(dw);
					data_error=false;
				} catch (Exception e) {
					data_error=true;
					e.printStackTrace();
				}
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			weatherProgress.setVisibility(View.GONE);
			// weatherItems can only be empty when all fourteen requests failed, and then the last
			// one set data_error, so this shows the error view exactly when nothing came back.
			if(data_error && weatherItems.isEmpty())
			{
				weatherHeader.setVisibility(View.GONE);
				errorMessage.setVisibility(View.VISIBLE);
				
			}
			else
			{
				// Entry 0 is the first day that came back, today unless its request failed.
				DayWeather dw=weatherItems.get(0);
				weatherDate.setText(dw.getHeaderDate());
				weatherMessage.setText(dw.getSummaryText());
				todayMaxTemp.setText(dw.getTempMax()+"°");
				todayMinTemp.setText(dw.getTempMin()+"°");
				precipMaxValue.setText(dw.getPercipitation()+"%");
				precipRateValue.setText(dw.getPercipitationRate()+"'");
				windValue.setText(dw.getWind()+" mph");
				cloudValue.setText(dw.getCloud()+"%");
				
				setTodayWeatherImage(dw.getSummaryValue());
				
				// The header is made visible only after its fields and the list are filled, and in
				// this branch the error view is hidden, so the two are never shown together.
				TemperatureAdapter adapter = new TemperatureAdapter(LocationWeatherDetail.this, 1,weatherItems); 
				weatherDaysList.setAdapter(adapter);
				weatherHeader.setVisibility(View.VISIBLE);
				errorMessage.setVisibility(View.GONE);
			}
			
			
		}
		
	}
	
	/*
	 * *********************************************************
	 * Method that computes and sets the weather image on screen
	 * *********************************************************
	 */
	public void setTodayWeatherImage(String summaryValue){
		
		int i;
		String summary=null;

		// A null code is treated as 0, which splits to four zero bytes and ends in the clear skies
		// branch. A non-numeric string makes parseInt throw NumberFormatException, which this
		// method does not catch.
		if(summaryValue==null)
		{
			summary="0";
		}
		else
		{
			summary=summaryValue;
		}
		
		 i=Integer.parseInt(summary);
		
		// The code is padded to 32 binary digits and cut into four 8-bit numbers, the first being
		// the most significant byte. Example: "2" gives binary "10", padded with thirty 0s, split
		// to [0, 0, 0, 2]; byte 0 and byte 2 are zero and byte 3 is 2, selecting partly cloudy. A
		// negative code yields 32 digits with the top bit set, so byte 0 is at least 128 and the
		// last else picks clear skies.
		String binary=Integer.toBinaryString(i);
		System.out.println(binary);
		String s=String.format("%32s", binary).replace(' ', '0');

		System.out.println(s);
		List<Integer> listOfExpolodedWeatherSummary=splitEqually(s, 8);
		System.out.println(""+listOfExpolodedWeatherSummary);

		//First 8 bits		
		if(listOfExpolodedWeatherSummary.get(0).equals(1)||listOfExpolodedWeatherSummary.get(0).equals(2)){
			todayWeatherImage.setImageResource(thunderstrom);
			weatherHeader.setBackgroundResource(thunderstrom_background);
		}		
		else if(listOfExpolodedWeatherSummary.get(0).equals(0))
		{
			//Third 8 bits

			if(listOfExpolodedWeatherSummary.get(2).equals(1)||listOfExpolodedWeatherSummary.get(2).equals(5)||listOfExpolodedWeatherSummary.get(2).equals(5)){
				todayWeatherImage.setImageResource(rain_clouds_day);
				weatherHeader.setBackgroundResource(rain_clouds_day_background);
			}
			else if(listOfExpolodedWeatherSummary.get(2).equals(2)||listOfExpolodedWeatherSummary.get(2).equals(3)||listOfExpolodedWeatherSummary.get(2).equals(4)||listOfExpolodedWeatherSummary.get(2).equals(7)){
				todayWeatherImage.setImageResource(snow_day);
				weatherHeader.setBackgroundResource(snow_day_background);
			}
			//third 8 bits equals to zero
			else if(listOfExpolodedWeatherSummary.get(2).equals(0))
			{
				//Fourth 8 bits

				if(listOfExpolodedWeatherSummary.get(3).equals(4)||listOfExpolodedWeatherSummary.get(3).equals(5)||listOfExpolodedWeatherSummary.get(3).equals(132)||listOfExpolodedWeatherSummary.get(3).equals(133)){
					todayWeatherImage.setImageResource(mostly_cloudy_day);
					weatherHeader.setBackgroundResource(mostly_cloudy_day_background);
				}				
				else if(listOfExpolodedWeatherSummary.get(3).equals(2)||listOfExpolodedWeatherSummary.get(3).equals(3)||listOfExpolodedWeatherSummary.get(3).equals(130)||listOfExpolodedWeatherSummary.get(3).equals(131)){
					todayWeatherImage.setImageResource(partly_cloudy_day);
					weatherHeader.setBackgroundResource(partly_cloudy_day_background);
				}
				else if(listOfExpolodedWeatherSummary.get(3).equals(0)||listOfExpolodedWeatherSummary.get(3).equals(1)||listOfExpolodedWeatherSummary.get(3).equals(128)||listOfExpolodedWeatherSummary.get(3).equals(129)){
					todayWeatherImage.setImageResource(clear_skies_day);
					weatherHeader.setBackgroundResource(clear_skies_day_background);
				}
				//Fourth 8 bits match none of the above
				else
				{
					todayWeatherImage.setImageResource(clear_skies_day);
					weatherHeader.setBackgroundResource(clear_skies_day_background);
				}

			}
			//third 8 bits not zero nor in snow nor rain
			else{
				todayWeatherImage.setImageResource(clear_skies_day);
				weatherHeader.setBackgroundResource(clear_skies_day_background);

			}
		}
		//first 8 bits not zero nor in thunderstorm
		else
		{
			todayWeatherImage.setImageResource(clear_skies_day);
			weatherHeader.setBackgroundResource(clear_skies_day_background);
		}
	}
	
	
	
	/**
	 * Splits the string to it's equal peaces
	 * @param text - text to be separated
	 * @param size - how many bits per peace to split
	 * @return List of an integer after splitting the binary
	 */
	public static List<Integer> splitEqually(String text, int size) {
		
	    // Capacity is the ceiling of length over size; with the 32-character input and size 8 that
	    // is 4 entries.
	    List<Integer> ret = new ArrayList<Integer>((text.length() + size - 1) / size);
	    // The last piece is shorter when the length is not a multiple of size, e.g. 10 characters
	    // in pieces of 8 give pieces of 8 and 2. Each piece is read as base 2, so it must hold
	    // only 0 and 1 or parseInt throws.
	    for (int start = 0; start < text.length(); start += size) {
	        ret.add(Integer.parseInt(text.substring(start, Math.min(text.length(), start + size)), 2));
	    }
	    
	    return ret;
	}
	
	/**
	 * get a formatted url for corp weather
	 * @param i day after today
	 * @return	url string to hit on the request
	 */
	public String getFormattedUrl(int i) {
		// Rebuilds today's date from year, month and day so the time of day is dropped;
		// GregorianCalendar is lenient by default, so day+i past the month end rolls into the next
		// month, e.g. day 30 plus 5 in a 31-day month becomes day 4 of the next.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Calendar cal = new GregorianCalendar(year, month, day+i);
		Calendar calNew = new GregorianCalendar(year, month, day+i+1);
		// Both ends use midnight ('T00'), so each request covers one day, from midnight of day i
		// to midnight of day i+1, joined with "-".
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'00");
		String fromdateValue = df.format(cal.getTime());
		String todateValue = df.format(calNew.getTime());		
		String url=(BASE_URL+LAT+"/"+LON+"/"+fromdateValue+"-"+todateValue);		
		return url;
	}
	
	/**
	 * 
	 * @param i returns parsed day for desired position/day after today
	 * @return Day Of the week
	 */
	public String getDayFromDate(int i) {
		// Same day arithmetic as getFormattedUrl; "EEEE" gives the full weekday name in the
		// default locale.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Calendar cal = new GregorianCalendar(year, month, day+i);
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");	

		return sdf.format(cal.getTime());
	}
	
	/**
	 * 
	 * @param i position/day after today
	 * @return Regular date for Listview
	 */
	public String getFormattedDate(int i) {
		// "MMM dd" produces a short month name and a two-digit day, used for list rows.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Calendar cal = new GregorianCalendar(year, month, day+i);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");	

		return sdf.format(cal.getTime());
	}
	
	/**
	 * 
	 * @param i day after today
	 * @return date after today 
	 */
	public String getFormattedDateForHeader(int i) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Calendar cal = new GregorianCalendar(year, month, day+i);

		// Full weekday, month name, two-digit day and year, shown in the header.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd yyyy");

		return sdf.format(cal.getTime());
	}
	
	/**
	 * 
	 * @return day of the week and time with AM PM
	 */
	public String getFormattedTimeDate() {
		
		Calendar c = Calendar.getInstance();

		// "hh" is the 12-hour clock and "aaa" the AM/PM marker; the Calendar is read once, so the
		// logged and returned strings hold the same instant.
		SimpleDateFormat df = new SimpleDateFormat("EEEE' 'hh:mm aaa");
		Log.i("Time", df.format(c.getTime()));
		return df.format(c.getTime());
	}
	
	/**
	 * 
	 * @return boolean depending on current time
	 */
	public boolean isDayTime() {
		
		Calendar c = Calendar.getInstance();

		// "k" gives the hour as 1 to 24, with midnight as 24, so the check below is true for hours
		// 7 through 19 and false at midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("k");
		int value=Integer.valueOf(sdf.format(c.getTime()));
		if(value<20 && value>6 )
		{
			return true;
		}
		else
			return false;

	}
	/**
	 * 
	 * @param value text starting with the day of the week
	 * @return Day Of the week
	 */
	public String getDayFromDate(String value)
	{
		// Returns the text before the first space, or the whole string if it has none; this
		// overload takes a string, unlike the int version that formats a day offset.
		String[] parts=value.split(" ");
		return parts[0];
	}
	
	/**
	 * 
	 * @return Google API Location name from latitude and longtitude
	 * 
	 */
	public String getLocationName()
	{
		// Returned unchanged when the request or JSON parsing throws or no result has a "locality"
		// type.
		String locationName="UNKNOWN";
		
		// Queries the geocoding service by coordinates; LAT and LON are inserted as given.
		String url="http://maps.googleapis.com/maps/api/geocode/json?latlng="+LAT+","+LON+"&sensor=true";
		
		HttpClient client = new DefaultHttpClient();
		try {
		    HttpGet httpGet = new HttpGet(url);
		    httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.110 Safari/537.36");
		    HttpResponse httpResponse = client.execute(httpGet);
		    BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = rd.readLine()) != null) {
		    	System.out.println(line);
		      sb.append(line + "\n");
		    }
		    final JSONTokener tokener = new JSONTokener(sb.toString());
			final JSONObject c = new JSONObject(tokener);		
					
			JSONArray jArray = c.getJSONArray("results");	
			boolean isLocationFound=false;
			if (jArray.length() > 0 )
		    {
		        // visit elements of the array
		        for (int i=0; i < jArray.length(); ++i)
		        {
		            // get the object that nth element of the array holds
		            JSONObject address_components = jArray.getJSONObject(i);
		            JSONArray types = address_components.getJSONArray("types");
		            
		            for(int j=0;j<types.length();j++)
		            {		            	
		            	if(types.get(j).equals("locality"))
		            	{
		            		 locationName=address_components.getString("formatted_address");
		            		 isLocationFound=true;
		            		 break;
		            	}
		            } 
		            if(isLocationFound)
		            {
			            break;
		            }
		            
		        }
		    }
		    
		  } catch (Exception e) {
		    e.printStackTrace();
		  } finally {
		    // Runs on success and on failure, so the client's connections are released either way.
		    client.getConnectionManager().shutdown();
		  }
		
		
		return locationName;
	}

}
