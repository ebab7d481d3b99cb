/*
 * Fills weather_list_item rows from DayWeather items, recycling row views through a tagged
 * ViewHolder. Each row's icon comes from getWeatherImage, which writes the numeric summary as 32
 * binary digits, has splitEqually cut them into four bytes (most significant first), and tests
 * bytes 0, 2 and 3 to choose among the public static drawable ids.
 */
package com.weather.volowa.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weather.classes.DayWeather;
import com.weather.volowa.R;

import java.util.ArrayList;
import java.util.List;

/**
* 
* Class extends ArrayAdapter<DayWeather> to display temperature details in 
* custom view
*
*/

public class TemperatureAdapter extends ArrayAdapter<DayWeather> {
	
	/**
	 * getWeatherImage reads these mutable static ids at call time, so reassigning one changes the
	 * icon for every later row.
	 */
	public static int thunderstrom = R.drawable.weather_icon_list_thunderstorm_day;
	public static int snow_day = R.drawable.weather_icon_list_snow_day;
	public static int rain_clouds_day = R.drawable.weather_icon_list_rain_clouds_day;
	public static int mostly_cloudy_day = R.drawable.weather_icon_list_mostly_cloudy_day;
	public static int partly_cloudy_day = R.drawable.weather_icon_list_partly_cloudy_day;
	public static int clear_skies_day = R.drawable.weather_icon_list_clear_skies_day;
	 
	private Context context;
	ArrayList<DayWeather> dList = new ArrayList<DayWeather>();
	
	/**
	 * Overwritten on every getView call; it holds only the last item bound, not a per-row value.
	 */
	DayWeather dayWeather = null;

	public TemperatureAdapter(Context context, int textViewResourceId,
			ArrayList<DayWeather> dayWeather) {
		super(context, textViewResourceId, dayWeather);
		this.context = context;
		this.dList = dayWeather;
	}

	/* view holder class */
	static class ViewHolder {
		protected ImageView weatherImage;
		protected TextView day;
		protected TextView minTemp, maxTemp, date;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			// The adapter's context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater vi = ((Activity) context).getLayoutInflater();
			convertView = vi.inflate(R.layout.weather_list_item, null);

			holder = new ViewHolder();

			holder.weatherImage = (ImageView) convertView
					.findViewById(R.id.weatherImage);
			
			holder.day = (TextView) convertView.findViewById(R.id.day);

			holder.maxTemp = (TextView) convertView.findViewById(R.id.maxTemp);
			holder.minTemp = (TextView) convertView.findViewById(R.id.minTemp);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			// Tagging the holder lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder); 

		} else {
			holder = (ViewHolder) convertView.getTag();
			
		}
		dayWeather = dList.get(position);
		holder.day.setText(dayWeather.getDay());
		holder.date.setText(dayWeather.getDate());
		holder.maxTemp.setText(dayWeather.getTempMax() + "\u00b0");
		holder.minTemp.setText(dayWeather.getTempMin() + "\u00b0");
		String summary = dayWeather.getSummaryValue();
		int imageId = getWeatherImage(summary);
		
		// Every branch of getWeatherImage assigns a drawable, so imageId is never 0.
		holder.weatherImage.setImageResource(imageId);

		return convertView;
	}

	public static int getWeatherImage(String summary) {
		int imgId = 0;

		// summary must be a decimal int string, or parseInt throws NumberFormatException; a
		// negative value already yields 32 binary digits in two's complement, so the padding adds
		// nothing.
		int i = Integer.parseInt(summary);
		String binary = Integer.toBinaryString(i);
		System.out.println(binary);

		// Left-pads with zeros to exactly 32 characters, e.g. 256 becomes
		// 00000000000000000000000100000000, which splits into [0, 0, 1, 0] and selects
		// rain_clouds_day.
		String result = String.format("%32s", binary).replace(' ', '0');
		System.out.println(result);

		List<Integer> res = splitEqually(result, 8);
		System.out.println("" + res);
		
		// Byte 1 is never tested: 65536 gives [0, 1, 0, 0] and still ends at clear_skies_day.
		if(res.get(0).equals(1)||res.get(0).equals(2)){
			imgId = thunderstrom;			
		}else if(res.get(0).equals(0)){
			
			if(res.get(2).equals(1)||res.get(2).equals(5)||res.get(2).equals(5)){
				
				imgId = rain_clouds_day;
			}else if(res.get(2).equals(2)||res.get(2).equals(3)||res.get(2).equals(4)||res.get(2).equals(7)){
				imgId = snow_day;
			}else if(res.get(2).equals(0)){
				
				// Byte 3 is checked only when bytes 0 and 2 are zero; each icon accepts a value
				// and that value plus 128, e.g. 130 gives partly_cloudy_day like 2.
				if(res.get(3).equals(4)||res.get(3).equals(5)||res.get(3).equals(132)||res.get(3).equals(133)){
					imgId = mostly_cloudy_day;
				}else if(res.get(3).equals(2)||res.get(3).equals(3)||res.get(3).equals(130)||res.get(3).equals(131)){
					imgId = partly_cloudy_day;
				}else if(res.get(3).equals(0)||res.get(3).equals(1)||res.get(3).equals(128)||res.get(3).equals(129)){
					imgId = clear_skies_day;
				}else{
					imgId = clear_skies_day;
				}
			}else {
				imgId = clear_skies_day;
			}
		}else{
			imgId = clear_skies_day;
		}
		return imgId;

	}

	/**
	 * Cuts text into consecutive chunks of size characters, the last possibly shorter, and parses
	 * each as base 2. Empty text yields an empty list, and a chunk holding anything but 0 or 1
	 * throws.
	 */
	public static List<Integer> splitEqually(String text, int size) {
		// Give the list the right capacity to start with. You could use an
		// array
		// instead if you wanted.

		List<Integer> ret = new ArrayList<Integer>((text.length() + size - 1)
				/ size);
		for (int start = 0; start < text.length(); start += size) {
			ret.add(Integer.parseInt(
					text.substring(start, Math.min(text.length(), start + size)),2));
		}
		return ret;
	}
}
