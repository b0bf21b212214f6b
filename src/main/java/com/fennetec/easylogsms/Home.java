/*
 * Shows the stored loggers and the saved message files in two tabs; a radio group flips a
 * ViewFlipper between the two lists. Each onResume reloads the loggers from Globals and rebuilds
 * the message rows from the file names in customNotificationFilePath, so changes made in Settings
 * or Notifications appear on return. saveDevices writes the devices list loaded there back as a
 * JSON array under "deviceList". The logger adapter's add and remove must change that same list
 * for a change to be stored. Menu items open the add-logger dialog and a two-step filter dialog.
 */
package com.fennetec.easylogsms;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fennetec.easylogsms.adapters.loggerListAdapter;
import com.fennetec.easylogsms.adapters.notificationListAdapter;

import org.json.JSONArray;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Launcher screen: a Loggers tab (add, open the setup of, or delete a stored logger) and a
 * Messages tab (the saved message files, newest first, which can be filtered).
 */
public class Home extends AppCompatActivity {

    /**
     * Application object shared by the screens; its prefs, message folder path and
     * notificationNeedsUpdated flag are read and written here.
     */
    Globals mGlobals;

    ListView loggerList;
    ListView messageList;
    List<SMSdevice> devices;
    loggerListAdapter loggerAdapter;
    notificationListAdapter messageAdapter;

    /**
     * Turns a file timestamp into the row's date, in the shape "17 Dec 2026, 10:30 AM", using the
     * default time zone and locale.
     */
    final DateFormat messageDateFormat = new SimpleDateFormat("d LLL yyyy, h:mm a");

