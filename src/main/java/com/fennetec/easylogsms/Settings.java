/*
 * Runs the settings screen for one SMS logger: it loads the saved probe, temperature scale, alarm,
 * delay, summary-schedule and contact values from SharedPreferences into fields, shows each as a
 * titled row in a ListView, and opens a dialog when a row is tapped. Each dialog writes its result
 * back into the shared fields and refreshes that row's text through the adapter, matched by row
 * title. start_logger checks the fields, saves them back to preferences, packs them into a
 * fixed-width command string and passes it to the Send_SMS activity. onCreate must load every
 * field before build_list formats them into rows.
 */
package com.fennetec.easylogsms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.timepicker.TimePickerBuilder;
import com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment;
import com.fennetec.easylogsms.adapters.loggerSetupAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding every setting as an instance field, shared between the row dialogs, the
 * contact-picker result and the command builder.
 */
public class Settings extends AppCompatActivity {

    /**
     * These two values are also used as indexes into the temp_scale_options and temp_scale_symbols
     * arrays, and tempScale is set straight from a dialog list position, so the array order must
     * match them.
     */
    static final int CELSIUS = 0;
    static final int FAHRENHEIT = 1;

    /**
     * Request code passed to startActivityForResult for the contact picker and checked again in
     * onActivityResult.
     */
    static final int PICK_CONTACT_REQUEST = 1;

    /**
     * Sent to the logger as an eight-digit field, so 60 becomes 00000060 in the command.
     */
    static int SAMPLE_RATE = 60; // non-configurable 1 minute sample rate
    static int WATCHDOG_TIMEOUT_PERIOD;

    /**
     * Probe codes start at 1: build_list reads probe_type_options at probeSelected - 1, and the
     * probe dialog stores list position + 1.
     */
    static int TYPE_2 = 1;
    static int TYPE_A = 2;
    static int TYPE_CUSTOM = 3;

    /**
     * Bounds of the whole-degree choices in the alarm spinners; -40 is the same in both scales and
     * 125 °C converts to 257 °F, so switching scale keeps the range aligned.
     */
    final int min_temp_value_c = -40;
    final int max_temp_value_c = 125;
    final int min_temp_value_f = -40;
    final int max_temp_value_f = 257;

    String defaultCountryCode;
    Calendar dateTime;
    int contactSelected;
    public Button start_command_button;
    int tempScale = CELSIUS;
    int probeSelected = TYPE_2;
    boolean highAlarmStatus = false;
    /**
     * Thresholds are Doubles so convertTempValues can hold the fractional result before rounding;
     * savePreferences stores them back as ints.
     */
    Double highAlarmValue = 20.0;

    boolean lowAlarmStatus = false;
    Double lowAlarmValue = 0.0;
    /**
     * Delay counts run from 1 to 250 in the delay dialog; any value above 1 sets a bit in
     * getFlagBytes.
     */
    int alarmDelayInValue = 1;
    int alarmDelayOutValue = 1;

    /**
     * Read by getFlagBytes, which turns it into bit 32 of the flag field.
     */
    boolean usingExternalSensor = false;

    /**
     * temp_options holds the choices for the current scale and is shared by both alarm spinners
     * through temp_adapter; a value's index is value minus the scale minimum, e.g. 20 °C sits at
     * index 60.
     */
    ArrayList<Integer> temp_options = new ArrayList<>();
    ArrayList<Integer> humidity_options = new ArrayList<>();
    ArrayAdapter<Integer> temp_adapter;
    ArrayAdapter<Integer> humidity_adapter;

    static ListView settings_list;
    loggerSetupAdapter adapter;

    /**
     * Three slots, index 0 being the first contact; an empty string marks an unset slot and is
     * tested by build_list, start_logger and the contact dialog.
     */
    ArrayList<String> contactNumbers;

    /**
     * One bit mask per contact slot: 1 for the alarm checkbox, 2 for summary, 4 for battery, so
     * values run 0 to 7 and fit one digit in the command.
     */
    ArrayList<Integer> contactOptions;
    /**
     * Turned into bits 64 and 128 by getFlagBytes.
     */
    boolean LEDSdisabled = false;
    boolean sounderDisabled = false;

    /**
     * Summary interval in seconds, as buildTimeMessageString adds it with Calendar.SECOND; 604800
     * seconds is seven days.
     */
    int smsIntervalTime = 604800;

    /**
     * shortDateFormat is for display, dateFormat for the two-message preview, and savedDateFormat
     * writes the 24-hour "HH:mm" text that build_list and the interval dialog split on ":" to get
     * hour and minute.
     */
    final DateFormat shortDateFormat = new SimpleDateFormat("h:mm a");
    final DateFormat dateFormat = new SimpleDateFormat("dd LLL h:mm a");
    final DateFormat savedDateFormat = new SimpleDateFormat("HH:mm");

