package com.fennetec.easylogsms;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.time.FastDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process holding state shared across activities; startup must be called before
 * prefs or customNotificationFilePath are used.
 */
public class Globals extends Application
{
    private static final String TAG = "Dana";                   //Used for logcat output

    //Standard line separator
    public String lineSeparator = "*";

    String loggerListFilename = "loggerList.txt";               //Reference for main logger list
    public SharedPreferences prefs;

    public String customNotificationFilePath;                    //Reference path to custom notifications

    public String latestFilename;                               //The full path of the latest incoming message file
    String newLineChar = "\r\n";                                //The standard CRLF (newline) character for text files

    NotificationManager mNotificationManager;

    //The following are used to delay and lockout spurious button pushes
    private Handler mHandler = new Handler();                   //Handler for managing button click time outs
    boolean buttonPressAllowed = true;                           //State of lockout switch
    /**
     * Runs on the looper of the thread that created this object and only reopens the lockout; the
     * same instance is reused for every press.
     */
    private Runnable buttonLockout = new Runnable()              //Used to allow UI operations only after a delay
    {
        public void run()
        {
            buttonPressAllowed = true;
        }
    };

    //*****************************************************************************************************************
    public void startup()
    {
        // Must run before getStoredDevices or any use of prefs, which are otherwise null.
        prefs = getSharedPreferences("com.fennetec.easylogsms", MODE_PRIVATE);
        customNotificationFilePath = getFilesDir() + "/Notifications";

        //Make sure the custom notification folder is present in the app's files directory
        File notificationFolder = new File(customNotificationFilePath);
        // The result is ignored; an existing folder is fine, and only one level is created, under
        // the app's files directory.
        notificationFolder.mkdir();
    }

    //*****************************************************************************************************************
    //Receives:
    //          Context
    //Does:
    //          • Returns an array list of stored SMS devices
    //          • Built from reading a JSON formatted string from SharedPreferences
    //Returns:
    //          List (of SMSDevice objects)
    //*****************************************************************************************************************
    public List<SMSdevice> getStoredDevices(Context c)
    {
        List<SMSdevice> devices = new ArrayList<>();
        try
        {
            //Pick up the array of devices from the SharedPreferences
            String array = prefs.getString("deviceList", "0");

            //Create a JSON array
            JSONArray jsonArray = new JSONArray(array);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                //Retrieve each object in turn
                JSONObject obj = jsonArray.getJSONObject(i);

                //Add the new SMSdevice object to the ArrayList
                devices.add(new SMSdevice(obj));
            }
        }
        catch (JSONException e)
        {
            // Any JSONException discards the devices already read, so the result is all or
            // nothing, never null.
            e.printStackTrace();

            //Something has gone wrong parsing the JSON array... return an empty ArrayList (prevents null pointers)
            return new ArrayList<>();
        }