    /**
     * One row of the Messages tab, read from a message file name (name_timestamp_type.txt).
     */
    public static class notificationTypes {
        /**
         * Everything before the second-to-last underscore of the file name, so it may itself
         * contain underscores.
         */
        public String name;
        /**
         * The text after the last underscore, such as "Temp Alarm" or "Summary".
         */
        public String type;
        public String dates;        // Readable date of the message.
        public String raw_dates;    // Timestamp as written in the file name.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        mGlobals = (Globals) getApplication();
        // Must run before prefs or the message folder are used, here and in onResume.
        mGlobals.startup();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ViewFlipper homeFlipper = (ViewFlipper) findViewById(R.id.homeFlipper);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.homeTabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The messages tab shows child 1 (the message list); any other checked id shows
                // child 0 (the logger list).
                homeFlipper.setDisplayedChild(checkedId == R.id.messagesTab ? 1 : 0);
            }
        });

        loggerList = (ListView) findViewById(R.id.loggerList);
        messageList = (ListView) findViewById(R.id.messageList);

        // Open the setup of the tapped logger.
        loggerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Home.this, Settings.class);
                // The logger is passed as its JSON text, and Settings rebuilds an SMSdevice from
                // it.
                intent.putExtra("device", loggerAdapter.getDevice(position).toJSON().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        // Delete the logger after a yes/no question.
        loggerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The yes/no dialog comes from Globals. Only its Yes button gets a listener here,
                // so any other choice leaves the logger in place.
                final AlertDialog dialog = mGlobals.newYesNoDialog(Home.this, getResources().getString(R.string.deleteLoggerPrompt));
                Button yesButton = (Button) dialog.findViewById(R.id.YESbutton);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the row that was long-pressed when the dialog opened. The
                        // removal is written to prefs at once, so the next onResume does not bring
                        // the logger back.
                        loggerAdapter.remove(loggerAdapter.getDevice(position));
                        saveDevices();
                        dialog.dismiss();
                    }
                });
                // Returning true consumes the long press, so the row's normal click does not also
                // open Settings.
                return true;
            }
        });

        // Read the tapped message.
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Home.this, Notifications.class);
                // The adapter gives the file name without ".txt", so the extension is added back
                // to build the full path that Notifications opens.
                intent.putExtra("filename", mGlobals.customNotificationFilePath + "/" + messageAdapter.getFileName(position) + ".txt");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels notification id 0 only after something has raised the flag, then resets the flag
        // so the cancel happens once.
        if (mGlobals.notificationNeedsUpdated) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
            mGlobals.notificationNeedsUpdated = false;
        }

        // Reloaded on every resume, which replaces both adapters and drops any filter, so edits
        // made in other screens show.
        devices = mGlobals.getStoredDevices(this);
        loggerAdapter = new loggerListAdapter(this, devices);
        loggerList.setAdapter(loggerAdapter);
        build_message_list();
    }

    void saveDevices() {
        JSONArray deviceArray = new JSONArray();
        for (SMSdevice device : devices) {
            deviceArray.put(device.toJSON());
        }
        // An empty list is stored as "[]"; apply writes the preference in the background.
        mGlobals.prefs.edit().putString("deviceList", deviceArray.toString()).apply();
    }

    void build_message_list() {
        ArrayList<notificationTypes> messages = new ArrayList<>();
        // Each file in the message folder becomes one row, whatever its order on disk.
        for (File file : new File(mGlobals.customNotificationFilePath).listFiles()) {
            // The logger name may hold "_" itself, so the timestamp and type are taken from the right.
            String filename = file.getName().substring(0, file.getName().length() - ".txt".length());
            // For "Freezer_2_1000_Summary", typeStart is the last "_" (before "Summary") and
            // dateStart is the one before "1000". That gives name "Freezer_2", raw_dates "1000"
            // and type "Summary".
            int typeStart = filename.lastIndexOf("_");
            int dateStart = filename.lastIndexOf("_", typeStart - 1);

            notificationTypes message = new notificationTypes();
            message.name = filename.substring(0, dateStart);
            message.raw_dates = filename.substring(dateStart + 1, typeStart);
            message.type = filename.substring(typeStart + 1);
            // raw_dates is read as milliseconds since the epoch; if it is not a number,
            // Long.valueOf throws.
            message.dates = messageDateFormat.format(new Date(Long.valueOf(message.raw_dates)));
            messages.add(message);
        }
        Collections.sort(messages, new Comparator<notificationTypes>() {
            @Override
            public int compare(notificationTypes a, notificationTypes b) {
                // b is compared to a, so larger timestamps come first: 2000 sorts ahead of 1000.
                return Long.valueOf(b.raw_dates).compareTo(Long.valueOf(a.raw_dates));
            }
        });

        // A fresh adapter holds the full, unfiltered list, and the "show all" option relies on
        // this.
        messageAdapter = new notificationListAdapter(this, messages);
        messageList.setAdapter(messageAdapter);
    }

    void show_add_logger_input() {
        View options_view = getLayoutInflater().inflate(R.layout.home_add_logger, null);
        final EditText nameEditText = (EditText) options_view.findViewById(R.id.loggerNameET);
        final EditText numberEditText = (EditText) options_view.findViewById(R.id.loggerNumberET);
        Button cancel_button = (Button) options_view.findViewById(R.id.cancelButton);
        Button save_button = (Button) options_view.findViewById(R.id.saveButton);

        final AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
        // Zero spacing lets the inflated layout fill the dialog without extra padding.
        alert_dialog.setView(options_view, 0, 0, 0, 0);
        alert_dialog.show();

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SMSdevice device = new SMSdevice();
                device.Name = nameEditText.getText().toString().trim();
                // Kept as IncomingSms compares it: only digits and dots, matched on the last 7.
                device.Number = numberEditText.getText().toString().replaceAll("[^0-9\\.]", "");
                // The checks run in order: name, then number length, then duplicate. Each refusal
                // shows a toast and leaves the dialog open for correction.
                if (device.Name.equals("")) {
                    Toast.makeText(Home.this, getResources().getString(R.string.noLoggerName), Toast.LENGTH_SHORT).show();
                } else if (device.Number.length() < 7) {
                    Toast.makeText(Home.this, getResources().getString(R.string.invalidPhoneNumber), Toast.LENGTH_SHORT).show();
                } else if (devices.contains(device)) {
                    // contains uses SMSdevice equality, which matches on the number, so a new name
                    // with a stored number is refused.
                    Toast.makeText(Home.this, getResources().getString(R.string.loggerAlreadyStored), Toast.LENGTH_SHORT).show();
                } else {
                    // The logger is added and written to prefs, and only then is the dialog
                    // closed.
                    loggerAdapter.addLogger(device);
                    saveDevices();
                    alert_dialog.dismiss();
                }
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_dialog.dismiss();
            }
        });
    }

    void show_filter_input() {
        // This order fixes the positions handled below: 0 filters by name, 1 by type, 2 shows all.
        String[] options = {getResources().getString(R.string.filterByName), getResources().getString(R.string.filterByType), getResources().getString(R.string.showAllMessages)};
        final AlertDialog alert_dialog = mGlobals.newOptionListview(this, options);
        ListView list = (ListView) alert_dialog.findViewById(R.id.option_listview);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first dialog closes before the second opens, so only one is on screen.
                alert_dialog.dismiss();
                if (position == 0) {
                    show_filter_choices(messageAdapter.getUniqueDeviceNames(), true);
                } else if (position == 1) {
                    show_filter_choices(messageAdapter.getUniqueMessageTypes(), false);
                } else {
                    // Rebuilding from the folder restores every message.
                    build_message_list();
                }
            }
        });
    }

    /**
     * The choices are shown in list order, so a tapped position indexes straight into them; byName
     * picks the name filter or the type filter.
     */
    void show_filter_choices(final ArrayList<String> choices, final boolean byName) {
        final AlertDialog alert_dialog = mGlobals.newOptionListview(this, choices.toArray(new String[0]));
        ListView list = (ListView) alert_dialog.findViewById(R.id.option_listview);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (byName) {
                    messageAdapter.filterByName(choices.get(position));
                } else {
                    messageAdapter.filterByType(choices.get(position));
                }
                alert_dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_logger:
                // Each dialog opens only when clickTimerOK returns true; a tap it rejects is
                // ignored.
                if (mGlobals.clickTimerOK()) {
                    show_add_logger_input();
                }
                break;
            case R.id.action_filter:
                if (mGlobals.clickTimerOK()) {
                    show_filter_input();
                }
                break;
            default:
                break;
        }
        // The superclass result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }
}
