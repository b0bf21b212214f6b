/*
 * Shows one saved device message as a detail screen and lets the user delete it. onCreate takes a
 * file path from the launching intent, hides every optional panel and hands the file to parseData.
 * parseData reads the header lines stored before the device text, then walks the remaining lines
 * and reveals and fills only the panels whose keywords appear, using getTempString and
 * formatDateString to reformat values. Version, type and serial lines are also saved to shared
 * preferences under the device number. The delete menu action removes the file and sets a flag in
 * Globals so notification lists know to refresh.
 */
package com.fennetec.easylogsms;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The view fields are looked up once in onCreate and then written by parseData; file is also used
 * later by the delete action.
 */
public class Notifications extends AppCompatActivity {

    TextView notificationHeader;// The header for the notifications.
    TextView deviceNameText;    // Sender name and date.
    TextView signalStrengthText;// Signal levels.
    TextView batteryText;       // Battery status, OK, Low, or Charging.
    TextView deviceMessageText; // Contains message from sender.
    TextView alarm1TextView;    // The first alarm.
    TextView alarm2TextView;    // The second alarm (if there are two alarms).
    TextView alarm3TextView;    // The third alarm (if there are three alarms).
    TextView alarmHeaderText;   // The header text for the alarms.
    TextView currentTempText;   // The text display for the current temperature.
    TextView avgTempText;       // The text display for the average temperature.
    TextView maxTempText;       // The text display for the maximum temperature.
    TextView minTempText;       // The text display for the minimum temperature.
    TextView versionNumberText; // The text display for the version number (if it exists).
    TextView serialNumberText;  // The text display for the serial number (if it exists).
    LinearLayout alarmLayout;   // Layout for whether device has alarms.
    LinearLayout temperatureStatusLayout; // Just the temperature information (current, average, min, max).
    // Version number and serial number layout (if they exist).
    LinearLayout additionalInfoLayout;