        return devices;
    }

    //*****************************************************************************************************************
    //Receives:
    //          String (message file name)
    //Does:
    //          • Displays a notification on the app bar
    //          • This signals to the user that one or more messages is to be seen in the Messages tab
    //          • Pressing it starts the Notifications activity
    //          • Any Message file name is passed to the Notifications activity giving the file name of the
    //            latest message received
    //Returns:
    //          Nothing
    //*****************************************************************************************************************
    public void start_notification(String filename)
    {
        //Build the notification layout
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                //Set the icon
                .setSmallIcon(R.drawable.ic_stat_gsm_icon_white)
                        //Set the title
                .setContentTitle(getResources().getString(R.string.app_name))
                        //Set the text
                .setContentText(getResources().getString(R.string.newMessageFrom))
                        //Not an ongoing notification
                .setOngoing(false);

        //Create an intent to trigger upon pressing the notification
        Intent notificationIntent = new Intent(this, Notifications.class);

        //Add the passed message file name to the intent
        notificationIntent.putExtra("filename", filename);

        // Action and category are part of how the PendingIntent is matched, so changing them here
        // gives a separate PendingIntent from the ones already issued.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and the same action, category and class mean every call matches the same
        // PendingIntent, since extras are not compared; FLAG_UPDATE_CURRENT swaps in the newest
        // filename, and FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Remove the notification if it's pressed
        mBuilder.setAutoCancel(true);

        //Display the notification
        mNotificationManager.notify(0, mBuilder.build());

        //Tell the app that we need to clear the notification if one is displayed on app start-up
        notificationNeedsUpdated = true;
    }

    /**
     * Set by start_notification and not cleared in this class.
     */
    public boolean notificationNeedsUpdated = false;

    //*****************************************************************************************************************
    //Receives:
    //          BitmapFactory.Options
    //          int/Pixels
    //          int/Pixels
    //Does:
    //          • Helps determine an appropriate scale to allow for resampling
    //          • Compares the passed request width and height to the source image's width and height
    //Returns:
    //          int (scale value)
    //*****************************************************************************************************************
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        //Get width and height of the source image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Both halves must stay strictly larger than the request, so the decoded image is never
        // smaller than the requested size on either side.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        // Always a power of two and at least 1; a source already within the request, or with
        // unknown (negative) bounds, returns 1.
        return inSampleSize;
    }

    //*****************************************************************************************************************
    //Receives:
    //          String (path)
    //          int/Pixels (requested width)
    //          int/Pixels (requested height)
    //Does:
    //          • Re-samples a bitmap to fit on the screen
    //          • This prevents the app from exceeding memory allocation for application view heap
    //Returns:
    //          Bitmap
    //*****************************************************************************************************************
    public Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight)
    {
        //First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this call returns no bitmap and only fills outWidth and
        // outHeight, which calculateInSampleSize reads next.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        //Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Returns null if the path cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    //*****************************************************************************************************************
    //Receives:
    //          Nothing
    //Does:
    //          • Generates a lockout when an on-screen button is pressed
    //          • This helps prevent spurious and multiple entries
    //Returns:
    //          boolean
    //*****************************************************************************************************************
    boolean clickTimerOK()
    {
        // Returns true at most once per 500 ms; calls during the lockout return false and do not
        // extend it.
        if (buttonPressAllowed)
        {
            //The buttonPressAllowed flag is tested before the real function is operated upon
            buttonPressAllowed = false;

            //Set a 500mSec timer here and then allow button press again
            mHandler.postDelayed(buttonLockout, 500);
            return true;
        }
        return false;
    }

    //*****************************************************************************************************************
    //Receives:
    //          Logger name
    //          Phone number
    //          Message text
    //          Message format (8 bit or 16 bit (Unicode))
    //          Message date (long)
    //Does:
    //          • Saves a new message file in the custom notifications folder
    //Returns:
    //          String (full path of the saved file, or null on error)
    //*****************************************************************************************************************
    public String saveNewMessage(String loggerName, String phoneNumber, String message, String format, long messageTimeStamp)
    {
        //Create the filename in the format loggerName_******_messageFormat (where ****** is the message timestamp without leading zeroes)
        String filename = loggerName + "_" + messageTimeStamp + "_" + format + ".txt";

        //Create the file in the custom notifications folder
        File file = new File(customNotificationFilePath, filename);

        // File layout, one value per CRLF-ended line: logger name, phone number, format,
        // timestamp, message text. Because the message comes last, line breaks inside it do not
        // shift the four lines before it.
        try
        {
            //Open a file writer
            OutputStream fos = new FileOutputStream(file);

            //Write logger name
            String line = loggerName;
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(line.getBytes());

            fos.write(newLineChar.getBytes());

            //Write phone number
            line = phoneNumber;
            fos.write(line.getBytes());

            fos.write(newLineChar.getBytes());

            //Write message format (8 bit or 16 bit (Unicode))
            line = format;
            fos.write(line.getBytes());

            fos.write(newLineChar.getBytes());

            //Write message date timestamp
            line = messageTimeStamp + "";
            fos.write(line.getBytes());

            fos.write(newLineChar.getBytes());

            //Write message text
            line = message;
            fos.write(line.getBytes());

            fos.write(newLineChar.getBytes());

            //Close file
            fos.flush();
            fos.close();
        }
        catch (IOException e)
        {
            // Shown from the application context; callers get null and must check for it.
            Toast.makeText(this, "Error writing" + file, Toast.LENGTH_SHORT).show();

            return null;
        }

        // The same logger name, timestamp and format give the same file name, so a repeat
        // overwrites the earlier file.
        return file.getAbsolutePath();
    }

    //*****************************************************************************************************************
    //Receives:
    //          Context
    //          String (help message)
    //Does:
    //          • Generates a custom dialog message box
    //Returns:
    //          Nothing
    //*****************************************************************************************************************
    void newHelpMenu(Context c, String message)
    {
        //Inflate the dialog
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Inflate the XML layout into a new view
        View mView = li.inflate(R.layout._help_menu, null);

        //Get text view
        TextView helpText = (TextView) mView.findViewById(R.id.helpText);

        //Get CLOSE button
        Button closeButton = (Button) mView.findViewById(R.id.closeButton);

        // Text is set before the dialog is shown so it appears with its first layout.
        helpText.setText(message);

        //Create a new alert dialog
        final AlertDialog dialog = new AlertDialog.Builder(c).create();

        //Use the layout to create a view for the dialog (sets the padding to zero for the inflated layout so that the background image can be shown to edges of the dialog)
        dialog.setView(mView, 0, 0, 0, 0);

        //Display the dialog
        dialog.show();

        //Set the CLOSE button
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                //Dismiss the dialog
                dialog.dismiss();
            }
        });
    }

    //*****************************************************************************************************************
    //Receives:
    //          Nothing
    //Does:
    //          • Returns a String containing a time stamp in the format yyyyMMddHHmmss followed by the sign and
    //            the time zone offset in quarter hours (at least two digits)
    //Returns:
    //          String
    //*****************************************************************************************************************
    String getTimeString()
    {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        sb.append(FastDateFormat.getInstance("yyyyMMddHHmmss").format(cal.getTime()));
        // Offset in quarter hours, so +5:30 gives 19800000 / 900000 = 22 and -3:00 gives -10800000
        // / 900000 = -12; integer division truncates toward zero.
        long time_zone = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / (1000 * 60 * 15);
        if (time_zone >= 0)
            sb.append("+");
        if (time_zone < 0)
            sb.append("-");
        // Pads to at least two digits and always writes a sign, so UTC gives "+00", +5:45 gives
        // "+23" and -0:15 gives "-01".
        if ((time_zone < 10) && (time_zone >= 0))
            sb.append("0");
        if ((time_zone > -10) && (time_zone < 0))
            sb.append("0");
        sb.append(Math.abs(time_zone));

        return sb.toString();
    }

    //*****************************************************************************************************************
    //Receives:
    //          Context
    //          Message String
    //Does:
    //          • Creates a Yes/No dialog box (NO dismisses it)
    //Returns:
    //          AlertDialog
    //*****************************************************************************************************************
    AlertDialog newYesNoDialog(Context c, String message)
    {
        //Inflate the dialog
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Inflate the XML layout into a new view
        View mView = li.inflate(R.layout._yes_no_dialog, null);

        //Get text view
        TextView messageTV = (TextView) mView.findViewById(R.id.messageTV);

        //Get YES button
        Button YESbutton = (Button) mView.findViewById(R.id.YESbutton);

        //Get NO button
        Button NObutton = (Button) mView.findViewById(R.id.NObutton);

        // The YES button gets no listener here; the NO button only dismisses.
        messageTV.setText(message);

        //Create a new alert dialog
        final AlertDialog dialog = new AlertDialog.Builder(c).create();

        //Use the layout to create a view for the dialog (sets the padding to zero for the inflated layout so that the background image can be shown to edges of the dialog)
        dialog.setView(mView, 0, 0, 0, 0);

        //Display the dialog
        dialog.show();

        NObutton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                //Dismiss the dialog
                dialog.dismiss();
            }
        });

        // The dialog is returned already showing, so the caller only adds handling or dismisses
        // it.
        return dialog;
    }

    //*****************************************************************************************************************
    //Receives:
    //          Context
    //          String names
    //Does:
    //          • Creates a custom listview dialog menu listing the passed names
    //Returns:
    //          AlertDialog
    //*****************************************************************************************************************
    AlertDialog newOptionListview(Context c, String[] names)
    {
        //Inflate the dialog
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Inflate the XML layout into a new view
        View mView = li.inflate(R.layout._option_listview, null);

        //Get the listview
        final ListView option_listview = (ListView) mView.findViewById(R.id.option_listview);

        //Load the passed name array into the listview
        option_listview.setAdapter(new ArrayAdapter(c, android.R.layout.simple_list_item_1, names));

        //Create a new alert dialog
        final AlertDialog dialog = new AlertDialog.Builder(c).create();

        //Use the layout to create a view for the dialog (sets the padding to zero for the inflated layout so that the background image can be shown to edges of the dialog)
        dialog.setView(mView, 0, 0, 0, 0);

        //Set so that it's dismissed on a touch outside the dialog
        dialog.setCanceledOnTouchOutside(true);

        //Display the dialog
        dialog.show();

        // Returned already showing; a touch outside cancels it.
        return dialog;
    }

    /**
     * Paired with waitingForText below while a reply is awaited.
     */
    public String waitingForNumber;                             //Used to store the first (of 2) variables used to await a text message reply

    public boolean waitingForText = false;                      //Flag used to indicate that the app is waiting for a text message

}
