/*
 * Fills message_list_item rows from Warning objects, recycling row views through a tagged
 * ViewHolder, and derives each row's label and icon from the warning's type code; push rows also
 * show whether they have been read.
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

import com.weather.classes.Warning;
import com.weather.volowa.R;

import java.util.ArrayList;

/**
* 
* Class extends ArrayAdapter<Warning> to display warning list in custom view
*
**/

public class WarningsAdapter extends ArrayAdapter<Warning> {
	 

	private Context context;
	/**
	 * Replaced in the constructor by the caller's list, so getView reads the same list the
	 * ArrayAdapter base was given.
	 */
	ArrayList<Warning> wList = new ArrayList<Warning>();

	/**
	 * Reassigned on every getView call; it holds only the last bound warning.
	 */
	Warning warningTemp = null;

	public WarningsAdapter(Context context, int textViewResourceId,
			ArrayList<Warning> warning) {
		super(context, textViewResourceId, warning);
		this.context = context;
		this.wList = warning;
	}

	/* view holder class */
	static class ViewHolder {
		protected ImageView warningImage;
		protected TextView warningId;
		protected TextView warningDate;
		protected TextView warningType;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Requires an Activity context; any other Context makes this cast throw
			// ClassCastException.
			LayoutInflater vi = ((Activity) context).getLayoutInflater();
			convertView = vi.inflate(R.layout.message_list_item, null);

			holder = new ViewHolder();
			holder.warningImage = (ImageView) convertView
					.findViewById(R.id.warningImage);
			holder.warningId = (TextView) convertView
					.findViewById(R.id.warningId);
			holder.warningDate = (TextView) convertView
					.findViewById(R.id.warningDate);
			holder.warningType = (TextView) convertView
					.findViewById(R.id.warningType);
			// The else branch reads this tag back, so every recycled row must have been built
			// here.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		warningTemp = wList.get(position);
		// Every path sets the id and date, either here or in the push branch, so a recycled row
		// never keeps another warning's values. getWwType must not return null, or equals throws.
		if (!warningTemp.getWwType().equals("V:PUSH")) {
			holder.warningId.setText(warningTemp.getWwMessageId());
			holder.warningDate.setText(warningTemp.getWwDatetime());
		}
		// A type not listed here shows as an unknown warning with the SVR image, as on the map.
		if (warningTemp.getWwType().equals("TOR")) {
			holder.warningType.setText("Tornado Warning");
			holder.warningImage.setImageResource(R.drawable.tor);
		} else if (warningTemp.getWwType().equals("FFW")) {
			holder.warningType.setText("Flash Flood Warning");
			holder.warningImage.setImageResource(R.drawable.ffw);
		} else if (warningTemp.getWwType().equals("SVR")) {
			holder.warningType.setText("Severe Thunderstorm Warning");
			holder.warningImage.setImageResource(R.drawable.svr);
		} else if (warningTemp.getWwType().equals("V:PUSH")) {
			// Only the exact string "true" counts as read; "false", "TRUE" or any other value
			// shows the Unread label.
			if (warningTemp.getHasBeenRead().equals("true"))
				holder.warningType.setText("Push Notification");
			else
				holder.warningType.setText("Push Notification (Unread)");

			holder.warningImage.setImageResource(R.drawable.push);
			holder.warningId.setText(warningTemp.getWwMessageId());
			holder.warningDate.setText(warningTemp.getWwDatetime());
		} else {
			holder.warningType.setText("Unknown Warning");
			holder.warningImage.setImageResource(R.drawable.svr);
		}
		return convertView;
	}
}
