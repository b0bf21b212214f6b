/*
 * Lists received SMS notifications, one row per message, backed by the same list handed to the
 * ArrayAdapter superclass. The filter methods and clear change that list in place and refresh the
 * view, so filtered-out messages stay gone until the caller refills the list. The unique-value
 * methods supply the choices for those filters, and getView picks an icon and label from each
 * message's type.
 */
package com.fennetec.easylogsms.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennetec.easylogsms.Home;
import com.fennetec.easylogsms.R;

import java.util.ArrayList;

public class notificationListAdapter extends ArrayAdapter<Home.notificationTypes> {
	private final Context context;
	ArrayList<Home.notificationTypes> messages;

	// constructor
	public notificationListAdapter(Context context, ArrayList<Home.notificationTypes> values) {
		super(context,  R.layout.home_notification_listview_item, values);
		this.context = context;
		this.messages = values;
	}


	@Override
	public void clear() {
		messages.clear();
		notifyDataSetChanged();
	}
	
	public void filterByName(String name_filter){
		
		// Keeps only messages whose name equals the filter: mismatches are collected first and
		// removed in a second pass, since removing inside the for-each loop would throw
		// ConcurrentModificationException. For names [A, B, A] and filter "A", B is collected and
		// removed, leaving [A, A].
		ArrayList<Home.notificationTypes> filtered = new ArrayList<Home.notificationTypes>();
		for(Home.notificationTypes d : this.messages){
			if (!d.name.equals(name_filter)){
				filtered.add(d);
			}
		}
		
		for (Home.notificationTypes message : filtered){
			this.messages.remove(message);

		}
		notifyDataSetChanged();
	}
	
public void filterByType(String type_filter){
		
		// Same two-pass removal as filterByName, but on the type field; the match here is exact,
		// unlike the substring checks in getView.
		ArrayList<Home.notificationTypes> filtered = new ArrayList<Home.notificationTypes>();
		for(Home.notificationTypes d : this.messages){
			if (!d.type.equals(type_filter)){
				filtered.add(d);
			}
		}
		
		for (Home.notificationTypes message : filtered){
			this.messages.remove(message);

		}
		notifyDataSetChanged();
	}
	
	public ArrayList<String> getUniqueDeviceNames(){
		// Returns each distinct name once, in first-seen order; the contains check makes this
		// quadratic in the list size.
		ArrayList<String> uniques = new ArrayList<String>();
		for(Home.notificationTypes d : this.messages){
			if (!uniques.contains(d.name)){
				uniques.add(d.name);
			}
		}
		return uniques;
	}
	
	public ArrayList<String> getUniqueMessageTypes(){
		ArrayList<String> types = new ArrayList<String>();
		for(Home.notificationTypes d : this.messages){
			if (!types.contains(d.type)){
				types.add(d.type);
			}
		}
		return types;
	}
	
	public String getFileName(int position){
		Home.notificationTypes message = this.messages.get(position);
		
		// Joins name, raw date text and type with underscores, so name "L1" and type "Summary"
		// give "L1_" + raw_dates + "_Summary".
		String filename = message.name + "_" + message.raw_dates + "_" + message.type ;
		
		return filename;
	
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// A fresh row is inflated on every call; convertView is never reused.
		View rowView = inflater.inflate(R.layout.home_notification_listview_item, parent, false);
		Home.notificationTypes message = messages.get(position);

		ImageView typeIcon = (ImageView) rowView.findViewById(R.id.typeIcon);
		TextView typeText = (TextView) rowView.findViewById(R.id.typeTV);
		TextView loggerName = (TextView) rowView.findViewById(R.id.loggerNameTV);
		TextView messageDate = (TextView) rowView.findViewById(R.id.logger_addresses_textview);

		loggerName.setText(message.name);
		messageDate.setText(message.dates);

		String str = message.type;
		// Types are tested by substring in this order and the first match wins; the two alarm
		// types also get bold red text, and a type matching none of the checks keeps the layout's
		// default icon and label.
		if(str.contains("Temp Alarm")){
			typeIcon.setImageResource(R.drawable.ic_action_notifications);
			typeText.setText(R.string.temperature_alarm);
			typeText.setTextColor(context.getResources().getColor(R.color.lascar_red));
			typeText.setTypeface(null, Typeface.BOLD);

		}else if(str.contains("Battery Alarm")){
			typeIcon.setImageResource(R.drawable.ic_battery_low);
			typeText.setTextColor(context.getResources().getColor(R.color.lascar_red));
			typeText.setTypeface(null, Typeface.BOLD);
			typeText.setText(R.string.Battery_Alarm);

		}
		else if (str.contains("Summary")){
			typeIcon.setImageResource(R.drawable.ic_action_rate_review);
			typeText.setText(R.string.summary);
		}

		else if (str.contains("Setup Complete")){
			typeIcon.setImageResource(R.drawable.ic_action_assignment_turned_in);
			typeText.setText(R.string.setup_complete);
		}

		else if(str.contains("Not Setup")){
			typeIcon.setImageResource(R.drawable.ic_action_timer);
			typeText.setText(R.string.setup_not_complete);

		}
		else if (str.contains("Updated")){
			typeIcon.setImageResource(R.drawable.ic_action_schedule);
			typeText.setText(R.string.date_time_updated);
		}
		else if (str.contains("No Message")){
			typeIcon.setImageResource(R.drawable.ic_action_report);
			typeText.setText(R.string.no_sms_received);
		}

		return rowView;
	}
	
	
	
}