    /**
     * Set in onCreate from the intent path and reused by the delete action; it stays null when no
     * path was given.
     */
    File file;
    Globals mGlobals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);

        mGlobals = (Globals)getApplication();
        mGlobals.startup(); // This screen may be the first of the process, opened from the notification.

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Clears the status-bar notification with id 0, because the user has now opened a message;
        // this is skipped when Globals has no manager yet.
        if(mGlobals.mNotificationManager != null)
        {
            mGlobals.mNotificationManager.cancel(0);
        }

        String filename = intent.getExtras().getString("filename");
        // Records the path as a crash-report key, so a failure while parsing can be tied to the
        // file that caused it.
        Crashlytics.setString("filename", filename);
        // finish only schedules the screen to close, so the view setup and parseData below still
        // run when the path is missing.
        if(filename != null)
        {
            file = new File(filename);
        }
        else
        {
            Toast.makeText(this, "Error loading information, please try again.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Get the views we will need to configure.
        notificationHeader = (TextView)findViewById(R.id.notificationHeader);
        deviceNameText = (TextView)findViewById(R.id.deviceNameText);
        signalStrengthText = (TextView)findViewById(R.id.signalStrengthText);
        batteryText = (TextView)findViewById(R.id.batteryText);
        deviceMessageText = (TextView)findViewById(R.id.loggerMessageText);
        // Alarms
        alarmLayout = (LinearLayout)findViewById(R.id.alarmLayout);
        alarm1TextView = (TextView)findViewById(R.id.alarm1TextView);
        alarm2TextView = (TextView)findViewById(R.id.alarm2TextView);
        alarm3TextView = (TextView)findViewById(R.id.alarm3TextView);
        alarmHeaderText = (TextView)findViewById(R.id.alarmHeaderText);

        // Every optional panel starts hidden, and parseData shows each one only when its line
        // appears, so a message without a CUR line never shows the temperature row.
        alarmLayout.setVisibility(View.GONE);
        alarm2TextView.setVisibility(View.GONE);
        alarm3TextView.setVisibility(View.GONE);
        // Current, Average, Min, Max.
        temperatureStatusLayout = (LinearLayout)findViewById(R.id.temperatureStatusLayout);
        currentTempText = (TextView)findViewById(R.id.currentTempText);
        avgTempText = (TextView)findViewById(R.id.avgTempText);
        maxTempText = (TextView)findViewById(R.id.maxTempText);
        minTempText = (TextView)findViewById(R.id.minTempText);

        temperatureStatusLayout.setVisibility(View.GONE);
        avgTempText.setVisibility(View.GONE);
        maxTempText.setVisibility(View.GONE);
        minTempText.setVisibility(View.GONE);

        // Version number and Serial number.
        additionalInfoLayout = (LinearLayout)findViewById(R.id.additionalInfoLayout);
        versionNumberText = (TextView)findViewById(R.id.versionNumberText);
        serialNumberText = (TextView)findViewById(R.id.serialNumberText);

        additionalInfoLayout.setVisibility(View.GONE);

        parseData(file);

    }

    /**
     * Expects the file to hold the device name, number, message type and epoch milliseconds, then
     * the device text. It makes two passes: the first skips the first device line and fills panels
     * from keyword lines, and the second copies the whole device text into deviceMessageText.
     */
    void parseData(File notificationFile)
    {
        try
        {
            String line = null;
            BufferedReader reader = new BufferedReader(new FileReader(notificationFile));

            String peerName = reader.readLine();                              // The device name.
            deviceNameText.setText("From " + peerName);
            String peerNum = reader.readLine();                               // The device's phone number.
            deviceNameText.append(" (" + peerNum + ")" );
            String messageType = reader.readLine();                           // Message type, i.e. Daily Summary, Setup, Updated.
            long dateTime = Long.valueOf(reader.readLine());                  // The date contained in the message.
            String formattedDate = new SimpleDateFormat().format(dateTime);

            String deviceMsg = reader.readLine();                             // Skips the first line of the message from the device.
            line = reader.readLine();                                         // Reading the first line from the second part of the message.
            String tempLine = line;
            // When the file ends right after the first device line, no panel is filled and only
            // the raw text is shown by the second pass.
            if(tempLine != null)
            {
                String additionalInfoString = "";
                // The stored type decides the header. The setup and update types consume one more
                // line here, and Not Setup consumes two, so the loop starts past them; alarm and
                // summary types start the loop at the line already read.
                if (messageType.contains("Temp Alarm")) {
                    notificationHeader.setText(R.string.tempAlarm);
                    // The header uses a string resource here so that the alarm 1 branch below can
                    // detect a temperature alarm by comparing the header text with the same
                    // resource.
                    notificationHeader.setTextColor(getResources().getColor(R.color.lascar_red));
                } else if (messageType.contains("Battery Alarm")) {
                    notificationHeader.setText("Battery Low Alarm");
                } else if (messageType.contains("Summary")) {
                    notificationHeader.setText("Summary");
                    // In a summary the alarm panel is titled Last Alarm instead of its default
                    // title.
                    alarmHeaderText.setText("Last Alarm");
                } else if (messageType.contains("Setup Complete")) {
                    notificationHeader.setText("Setup Complete");
                    line = reader.readLine();
                } else if (messageType.contains("Not Setup")) {
                    notificationHeader.setText("Date and Time Updated\r\nDevice Not Setup");
                    deviceMsg = reader.readLine();
                    line = reader.readLine();
                } else if (messageType.contains("Updated")) {
                    notificationHeader.setText("Date and Time Updated");
                    line = reader.readLine();
                } else if (messageType.contains("No Message")) {
                    notificationHeader.setText("No Setup Message Received");
                    line = reader.readLine();
                }
                // Each line is tested against the keywords in order and only the first match is
                // handled, so a line holding two keywords is treated as the earlier one.
                do {
                    // The upper-case copy is used only for matching; substrings are cut from the
                    // original line, so the displayed text keeps its case.
                    tempLine = line.toUpperCase(); // Convert to uppercase to remove any case issues.
                    if(tempLine.contains("A1: ") || tempLine.contains("A2: ") || tempLine.contains("A3: ")) {
                        // The character after the leading one names the alarm, so a line starting
                        // "A2: " gives 2.
                        int i = Integer.valueOf(line.substring(1, 2)); // Save the integer (1-3) of the alarm number.
                        StringBuilder alarmString = new StringBuilder();
                        // The whole upper-cased line is searched, so any H anywhere in it marks
                        // High, and L is tested only when no H is present.
                        if(tempLine.contains("H"))
                            alarmString.append("High ");
                        else if(tempLine.contains("L"))
                            alarmString.append("Low ");
                        alarmString.append("Alarm: ");
                        // Drops the four-character "An: " prefix before the value is formatted.
                        line = line.substring(4);
                        alarmString.append(getTempString(line));
                        // Only alarm 1 shows the alarm panel and reads an extra line as its time
                        // stamp. Alarms 2 and 3 show their own rows inside that panel and consume
                        // no time line.
                        if (i == 1) {
                            alarmLayout.setVisibility(View.VISIBLE);
                            line = reader.readLine();
                            line = "\r\nat " + formatDateString(line);
                            alarmString.append(line);
                            alarm1TextView.setText(alarmString);
                            // For a temperature alarm, the alarm time is also appended under the
                            // sender line.
                            if (notificationHeader.getText().toString().equals(getResources().getString(R.string.tempAlarm)))
                                deviceNameText.append(line);
                        } else if (i == 2) {
                            alarm2TextView.setVisibility(View.VISIBLE);
                            alarm2TextView.setText(alarmString);
                        } else if (i == 3) {
                            alarm3TextView.setVisibility(View.VISIBLE);
                            alarm3TextView.setText(alarmString);
                        }
                    }
                    else if(tempLine.contains("SIG: "))
                    {
                        int sigBars = -1;
                        try {
                            // Reads the single character after "SIG: ", so "SIG: 3" gives 3. A
                            // non-digit or a line that is too short leaves sigBars at -1 and shows
                            // Unknown.
                            sigBars = Integer.valueOf(line.substring(5, 6));
                            signalStrengthText.setText("Signal Strength\r\n" + sigBars + " / 5");
                        }
                        catch(Exception e)
                        {
                            signalStrengthText.setText("Signal Strength\r\nUnknown");
                        }
                        // Five levels map onto four icons: 3 and 4 share the three-bar icon, 5
                        // gets the four-bar icon, and -1 or any other value gets the unknown icon.
                        if(sigBars == 0)
                            signalStrengthText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_signal_cellular_connected_no_internet_0_bar, 0, 0, 0);
                        else if(sigBars == 1)
                            signalStrengthText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_signal_cellular_1_bar, 0, 0, 0);
                        else if(sigBars == 2)
                            signalStrengthText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_signal_cellular_2_bar, 0, 0, 0);
                        else if(sigBars == 3 || sigBars == 4)
                                signalStrengthText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_signal_cellular_3_bar, 0, 0, 0);
                        else if(sigBars == 5)
                            signalStrengthText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_signal_cellular_4_bar, 0, 0, 0);
                        else
                            signalStrengthText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_signal_cellular_unknown, 0, 0, 0);
                    }
                    else if(tempLine.contains("BAT: "))
                    {
                        // Everything after "BAT: " is shown as the status text.
                        batteryText.setText("Battery Status\r\n" + line.substring(5));
                        // The keywords are tested in this order, so a line containing both OK and
                        // LOW gets the OK icon; only the LOW case turns the text red.
                        if(tempLine.contains("OK"))
                            batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_battery_80, 0, 0, 0);
                        else if(tempLine.contains("LOW"))
                        {
                            batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_low, 0, 0, 0);
                            batteryText.setTextColor(getResources().getColor(R.color.lascar_red));
                        }
                        else if(tempLine.contains("CHARGING"))
                            batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_battery_charging_full, 0, 0, 0);
                        else if(tempLine.contains("CHARGED"))
                            batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_battery_std, 0, 0, 0);
                        else {
                            // With no known keyword, Unknown replaces the text that was set above.
                            batteryText.setText("Battery Status\r\nUnknown");
                            batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_battery_unknown, 0, 0, 0);
                        }
                    }
                    else if(tempLine.contains("(UTC"))
                    {
                        // A line carrying a UTC time stamp gives the message time, which is
                        // appended under the sender.
                        deviceNameText.append("\r\nat " + formatDateString(line));
                    }
                    else if(tempLine.contains("CUR: "))
                    {
                        temperatureStatusLayout.setVisibility(View.VISIBLE);
                        // substring(5) drops the five-character prefix such as "CUR: " before
                        // getTempString formats the value; the AVG, MIN and MAX branches below cut
                        // their prefixes the same way.
                        currentTempText.setText("Current\r\n" + getTempString(line.substring(5)));
                    }
                    else if(tempLine.contains("AVG: "))
                    {
                        avgTempText.setVisibility(View.VISIBLE);
                        avgTempText.setText("Average\r\n" + getTempString(line.substring(5)));
                    }
                    else if(tempLine.contains("MIN: "))
                    {
                        minTempText.setVisibility(View.VISIBLE);
                        minTempText.setText("Minimum\r\n" + getTempString(line.substring(5)));
                    }
                    else if(tempLine.contains("MAX: "))
                    {
                        maxTempText.setVisibility(View.VISIBLE);
                        maxTempText.setText("Maximum\r\n" + getTempString(line.substring(5)));
                    }
                    else if(tempLine.contains("V: ")) // Version Number.
                    {
                        // Version, type and serial lines are collected into additionalInfoString
                        // as well as being handled here; the type line is stored but not
                        // displayed.
                        additionalInfoLayout.setVisibility(View.VISIBLE);
                        versionNumberText.setText("Version Number\r\n" + line.substring(3));
                        additionalInfoString = additionalInfoString.concat("Version Number: " + line.substring(3) + "\r\n");
                    }
                    else if(tempLine.contains("TYPE: "))
                    {
                        additionalInfoString = additionalInfoString.concat("Type: " + line.substring(6) + "\r\n");
                    }
                    else if(tempLine.contains("SN: ")) // Serial Number.
                    {
                        additionalInfoLayout.setVisibility(View.VISIBLE);
                        serialNumberText.setText("Serial Number\r\n" + line.substring(4));
                        // The serial text is added without a trailing line break, unlike the
                        // version and type entries.
                        additionalInfoString = additionalInfoString.concat("Serial Number: " + line.substring(4));
                    }

                    line = reader.readLine(); // Get the next line in the notification.
                } while (line != null); // Analyse all lines in the notification.

                // commit writes the preference synchronously and replaces any earlier string
                // stored under the same number.
                if(additionalInfoString.equals("") == false) // If additional information is given, store it with the device in a Shared Preference with the Device Number as the key.
                    mGlobals.prefs.edit().putString(peerNum, additionalInfoString).commit();
            }

            reader.close();
            reader = new BufferedReader(new FileReader(notificationFile)); // Reopen the file to read the message from the start.
            line = reader.readLine();                                      // Skip the name, number, type and timestamp lines.
            line = reader.readLine();
            line = reader.readLine();
            line = reader.readLine();
            StringBuilder messageText = new StringBuilder();
            // Copies every line after the four header lines, including the first device line that
            // the first pass skipped, ending each one with CRLF.
            do
            {
                line = reader.readLine();
                if(line != null) {
                    messageText.append(line);
                    messageText.append("\r\n");
                }
            }while(line != null);
            deviceMessageText.append(messageText.toString());

            reader.close();
        }
        catch (FileNotFoundException e)
        {
            // A missing file closes the screen after a toast, because there is nothing to show.
            e.printStackTrace();
            Toast.makeText(this, "File not found.", Toast.LENGTH_LONG).show();
            finish();
        }
        catch (IOException e)
        {
            // Any other read failure also closes the screen after a toast.
            e.printStackTrace();
            Toast.makeText(this, "Error opening file", Toast.LENGTH_LONG).show();
            finish();
        }
        catch (IndexOutOfBoundsException | NullPointerException e)
        {
            // A malformed line stops parsing at that point without closing the screen, so panels
            // filled before it stay visible and the raw text is not copied.
            e.printStackTrace();
        }
    }

    /**
     * Parses a "dd/MM/yyyy, HH:mm" prefix and rewrites it as 12-hour time with AM/PM, followed by
     * the day, the abbreviated month name and the year, in the default locale.
     * SimpleDateFormat.parse stops at the end of the pattern, so any text after it is ignored.
     * Input that does not parse returns "Date format error".
     */
    String formatDateString(String DateString)
    {
        try
        {
            SimpleDateFormat simpleDate =  new SimpleDateFormat("dd/MM/yyyy, HH:mm");
            Date saveDate = simpleDate.parse(DateString);

            SimpleDateFormat newDate = new SimpleDateFormat("h:mm a, d LLL yyyy");
            DateString = newDate.format(saveDate);
        }
        catch(ParseException e)
        {
            DateString = "Date format error";
        }

        return DateString;
    }

    /**
     * Takes a sign character first, a unit character last and the number between them, skipping
     * the character just before the unit. For "+25 C", the sign is dropped, "25" parses and the
     * result is "25.0°C"; "-4.5 C" gives "-4.5°C". A number that fails to parse returns the input
     * unchanged, and input shorter than two characters throws to the caller.
     */
    String getTempString(String tempData)
    {
        StringBuilder temp = new StringBuilder();
        String sign;
        String type;
        String tempDouble;
        Double number;

        sign = tempData.substring(0,1);
        if(sign.equals("+")){
            sign = ""; // Don't put extra '+' signs on positive numbers.
        }

        type = tempData.substring(tempData.length() - 1);
        tempDouble = tempData.substring(1, tempData.length() - 2); // Remove the sign and type, and we have a number as a string.
        try
        {
            number = Double.valueOf(tempDouble);
            temp.append(sign);
            temp.append(number);
            temp.append("°");
            temp.append(type);
        }
        catch(NumberFormatException e)
        {
            temp.append(tempData);
        }

        return temp.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // Deletion happens only in the yes button's listener; the flag it sets tells Globals
            // that the saved notification list has changed.
            case R.id.action_delete: // User wants to delete this notification.
                final AlertDialog dialog = mGlobals.newYesNoDialog(this, getResources().getString(R.string.deleteNotificationPrompt));
                Button yesButton = (Button)dialog.findViewById(R.id.YESbutton);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        file.delete(); // Delete the notification file.
                        mGlobals.notificationNeedsUpdated = true; // Alert globals that a change was made, notifications need updating.
                        dialog.dismiss(); // Remove the 'confirm delete' dialog.
                        finish(); // Remove this notification activity.
                    }
                });

                // Breaking out of the switch leads to the superclass call below, whose result is
                // returned for the delete and help items.
                break;

            case R.id.action_help: // Contextual help needed on this screen.
                // The help menu opens only when Globals allows another touch to be handled.
                if(mGlobals.clickTimerOK() == true) // check no other menus are being created and can handle the touch event.
                {
                    mGlobals.newHelpMenu(this, getResources().getString(R.string.notificationHelpText));
                }
                break;

        }

        return super.onOptionsItemSelected(menuItem);
    }



    /**
     * finish must come before overridePendingTransition, so that the fade animation applies to
     * this screen as it closes.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

}
