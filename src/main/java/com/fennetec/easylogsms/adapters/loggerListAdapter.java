package com.fennetec.easylogsms.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennetec.easylogsms.Globals;
import com.fennetec.easylogsms.R;
import com.fennetec.easylogsms.SMSdevice;

import java.io.File;
import java.util.List;

/**
 * Adapter over the caller's device list; the list passed in is shared with ArrayAdapter, so
 * additions through addLogger show up in the adapter count.
 */
public class loggerListAdapter extends ArrayAdapter<SMSdevice> {
	private final Context context ;
	List<SMSdevice> deviceList ;
	LayoutInflater inflater;
	Globals mGlobals;

	// three references for fast layout
	TextView loggerNameTV;
	TextView loggerNumberTV;
	ImageView icon ;

	// constructor
	public loggerListAdapter( Context context, List<SMSdevice> deviceList) {
		super(context,  R.layout.home_device_listview_item, deviceList);
		this.context = context ;
		this.deviceList = deviceList ;
		// The cast assumes the application object is Globals, which supplies the thumbnail
		// decoder.
		mGlobals = (Globals)context.getApplicationContext();
	}

	public int getSize(){
		return deviceList.size();
	}
	
	/**
	 * Adds to the shared list, then refreshes the ListView.
	 */
	public void addLogger(SMSdevice device){
		deviceList.add(device);
		notifyDataSetChanged();
	}
	
	public SMSdevice getDevice(int index){
		return deviceList.get(index);
	}

	/**
	 * Looks for "<Number>_thumb.bmp" in the app's external files folder, e.g. Number "123" gives
	 * "123_thumb.bmp". If that file is missing, it returns the launcher icon.
	 */
	public Bitmap getIcon(Context context, int position){
		Bitmap pic ;

		// Uses the adapter's own context, not the context parameter.
		File thumbnailFile = new File(this.context.getExternalFilesDir(null), deviceList.get(position).Number + "_thumb.bmp");

		if(thumbnailFile.exists()) {
			pic = mGlobals.decodeSampledBitmapFromResource(thumbnailFile.getPath(),50, 50);
		}else{
			pic = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher);
		}
		return pic;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh ;

		// create inflater only if no view to reuse
		if(convertView==null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.home_device_listview_item, parent, false);
			// create and initialise ViewHolder in view's tag
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.iconIV);
			vh.loggerNameTV = (TextView) convertView.findViewById(R.id.loggerNameTV);
			vh.loggerNumberTV = (TextView) convertView.findViewById(R.id.loggerNumberTV);
		}else {
			// we have a view we can reuse
			vh = (ViewHolder) convertView.getTag(); // just reference the tag
		}

		// Text and thumbnail are set on every bind, so a reused row never shows the previous
		// device's data.
		SMSdevice device = deviceList.get(position);
		// set up the text in the row
		vh.loggerNameTV.setText(device.Name);
		vh.loggerNumberTV.setText(device.Number);

		// Same thumbnail naming as getIcon. The file is decoded again, sampled to about 50x50,
		// each time a row is bound.
		File thumbnailFile = new File(context.getExternalFilesDir(null), device.Number + "_thumb.bmp");


		// Add Thumbnail
		if (thumbnailFile.exists()) {
			vh.icon.setImageBitmap(mGlobals.decodeSampledBitmapFromResource(thumbnailFile.getPath(), 50, 50));
		} else {
			vh.icon.setImageResource(R.mipmap.ic_launcher);
		}
		// add view's tag, containing its own ViewHolder
		convertView.setTag(vh);
		return convertView;
	}

	// static inner class "ViewHolder" provides a reference to each of the views of an element from the listview or more precisely the adapter.
	private static class ViewHolder {
		public ImageView icon ;
		public TextView loggerNameTV;
		public TextView loggerNumberTV;
	}
}
