/*
 * Shows logger settings as list rows built from two parallel lists, setting names and their
 * values, where index i of each list forms one row. add_setting and set_setting change the lists
 * in step and refresh the view. The getters read them by name or position, and getView turns each
 * name into an icon beside the name and value texts.
 */
package com.fennetec.easylogsms.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennetec.easylogsms.R;

import java.util.ArrayList;

public class loggerSetupAdapter extends ArrayAdapter<String> {
	private ArrayList<String> Setting = new ArrayList<String>();
	private ArrayList<String> Value = new ArrayList<String>();
	private Context context;
	View rowView;
	ImageView SettingIV;
	TextView SettingTV;
	TextView ValueTV;
	LayoutInflater inflater;
	int color;
	
	// constructor
		public loggerSetupAdapter(Context context, ArrayList<String> settings, ArrayList<String> values) {
			super(context,  R.layout.home_device_listview_item, settings);
			this.context = context;
			this.Setting = settings;
			this.Value = values;

			TypedValue typedValue = new TypedValue();
			context.getTheme().resolveAttribute(R.attr.themeColor, typedValue, true);
			color = typedValue.data;
		}
		
		/**
		 * Appends to both lists together so they stay the same length; settings is also the list
		 * given to super, so the row count grows with it.
		 */
		public void add_setting(String setting, String value){
			Setting.add(setting);
			Value.add(value);
			notifyDataSetChanged();
		}

		public void set_setting(String setting, String value){
			// Only the first row with this exact name is updated; an unknown name leaves both
			// lists unchanged and skips the refresh.
			int location = Setting.indexOf(setting);
			if (location != -1){
				Value.set(location,value);
				notifyDataSetChanged();
			}
		}
		
		public String get_value_of_setting(String setting){
			// The name must be present: indexOf returns -1 otherwise, and Value.get(-1) throws
			// IndexOutOfBoundsException.
			int location = Setting.indexOf(setting);
			return Value.get(location);
		}
		
		public String get_setting_at_location(int loc){
			return Setting.get(loc);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list passes one, else inflates a new one; the child
			// views are still looked up on every call.
			rowView = convertView;
			// reuse views
			if (rowView == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.setup_settings_listview_item, parent,false);
			}

			
			// fill data
			String setting = Setting.get(position);
			
			
			SettingIV = (ImageView) rowView.findViewById(R.id.SettingIV);


			int icon_id;

			// Names are matched exactly, case included, and mapped first to an index, then to a
			// drawable; for example "Contact 2" gives 6 and the looks-two icon, while an unlisted
			// name gives -1 and the launcher icon.
			switch (setting) {
				case "Probe selection":
					icon_id = 0;
					break;
				case "Alarm Delay":
					icon_id = 1;
					break;
				case "Temperature Scale":
					icon_id = 2;
					break;
				case "Temperature Alarms":
					icon_id = 3;
					break;
				case "Summary SMS":
					icon_id = 4;
					break;
				case "Contact 1":
					icon_id = 5;
					break;
				case "Contact 2":
					icon_id = 6;
					break;
				case "Contact 3":
					icon_id = 7;
					break;
				default:
					icon_id = -1;
					break;
			}

			switch (icon_id){
				case 0 :SettingIV.setImageResource(R.drawable.ic_list_white_36dp); break;
				case 1 :SettingIV.setImageResource(R.drawable.ic_alarm_off_white_36dp); break;
				case 2 :SettingIV.setImageResource(R.drawable.ic_straighten_white_36dp);break;
				case 3 :SettingIV.setImageResource(R.drawable.ic_alarm_white_36dp);break;
				case 4 :SettingIV.setImageResource(R.drawable.ic_sms_white_36dp);break;
				case 5 :SettingIV.setImageResource(R.drawable.ic_looks_one_white_36dp);break;
				case 6 :SettingIV.setImageResource(R.drawable.ic_looks_two_white_36dp);break;
				case 7 :SettingIV.setImageResource(R.drawable.ic_looks_three_white_36dp);break;
				default:SettingIV.setImageResource(R.drawable.ic_launcher);break;
			}
					
			SettingTV = (TextView) rowView.findViewById(R.id.SettingTV);
			// fill data
			SettingTV.setText(Setting.get(position));
			
			
			
			ValueTV = (TextView) rowView.findViewById(R.id.ValueTV);
			
			// Value must hold at least as many entries as Setting, or this read throws for the
			// last rows.
			ValueTV.setText(Value.get(position));
			
			return rowView;
		}

}