    /**
     * All keys below are prefixed with the package name and live in the private preferences file
     * opened in onCreate.
     */
    public SharedPreferences prefs;
    SMSdevice thisDevice;
    Globals mGlobals;
    public String PACKAGE_NAME = "com.fennetec.easylogsms";
    public String KEY_PROBE_SELECTED = PACKAGE_NAME + ".KEY_PROBE_SELECTED";
    public String KEY_TEMP_SCALE = PACKAGE_NAME + ".KEY_TEMP_SCALE";
    public String KEY_SUMMARY_TIME = PACKAGE_NAME + ".KEY_SUMMARY_TIME";
    public String KEY_HIGH_TEMP_ALARM_STATUS = PACKAGE_NAME + ".KEY_HIGH_TEMP_ALARM_STATUS";
    public String KEY_HIGH_TEMP_ALARM = PACKAGE_NAME + ".KEY_HIGH_TEMP_ALARM";
    public String KEY_LOW_TEMP_ALARM_STATUS = PACKAGE_NAME + ".KEY_LOW_TEMP_ALARM_STATUS";
    public String KEY_LOW_TEMP_ALARM = PACKAGE_NAME + ".KEY_LOW_TEMP_ALARM";
    public String KEY_ALARM_DELAY_IN = PACKAGE_NAME + ".KEY_ALARM_DELAY_IN";
    public String KEY_ALARM_DELAY_OUT = PACKAGE_NAME + ".KEY_ALARM_DELAY_OUT";
    public String KEY_SMS_INTERVAL = PACKAGE_NAME + ".KEY_SMS_INTERVAL";
    public String KEY_COUNTRY1 = PACKAGE_NAME + ".KEY_COUNTRY1";
    public String KEY_CONTACT1 = PACKAGE_NAME + ".KEY_CONTACT1";
    public String KEY_CONTACT1_OPTIONS = PACKAGE_NAME + ".KEY_CONTACT1_OPTIONS";
    public String KEY_COUNTRY2 = PACKAGE_NAME + ".KEY_COUNTRY2";
    public String KEY_CONTACT2 = PACKAGE_NAME + ".KEY_CONTACT2";
    public String KEY_CONTACT2_OPTIONS = PACKAGE_NAME + ".KEY_CONTACT2_OPTIONS";
    public String KEY_COUNTRY3 = PACKAGE_NAME + ".KEY_COUNTRY3";
    public String KEY_CONTACT3 = PACKAGE_NAME + ".KEY_CONTACT3";
    public String KEY_CONTACT3_OPTIONS = PACKAGE_NAME + ".KEY_CONTACT3_OPTIONS";
    public String NEEDS_REFRESHED = PACKAGE_NAME + ".NEEDS_REFRESHED";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.setup_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        try {
            String message = intent.getExtras().getString("device");
            JSONObject jsonObj = new JSONObject(message);
            // thisDevice supplies Name, Number and Type to the command built in start_logger.
            thisDevice = new SMSdevice(jsonObj); // convert JSON to device object
        } catch (JSONException e) {
            // A malformed device JSON ends the screen with a message rather than letting the user
            // set up an unknown device.
            Toast.makeText(this, "There was a problem with this device. You may need to delete it and start over", Toast.LENGTH_LONG).show();
            finish();
        }
        // The Application object provides the tap debounce clickTimerOK, the option-list and help
        // dialogs, and the time string added to the command.
        mGlobals = (Globals) getApplication();

        settings_list = (ListView) findViewById(R.id.setting_list);
        settings_list.setOnItemClickListener(mDeviceClickListener);

        start_command_button = (Button) findViewById(R.id.saveButton);

        // Opened under the package name, the same store savePreferences writes to, so values saved
        // at the last start reappear here.
        prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);

        tempScale = prefs.getInt(KEY_TEMP_SCALE, CELSIUS);
        probeSelected = prefs.getInt(KEY_PROBE_SELECTED, TYPE_2);
        highAlarmStatus = prefs.getBoolean(KEY_HIGH_TEMP_ALARM_STATUS, false);
        // Alarm thresholds are stored as ints and widened to double here; with no saved value the
        // high alarm is 20 and the low alarm 0, both off.
        highAlarmValue = (double) prefs.getInt(KEY_HIGH_TEMP_ALARM, 20);
        lowAlarmStatus = prefs.getBoolean(KEY_LOW_TEMP_ALARM_STATUS, false);
        lowAlarmValue = (double) prefs.getInt(KEY_LOW_TEMP_ALARM, 0);
        alarmDelayInValue = prefs.getInt(KEY_ALARM_DELAY_IN, 1);
        alarmDelayOutValue = prefs.getInt(KEY_ALARM_DELAY_OUT, 1);
        smsIntervalTime = prefs.getInt(KEY_SMS_INTERVAL, 604800);

        // Missing keys read as "", which every other method treats as an empty contact slot.
        contactNumbers = new ArrayList<String>() {{
            add(prefs.getString(KEY_CONTACT1, ""));
            add(prefs.getString(KEY_CONTACT2, ""));
            add(prefs.getString(KEY_CONTACT3, ""));
        }};

        contactOptions = new ArrayList<Integer>() {{
            add(prefs.getInt(KEY_CONTACT1_OPTIONS, 0));
            add(prefs.getInt(KEY_CONTACT2_OPTIONS, 0));
            add(prefs.getInt(KEY_CONTACT3_OPTIONS, 0));
        }};

        build_list();
    }

    /**
     * Builds a fresh adapter and adds the rows in a fixed order; each row title string is the key
     * the click listener compares and set_setting looks up later, so titles must stay unique.
     */
    void build_list() {
        adapter = new loggerSetupAdapter(getApplicationContext(), new ArrayList<>(), new ArrayList<>());

        adapter.add_setting(getResources().getString(R.string.probeSelection), getResources().getStringArray(R.array.probe_type_options)[probeSelected - 1]);
        adapter.add_setting(getResources().getString(R.string.tempScale), getResources().getStringArray(R.array.temp_scale_options)[tempScale]);
        // Called before the alarm row so temp_adapter and temp_options match the loaded scale
        // before any alarm dialog uses them.
        populate_alarm_option_lists();

        adapter.add_setting(getResources().getString(R.string.tempAlarm), build_temp_alarm_string());

        adapter.add_setting(getResources().getString(R.string.alarmDelay), getResources().getString(R.string.alarmIn) + ": " + alarmDelayInValue + ", " + getResources().getString(R.string.alarmOut) + ": " + alarmDelayOutValue);

        // Maps the stored seconds back to a label index; a stored value missing from
        // smsIntervalOptionValues shows the first label, because find_current_position returns 0.
        String SMSInterval = getResources().getStringArray(R.array.smsInterval)[find_current_position(getResources().getIntArray(R.array.smsIntervalOptionValues), smsIntervalTime)];
        Calendar thisCal = Calendar.getInstance();
        // With a saved "HH:mm" the time is today's date at that hour and minute; with none it is
        // the current time, and start_logger later pushes it to tomorrow if it is under 15 minutes
        // away.
        String lastSavedTime = prefs.getString(KEY_SUMMARY_TIME, "");
        if (!lastSavedTime.equals("")) {
            String[] bits = lastSavedTime.split(":");
            thisCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(bits[0]));
            thisCal.set(Calendar.MINUTE, Integer.valueOf(bits[1]));
        }
        String setTimeText = shortDateFormat.format(thisCal.getTime());
        // dateTime is the start time start_logger and savePreferences use when the interval dialog
        // is never saved.
        dateTime = thisCal;
        adapter.add_setting(getResources().getString(R.string.alarmIntervalTitle), setTimeText + " Interval: " + SMSInterval);

        // An empty first contact shows optionNotSet, while empty second and third contacts show
        // optionalSetting, since start_logger needs at least one contact.
        if (contactNumbers.get(0).equals("")) {
            adapter.add_setting(getResources().getString(R.string.firstContact), getResources().getString(R.string.optionNotSet));
        } else {
            adapter.add_setting(getResources().getString(R.string.firstContact), contactNumbers.get(0));
        }

        if (contactNumbers.get(1).equals("")) {
            adapter.add_setting(getResources().getString(R.string.secondContact), getResources().getString(R.string.optionalSetting));
        } else {
            adapter.add_setting(getResources().getString(R.string.secondContact), contactNumbers.get(1));
        }

        if (contactNumbers.get(2).equals("")) {
            adapter.add_setting(getResources().getString(R.string.thirdContact), getResources().getString(R.string.optionalSetting));
        } else {
            adapter.add_setting(getResources().getString(R.string.thirdContact), contactNumbers.get(2));
        }

        settings_list.setAdapter(adapter);
    }

    /**
     * Refills temp_options for the current scale: -40 to 125 gives 166 entries in Celsius, -40 to
     * 257 gives 298 in Fahrenheit. A new temp_adapter is made each time, so a spinner shown
     * afterwards gets the new range.
     */
    void populate_alarm_option_lists() {
        temp_options.clear();
        if (tempScale == FAHRENHEIT) {
            for (int i = min_temp_value_f; i <= max_temp_value_f; i++) {
                temp_options.add(i);
            }
        } else {
            for (int i = min_temp_value_c; i <= max_temp_value_c; i++) {
                temp_options.add(i);
            }
        }
        temp_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, temp_options);
        temp_adapter.setDropDownViewResource(R.layout._custom_spinner);

        // Humidity choices span 0 to 100 inclusive.
        for (int i = 0; i <= 100; i++) {
            humidity_options.add(i);
        }
        humidity_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, humidity_options);
        humidity_adapter.setDropDownViewResource(R.layout._custom_spinner);
    }

    /**
     * Rounds to a whole number with HALF_UP, which moves ties away from zero: 2.5 gives 3.0 and
     * -2.5 gives -3.0.
     */
    public static double round(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(0, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

        // Picks the dialog by comparing the tapped row's title with each title resource;
        // clickTimerOK filters taps that come too soon after another, and an unmatched title does
        // nothing.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            if (mGlobals.clickTimerOK()) {
                String setting_name = adapter.get_setting_at_location(position);
                if (setting_name.equals(getResources().getString(R.string.tempScale))) {
                    show_temp_scale_input();
                } else if (setting_name.equals(getResources().getString(R.string.probeSelection))) {
                    show_probe_selection_input();
                } else if (setting_name.equals(getResources().getString(R.string.tempAlarm))) {
                    show_temp_alarm_input();
                } else if (setting_name.equals(getResources().getString(R.string.alarmDelay))) {
                    show_alarm_delay_input();
                } else if (setting_name.equals(getResources().getString(R.string.alarmIntervalTitle))) {
                    show_sms_interval_input();
                } else if (setting_name.equals(getResources().getString(R.string.firstContact))) {
                    show_contact_option_input(0);
                } else if (setting_name.equals(getResources().getString(R.string.secondContact))) {
                    show_contact_option_input(1);
                } else if (setting_name.equals(getResources().getString(R.string.thirdContact))) {
                    show_contact_option_input(2);
                }
            }
        }
    };

    /**
     * Shows the scale options; the tapped position becomes tempScale directly, so it must match
     * CELSIUS or FAHRENHEIT.
     */
    void show_temp_scale_input() {
        final AlertDialog alert_dialog = mGlobals.newOptionListview(this, getResources().getStringArray(R.array.temp_scale_options));
        ListView list = (ListView) alert_dialog.findViewById(R.id.option_listview);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int oldTempScale = tempScale;
                tempScale = position;

                // Conversion runs only on a real change, so picking the same scale twice doesn't
                // convert values already in that scale.
                if (oldTempScale != tempScale) {
                    convertTempValues();
                }

                adapter.set_setting(getResources().getString(R.string.tempScale), getResources().getStringArray(R.array.temp_scale_options)[tempScale]);
                // The options are rebuilt after conversion so the converted thresholds fall inside
                // the new range; e.g. 20 °C becomes 68 °F, a valid Fahrenheit choice.
                populate_alarm_option_lists();
                adapter.set_setting(getResources().getString(R.string.tempAlarm), build_temp_alarm_string());
                alert_dialog.dismiss();
            }
        });
    }

    void show_probe_selection_input() {
        final AlertDialog alert_dialog = mGlobals.newOptionListview(this, getResources().getStringArray(R.array.probe_type_options));
        ListView list = (ListView) alert_dialog.findViewById(R.id.option_listview);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores position + 1 to keep the 1-based probe code used by build_list and the
                // command.
                probeSelected = position + 1;
                adapter.set_setting(getResources().getString(R.string.probeSelection), getResources().getStringArray(R.array.probe_type_options)[position]);
                alert_dialog.dismiss();
            }
        });
    }

    /**
     * Expects tempScale to hold the new scale already, converting from the other one. To
     * Fahrenheit: 20 gives 20 * 1.8 + 32 = 68. To Celsius: 100 gives 68 * 0.555 = 37.74, rounded
     * to 38. Rounding keeps the values whole so the spinners can find them and savePreferences can
     * store ints.
     */
    void convertTempValues() {
        if (tempScale == FAHRENHEIT) {
            highAlarmValue = highAlarmValue * 1.8 + 32;
            lowAlarmValue = lowAlarmValue * 1.8 + 32;
        } else {
            highAlarmValue = (highAlarmValue - 32) * .555;
            lowAlarmValue = (lowAlarmValue - 32) * .555;
        }
        highAlarmValue = round(highAlarmValue);
        lowAlarmValue = round(lowAlarmValue);
    }

    /**
     * Both spinners share temp_adapter and are preset by looking up the current whole-degree value
     * in temp_options; a spinner is enabled only while its checkbox is ticked.
     */
    void show_temp_alarm_input() {
        View options_view = getLayoutInflater().inflate(R.layout.setup_alarm_setting, null);

        final Spinner hSpinner = (Spinner) options_view.findViewById(R.id.high_spinner);
        final CheckBox hCheck = (CheckBox) options_view.findViewById(R.id.high_checkbox);
        final Spinner lSpinner = (Spinner) options_view.findViewById(R.id.low_spinner);
        final CheckBox lCheck = (CheckBox) options_view.findViewById(R.id.low_checkbox);
        Button cancel_button = (Button) options_view.findViewById(R.id.cancelButton);
        Button save_button = (Button) options_view.findViewById(R.id.saveButton);

        hCheck.setChecked(highAlarmStatus);
        lCheck.setChecked(lowAlarmStatus);
        hSpinner.setEnabled(hCheck.isChecked());
        lSpinner.setEnabled(lCheck.isChecked());

        hSpinner.setAdapter(temp_adapter);
        lSpinner.setAdapter(temp_adapter);
        hSpinner.setSelection(temp_options.indexOf(highAlarmValue.intValue()));
        lSpinner.setSelection(temp_options.indexOf(lowAlarmValue.intValue()));

        hCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hSpinner.setEnabled(hCheck.isChecked());
            }
        });
        lCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lSpinner.setEnabled(lCheck.isChecked());
            }
        });

        // The dialog shows a custom view with zero padding; its buttons get their listeners after
        // show, which works because the listeners only run on a tap.
        final AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
        alert_dialog.setView(options_view, 0, 0, 0, 0);
        alert_dialog.show();

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked alarms' values are written to the fields and the row before
                // validation, so a rejected save still leaves these new values in place while the
                // dialog stays open. An unticked alarm keeps its old value and only its status
                // changes.
                StringBuilder error_message = new StringBuilder();
                error_message.append("");
                if (hCheck.isChecked()) {
                    highAlarmStatus = true;
                    highAlarmValue = Double.valueOf(temp_options.get(hSpinner.getSelectedItemPosition()));
                } else {
                    highAlarmStatus = false;
                }
                if (lCheck.isChecked()) {
                    lowAlarmStatus = true;
                    lowAlarmValue = Double.valueOf(temp_options.get(lSpinner.getSelectedItemPosition()));
                } else {
                    lowAlarmStatus = false;
                }

                adapter.set_setting(getResources().getString(R.string.tempAlarm), build_temp_alarm_string());

                // Equal thresholds also count as swapped: high 20 and low 20 both on gives the
                // error.
                if (highAlarmStatus && lowAlarmStatus && lowAlarmValue >= highAlarmValue) {
                    error_message.append("\n");
                    error_message.append(getResources().getString(R.string.swappedAlarmsError));
                    error_message.append("\n");
                }

                // Any error keeps the dialog open so the user can correct it; with none the dialog
                // closes.
                if (!error_message.toString().equals("")) {
                    Toast.makeText(Settings.this, error_message, Toast.LENGTH_LONG).show();
                } else {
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

    /**
     * Both spinners share one adapter of 1 to 250, so getPosition finds a value at index value -
     * 1, e.g. 5 at index 4.
     */
    void show_alarm_delay_input() {
        View options_view = getLayoutInflater().inflate(R.layout.setup_alarm_delay, null);

        final Spinner alarmInSpinner = (Spinner) options_view.findViewById(R.id.alarmInSpinner);
        final Spinner alarmOutSpinner = (Spinner) options_view.findViewById(R.id.alarmOutSpinner);
        Button cancel_button = (Button) options_view.findViewById(R.id.cancelButton);
        Button save_button = (Button) options_view.findViewById(R.id.saveButton);
        ImageButton help_button = (ImageButton) options_view.findViewById(R.id.helpButton);

        final ArrayAdapter<Integer> alarmDelayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        alarmDelayAdapter.setDropDownViewResource(R.layout._custom_spinner);
        for (int i = 1; i <= 250; i++) {
            alarmDelayAdapter.add(i);
        }

        help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help opens through the same tap debounce as the list rows.
                if (mGlobals.clickTimerOK()) {
                    mGlobals.newHelpMenu(Settings.this, getResources().getString(R.string.alarmDelayHelpText));
                }
            }
        });

        alarmInSpinner.setAdapter(alarmDelayAdapter);
        alarmOutSpinner.setAdapter(alarmDelayAdapter);

        alarmInSpinner.setSelection(alarmDelayAdapter.getPosition(alarmDelayInValue));
        alarmOutSpinner.setSelection(alarmDelayAdapter.getPosition(alarmDelayOutValue));

        final AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
        alert_dialog.setView(options_view, 0, 0, 0, 0);
        alert_dialog.show();

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save reads the values back out of the adapter and rewrites the delay row; cancel
                // leaves the fields untouched.
                alarmDelayInValue = alarmDelayAdapter.getItem(alarmInSpinner.getSelectedItemPosition());
                alarmDelayOutValue = alarmDelayAdapter.getItem(alarmOutSpinner.getSelectedItemPosition());
                adapter.set_setting(getResources().getString(R.string.alarmDelay), getResources().getString(R.string.alarmIn) + ": " + alarmDelayInValue + ", " + getResources().getString(R.string.alarmOut) + ": " + alarmDelayOutValue);
                alert_dialog.dismiss();
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_dialog.dismiss();
            }
        });
    }

    /**
     * Keeps the chosen start time in the local current_time until Save; it starts from the saved
     * "HH:mm" today, or 15 minutes from now when nothing is saved.
     */
    void show_sms_interval_input() {
        View options_view = getLayoutInflater().inflate(R.layout.setup_sms_interval_select, null);

        Button set_time_button = (Button) options_view.findViewById(R.id.timeSetButton);
        final TextView timeSetText = (TextView) options_view.findViewById(R.id.timeSetText);
        final Spinner summaryIntervalSelect = (Spinner) options_view.findViewById(R.id.summaryIntervalSelect);
        final TextView summaryMessageText = (TextView) options_view.findViewById(R.id.summaryMessageText);

        Button cancel_button = (Button) options_view.findViewById(R.id.cancelButton);
        Button save_button = (Button) options_view.findViewById(R.id.saveButton);

        final Calendar current_time = Calendar.getInstance();
        String lastSavedTime = prefs.getString(KEY_SUMMARY_TIME, "");
        if (!lastSavedTime.equals("")) {
            String[] bits = lastSavedTime.split(":");
            current_time.set(Calendar.HOUR_OF_DAY, Integer.valueOf(bits[0]));
            current_time.set(Calendar.MINUTE, Integer.valueOf(bits[1]));
        } else {
            current_time.add(Calendar.MINUTE, 15);
        }
        String setTimeText = shortDateFormat.format(current_time.getTime());
        timeSetText.setText(setTimeText);

        set_time_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGlobals.clickTimerOK()) {
                    // thisCal is the same object as current_time, so a picked time changes what
                    // the interval listener and the Save button read.
                    final Calendar thisCal = current_time;

                    TimePickerBuilder tpb = new TimePickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setStyleResId(R.style.customPickerStyle)
                            .addTimePickerDialogHandler(new TimePickerDialogFragment.TimePickerDialogHandler() {
                                @Override
                                public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
                                    thisCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    thisCal.set(Calendar.MINUTE, minute);
                                    // Seconds are zeroed and the time is checked against now plus
                                    // 15 minutes. With now at 10:00, picking 10:10 is before
                                    // 10:15, so the time moves to 10:10 tomorrow.
                                    thisCal.set(Calendar.SECOND, 0);
                                    Calendar earliestStart = Calendar.getInstance();
                                    earliestStart.add(Calendar.MINUTE, 15);

                                    if (thisCal.getTime().before(earliestStart.getTime())) {
                                        Toast.makeText(Settings.this, "The first summary message should be at least 15 minutes past the current time. The first message will be sent tomorrow instead", Toast.LENGTH_LONG).show();
                                        thisCal.add(Calendar.DAY_OF_MONTH, 1);
                                    }

                                    timeSetText.setText(shortDateFormat.format(thisCal.getTime()));

                                    // Refreshes the preview of the first two summary messages for
                                    // the selected interval and the new start.
                                    summaryMessageText.setText(buildTimeMessageString(summaryIntervalSelect.getSelectedItemPosition(), thisCal.getTime()));
                                }
                            });
                    tpb.show();
                }
            }
        });

        // Labels come from smsInterval and values from smsIntervalOptionValues by the same index,
        // so the two arrays must stay in step.
        String[] speedOptions = getResources().getStringArray(R.array.smsInterval);
        final ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>(Settings.this, android.R.layout.simple_spinner_item, speedOptions);
        intervalAdapter.setDropDownViewResource(R.layout._custom_spinner);

        summaryIntervalSelect.setAdapter(intervalAdapter);
        summaryIntervalSelect.setSelection(find_current_position(getResources().getIntArray(R.array.smsIntervalOptionValues), smsIntervalTime));

        summaryIntervalSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Changing the interval recomputes the preview from current_time, which holds any
                // time already picked.
                summaryMessageText.setText(buildTimeMessageString(position, current_time.getTime()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
        alert_dialog.setView(options_view, 0, 0, 0, 0);
        alert_dialog.show();

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check against now plus 15 minutes runs again at Save, because time passes
                // while the dialog is open and a saved time earlier today never went through the
                // picker.
                smsIntervalTime = getResources().getIntArray(R.array.smsIntervalOptionValues)[summaryIntervalSelect.getSelectedItemPosition()];
                Calendar earliestStart = Calendar.getInstance();
                earliestStart.add(Calendar.MINUTE, 15);

                if (current_time.getTime().before(earliestStart.getTime())) {
                    Toast.makeText(Settings.this, "The first summary message should be at least 15 minutes past the current time. The first message will be sent tomorrow instead", Toast.LENGTH_LONG).show();
                    current_time.add(Calendar.DAY_OF_MONTH, 1);
                }
                // dateTime now refers to current_time itself; the row text uses the label's time
                // only, so a move to tomorrow doesn't appear in it.
                dateTime = current_time;
                String newText = timeSetText.getText() + " Interval: " + summaryIntervalSelect.getSelectedItem().toString();
                adapter.set_setting(getResources().getString(R.string.alarmIntervalTitle), newText);
                alert_dialog.dismiss();
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_dialog.dismiss();
            }
        });
    }

    /**
     * Adds the interval, in seconds, to the start time for the second message; a 09:00 start with
     * 86400 gives a second message at 09:00 the next day.
     */
    String buildTimeMessageString(int which_summary_interval_index, Date start_time) {
        int interval_length = getResources().getIntArray(R.array.smsIntervalOptionValues)[which_summary_interval_index];
        Calendar l_thisCal = Calendar.getInstance();

        l_thisCal.setTime(start_time);
        Date date1 = l_thisCal.getTime();
        l_thisCal.add(Calendar.SECOND, interval_length);
        Date date2 = l_thisCal.getTime();
        return "First message: " + dateFormat.format(date1) + "\r\nSecond message: " + dateFormat.format(date2);
    }

    /**
     * Linear search returning the first matching index; no match, or an empty array, gives 0.
     */
    int find_current_position(int[] readout_options, int current_readout_value) {
        for (int i = 0; i < readout_options.length; i++) {
            if (readout_options[i] == current_readout_value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Edits one contact slot, 0 to 2, in a dialog. A stored mask is decoded by taking 4, then 2,
     * then 1: 6 ticks battery and summary but not alarm. An empty slot starts with only the alarm
     * box ticked.
     */
    void show_contact_option_input(final int contactNumber) {
        View options_view = getLayoutInflater().inflate(R.layout.setup_contact_selection, null);
        final EditText sms_contact_edittext = (EditText) options_view.findViewById(R.id.smsContact);
        ImageButton smsContactButton = (ImageButton) options_view.findViewById(R.id.addContactButton);

        final CheckBox alarmCheckBox = (CheckBox) options_view.findViewById(R.id.alarmCheckBox);
        final CheckBox summaryCheckBox = (CheckBox) options_view.findViewById(R.id.summaryCheckBox);
        final CheckBox batteryCheckBox = (CheckBox) options_view.findViewById(R.id.batteryCheckBox);

        Button cancel_button = (Button) options_view.findViewById(R.id.cancelButton);
        Button remove_button = (Button) options_view.findViewById(R.id.removeButton);
        Button save_button = (Button) options_view.findViewById(R.id.saveButton);

        if (!contactNumbers.get(contactNumber).equals("")) {
            sms_contact_edittext.setText(contactNumbers.get(contactNumber).trim());
            int option = contactOptions.get(contactNumber);
            if (option >= 4) {
                option -= 4;
                batteryCheckBox.setChecked(true);
            }
            if (option >= 2) {
                option -= 2;
                summaryCheckBox.setChecked(true);
            }
            if (option >= 1) {
                alarmCheckBox.setChecked(true);
            }
        } else {
            alarmCheckBox.setChecked(true);
        }

        final AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
        alert_dialog.setView(options_view, 0, 0, 0, 0);
        alert_dialog.show();
        // The number field gets focus and the soft keyboard is forced open; each button that
        // closes the dialog hides it again.
        sms_contact_edittext.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        smsContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot index goes into contactSelected because the pick result arrives later
                // in onActivityResult. This dialog closes and is reopened from there with the
                // picked number.
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        Uri.parse("content://contacts"));
                contactSelected = contactNumber;
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);
                alert_dialog.dismiss();
            }
        });

        remove_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a slot empties the number and mask, so start_logger counts it as absent
                // and sends mask 0 for it.
                contactNumbers.set(contactNumber, "");
                contactOptions.set(contactNumber, 0);
                if (contactNumber == 0) {
                    adapter.set_setting(getResources().getString(R.string.firstContact), getResources().getString(R.string.optionNotSet));
                } else {
                    adapter.set_setting(getResources().getString(R.string.contactSetting) + " " + (contactNumber + 1), getResources().getString(R.string.optionalSetting));
                }
                imm.hideSoftInputFromWindow(sms_contact_edittext.getWindowToken(), 0);
                alert_dialog.dismiss();
            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: emergency numbers are refused, then anything
                // PhoneNumberUtils doesn't accept as a global number, then a length outside 7 to
                // 16 characters. For example "12345" fails on length.
                StringBuilder number = new StringBuilder();
                number.append(sms_contact_edittext.getText().toString());
                if (PhoneNumberUtils.isEmergencyNumber(number.toString())) {
                    Toast.makeText(Settings.this, getResources().getString(R.string.noEmergencyNumbers), Toast.LENGTH_SHORT).show();
                } else if (!PhoneNumberUtils.isGlobalPhoneNumber(number.toString())) {
                    Toast.makeText(Settings.this, getResources().getString(R.string.invalidPhoneNumber), Toast.LENGTH_SHORT).show();
                } else if (!(number.toString().length() >= 7 && number.toString().length() <= 16)) {
                    Toast.makeText(Settings.this, getResources().getString(R.string.invalidPhoneNumberLength), Toast.LENGTH_SHORT).show();
                } else {
                    // Builds the mask from the boxes: alarm and summary ticked gives 1 + 2 = 3. A
                    // mask of 0 is refused so every saved contact gets at least one message type.
                    int message_options = 0;
                    if (alarmCheckBox.isChecked()) {
                        message_options += 1;
                    }
                    if (summaryCheckBox.isChecked()) {
                        message_options += 2;
                    }
                    if (batteryCheckBox.isChecked()) {
                        message_options += 4;
                    }
                    if (message_options == 0) {
                        Toast.makeText(Settings.this, getResources().getString(R.string.mustChooseOneMessageOptionError), Toast.LENGTH_SHORT).show();
                    } else {
                        // The number is stored as typed and trimmed only for the row text;
                        // savePreferences trims it when saving.
                        contactNumbers.set(contactNumber, number.toString());
                        contactOptions.set(contactNumber, message_options);
                        adapter.set_setting(getResources().getString(R.string.contactSetting) + " " + (contactNumber + 1), number.toString().trim());
                        imm.hideSoftInputFromWindow(sms_contact_edittext.getWindowToken(), 0);
                        alert_dialog.dismiss();
                    }
                }
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(sms_contact_edittext.getWindowToken(), 0);
                alert_dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c = null;

                String[] projection = new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER};

                try {
                    c = getContentResolver().query(contactData, projection, null, null, null);
                    c.moveToFirst();
                    int column = c.getColumnIndex(projection[0]);
                    String number = c.getString(column);
                    number = number.replaceAll("[^0-9\\.]", ""); // keep only digits and dots, no other symbols

                    contactNumbers.set(contactSelected, number);
                    // The mask is set to 1, alarm only, before the dialog reopens, so the dialog
                    // decodes it as just the alarm box ticked.
                    contactOptions.set(contactSelected, 1);
                    show_contact_option_input(contactSelected);

                    adapter.set_setting(getResources().getString(R.string.contactSetting) + " " + (contactSelected + 1), number);
                } catch (CursorIndexOutOfBoundsException e) {
                    Toast.makeText(this, "Error retrieving contacts", Toast.LENGTH_LONG).show();
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * Builds the alarm row text; a Double prints with a decimal, so high 20 on reads as "20.0"
     * followed by the symbol for tempScale, while an off alarm shows the settingOff text.
     */
    String build_temp_alarm_string() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(getResources().getString(R.string.highAlarmText));
        sBuilder.append(": ");
        if (highAlarmStatus) {
            sBuilder.append(highAlarmValue);
            sBuilder.append(getResources().getStringArray(R.array.temp_scale_symbols)[tempScale]);
        } else {
            sBuilder.append(getResources().getString(R.string.settingOff));
        }
        sBuilder.append(", ");
        sBuilder.append(getResources().getString(R.string.lowAlarmText));
        sBuilder.append(": ");
        if (lowAlarmStatus) {
            sBuilder.append(lowAlarmValue);
            sBuilder.append(getResources().getStringArray(R.array.temp_scale_symbols)[tempScale]);
        } else {
            sBuilder.append(getResources().getString(R.string.settingOff));
        }

        return sBuilder.toString();
    }

    /**
     * Pads on the right with spaces up to final_length; longer input comes back unchanged, not
     * cut. For example "Dev;" padded to 17 gains 13 spaces.
     */
    String padWithWhitespace(String input, int final_length) {
        String output = input;
        for (int i = input.length(); i < final_length; i++) {
            output += " ";
        }
        return output;
    }

    /**
     * Encodes a temperature as tenths plus 3280, with the cast dropping any fraction, then pads to
     * six digits: 20.0 gives 200 + 3280 = 3480, sent as 003480, and -40.0 gives 2880, sent as
     * 002880.
     */
    String tempToSpecialString(Double temperature) {
        int special_value = (int) (3280 + temperature / 0.1);
        return prefixZeroes(String.valueOf(special_value), 6);
    }

    /**
     * Pads on the left with zeros; an empty input with length 3 gives "000", which the command
     * uses for spare fields.
     */
    String prefixZeroes(String input, int final_length) {
        for (int i = input.length(); i < final_length; i++) {
            input = "0" + input;
        }
        return input;
    }

    /**
     * Checks that at least one contact is set and that the start is in the future, then saves and
     * sends. The start moves to tomorrow in place when it is under 15 minutes away, and startDelay
     * is the whole seconds from now to the start: 10:30 against 10:00 gives 1800, sent as
     * 00001800.
     */
    public void start_logger(View v) {
        if (mGlobals.clickTimerOK()) {
            StringBuilder errors = new StringBuilder();
            errors.append("");

            int validContacts = 0;
            for (int i = 0; i < 3; i++) {
                if (!contactNumbers.get(i).equals("")) {
                    validContacts++;
                }
            }
            if (validContacts < 1) {
                errors.append(getResources().getString(R.string.noContactsError));
                errors.append("\r\n");
            }

            Calendar earliestStart = Calendar.getInstance();
            earliestStart.add(Calendar.MINUTE, 15);
            if (dateTime.getTime().before(earliestStart.getTime())) {
                dateTime.add(Calendar.DAY_OF_MONTH, 1);
            }

            Calendar rightNow = Calendar.getInstance();

            long startDelay = dateTime.getTimeInMillis() / 1000 - rightNow.getTimeInMillis() / 1000;
            if (startDelay <= 0) {
                errors.append("Problem with date/time delay");
            }
            // All errors found are shown together in one toast and nothing is saved or sent.
            if (!errors.toString().equals("")) {
                Toast.makeText(this, errors, Toast.LENGTH_LONG).show();
            } else {
                // Saving before sending makes the next visit to this screen show the values just
                // sent.
                savePreferences();
                // Command layout: "1", name plus ";" padded to 17, three numbers padded to 22,
                // three one-digit masks, contact count, high and low thresholds in 6 digits each,
                // delays in 3, interval, start delay and sample rate in 8, the Globals time
                // string, probe and flags in 3, "000", device type in 2, then "00".
                String message = "1";
                message += padWithWhitespace(thisDevice.Name + ";", 17);
                message += padWithWhitespace(contactNumbers.get(0), 22);
                message += padWithWhitespace(contactNumbers.get(1), 22);
                message += padWithWhitespace(contactNumbers.get(2), 22);

                message += String.valueOf(contactOptions.get(0));
                message += String.valueOf(contactOptions.get(1));
                message += String.valueOf(contactOptions.get(2));

                // The count of non-empty slots is one digit, 1 to 3, since the check above rejects
                // zero.
                message += validContacts;
                message += tempToSpecialString(highAlarmValue);
                message += tempToSpecialString(lowAlarmValue);
                message += prefixZeroes(String.valueOf(alarmDelayInValue), 3);
                message += prefixZeroes(String.valueOf(alarmDelayOutValue), 3);
                message += prefixZeroes(String.valueOf(smsIntervalTime), 8);
                message += prefixZeroes(String.valueOf(startDelay), 8);
                message += prefixZeroes(String.valueOf(SAMPLE_RATE), 8);
                message += mGlobals.getTimeString();
                message += prefixZeroes(String.valueOf(probeSelected), 3);
                // Flags never exceed 255, so three digits always fit; e.g. 13 becomes 013.
                message += prefixZeroes(String.valueOf(getFlagBytes()), 3);
                message += prefixZeroes("", 3); // spare 3 bytes
                message += prefixZeroes(String.valueOf(getDeviceType()), 2); // device type

                message += prefixZeroes("", 2); // spare 2 bytes

                // Send_SMS gets the logger's number, name and the command; finishing here closes
                // the settings screen behind it.
                Intent intent = new Intent(this, Send_SMS.class);
                intent.putExtra("mobileNumber", thisDevice.Number);
                intent.putExtra("mobileName", thisDevice.Name);
                intent.putExtra("mobileMessage", message);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }
    }

    /**
     * Writes each setting with its own edit and apply. Thresholds are truncated to int, which
     * loses nothing after a scale change because convertTempValues rounds them. The start is
     * stored as "HH:mm" only, so its date is dropped.
     */
    void savePreferences() {
        prefs.edit().putInt(KEY_PROBE_SELECTED, probeSelected).apply();
        prefs.edit().putInt(KEY_TEMP_SCALE, tempScale).apply();
        prefs.edit().putBoolean(KEY_HIGH_TEMP_ALARM_STATUS, highAlarmStatus).apply();
        prefs.edit().putInt(KEY_HIGH_TEMP_ALARM, highAlarmValue.intValue()).apply();
        prefs.edit().putBoolean(KEY_LOW_TEMP_ALARM_STATUS, lowAlarmStatus).apply();
        prefs.edit().putInt(KEY_LOW_TEMP_ALARM, lowAlarmValue.intValue()).apply();
        prefs.edit().putInt(KEY_ALARM_DELAY_IN, alarmDelayInValue).apply();
        prefs.edit().putInt(KEY_ALARM_DELAY_OUT, alarmDelayOutValue).apply();
        String setTimeText = savedDateFormat.format(dateTime.getTime());
        prefs.edit().putString(KEY_SUMMARY_TIME, setTimeText).apply();
        prefs.edit().putInt(KEY_SMS_INTERVAL, smsIntervalTime).apply();

        prefs.edit().putString(KEY_CONTACT1, contactNumbers.get(0).trim()).apply();
        prefs.edit().putString(KEY_CONTACT2, contactNumbers.get(1).trim()).apply();
        prefs.edit().putString(KEY_CONTACT3, contactNumbers.get(2).trim()).apply();
        prefs.edit().putInt(KEY_CONTACT1_OPTIONS, contactOptions.get(0)).apply();
        prefs.edit().putInt(KEY_CONTACT2_OPTIONS, contactOptions.get(1)).apply();
        prefs.edit().putInt(KEY_CONTACT3_OPTIONS, contactOptions.get(2)).apply();
    }


    /**
     * Becomes the two-digit device type field: a true Type gives 03, otherwise 02.
     */
    int getDeviceType() {
        if (thisDevice.Type) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Adds one bit for each option that is on: Fahrenheit 1, low alarm 2, high alarm 4, delay in
     * above 1 gives 8, delay out above 1 gives 16, external sensor 32, LEDs off 64, sounder off
     * 128. Fahrenheit with the high alarm on and a delay in of 3 gives 1 + 4 + 8 = 13.
     */
    int getFlagBytes() {
        int flags = 0;

        // bit flags sent to the logger
        if (tempScale == FAHRENHEIT) {
            flags += 1;
        }

        if (lowAlarmStatus) {
            flags += 2;
        }
        if (highAlarmStatus) {
            flags += 4;
        }
        if (alarmDelayInValue > 1) {
            flags += 8;
        }
        if (alarmDelayOutValue > 1) {
            flags += 16;
        }
        if (usingExternalSensor) {
            flags += 32;
        }

        if (LEDSdisabled) {
            flags += 64;
        }

        if (sounderDisabled) {
            flags += 128;
        }

        return flags;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setup_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Help goes through the tap debounce; the toolbar up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_help:
                if (mGlobals.clickTimerOK()) {
                    mGlobals.newHelpMenu(this, getResources().getString(R.string.fullSetupHelp));
                }
                break;
            // this is called using the app icon up button - not the bottom back button
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns RESULT_CANCELED to the caller and fades out, so leaving without Start reports no
     * setup.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Matches the SIM country ISO, in upper case, against the second comma-separated field of each
     * CountryCodes entry and returns the first field of the first match, or "" when none match.
     */
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";
        String splitCodes[] = null;

        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            splitCodes = countryCodes[i].split(",");
            if (splitCodes[1].trim().equals(CountryID.trim())) {
                CountryZipCode = splitCodes[0];
                break;
            }
        }
        return CountryZipCode;
    }

    /**
     * Clamps a value to the range: 300 with a maximum of 257 gives 257, and a value inside the
     * range comes back as it was.
     */
    double check_value(double input_value, double max_value, double min_value) {
        if (input_value > max_value) {
            input_value = max_value;
        } else if (input_value < min_value) {
            input_value = min_value;
        }
        return input_value;
    }

}
