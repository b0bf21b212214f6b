/*
 * Drives the Settings activity, opened with one logger's JSON as the "device" extra, through its
 * setup list, dialogs and start button. tap idles past the button lockout, clicks the list row
 * whose item equals a label string and returns the latest dialog; row reads the value the adapter
 * shows for a label. The tests check the default values, the Celsius/Fahrenheit conversion of
 * alarms, alarm, delay and contact validation, the summary time and interval, and picking contacts
 * through a fake contacts provider. They also check the 160-character setup message that the start
 * button hands to Send_SMS, and the help dialogs.
 */
package com.fennetec.easylogsms;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment;
import com.fennetec.easylogsms.adapters.loggerSetupAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.fennetec.easylogsms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The logger passed to Settings; its name and number appear in the setup message checked by
     * the start test.
     */
    static final String DEVICE = "{\"Number\":\"447700900123\",\"Name\":\"Fridge\",\"Type\":false,\"Notes\":\"\",\"IMEI\":\"\"}";

    Settings settings;

    @Before
    public void start() {
        open();
    }

    void open() {
        settings = Robolectric.buildActivity(Settings.class, new Intent().putExtra("device", DEVICE)).setup().get();
    }

    String row(int labelId) {
        // Looks up a row by its label text, so it depends on the current string resources.
        return settings.adapter.get_value_of_setting(settings.getString(labelId));
    }

    /** Taps the setup row with this label and returns the dialog it opens. */
    Dialog tap(int labelId) {
        // Without this idle the row click could fall inside the 500 ms lockout and be ignored.
        idle(1);
        ListView list = settings.findViewById(R.id.setting_list);
        // Every row whose item equals the label is clicked. If none matches, no click happens and
        // the latest earlier dialog is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(settings.getString(labelId))) {
                shadowOf(list).performItemClick(i);
            }
        }
        return dialog();
    }

    void typeContact(Dialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.smsContact)).setText(number);
        dialog.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void listsTheEightSettingsWithTheirValuesAndIcons() {
        loggerSetupAdapter adapter = settings.adapter;
        // With no stored setup, these are the defaults that the eight rows show.
        assertEquals(8, adapter.getCount());
        assertEquals("Type 2", row(R.string.probeSelection));
        assertEquals("Celsius", row(R.string.tempScale));
        assertEquals("High: Off, Low: Off", row(R.string.tempAlarm));
        assertEquals("In: 1, Out: 1", row(R.string.alarmDelay));
        assertTrue(row(R.string.alarmIntervalTitle).endsWith(" Interval: Every week"));
        assertEquals("Not set", row(R.string.firstContact));
        assertEquals("Optional", row(R.string.thirdContact));
        int launcherIcon = R.drawable.ic_launcher;
        // Every row must show its own icon rather than the launcher icon; the failure message
        // names the row.
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView icon = adapter.getView(i, null, new ListView(settings)).findViewById(R.id.SettingIV);
            assertNotEquals(adapter.getItem(i), launcherIcon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void fahrenheitConvertsTheAlarmValues() {
        Dialog alarms = tap(R.string.tempAlarm);
        // Clicking the high checkbox turns the high alarm on at its default of 20.0°C.
        alarms.findViewById(R.id.high_checkbox).performClick();
        alarms.findViewById(R.id.saveButton).performClick();
        assertEquals("High: 20.0°C, Low: Off", row(R.string.tempAlarm));

        tap(R.string.tempScale);
        pickOption(1);
        assertEquals("Fahrenheit", row(R.string.tempScale));
        // Switching to Fahrenheit converts the stored alarm: 20 × 9 / 5 + 32 = 68.0°F. Switching
        // back gives 20.0°C again.
        assertEquals("High: 68.0°F, Low: Off", row(R.string.tempAlarm));
        tap(R.string.tempScale);
        pickOption(0);
        assertEquals("High: 20.0°C, Low: Off", row(R.string.tempAlarm));
    }

    @Test
    public void lowAlarmAtOrAboveHighIsRefused() {
        Dialog alarms = tap(R.string.tempAlarm);
        ((CheckBox) alarms.findViewById(R.id.high_checkbox)).setChecked(true);
        ((CheckBox) alarms.findViewById(R.id.low_checkbox)).setChecked(true);
        ((Spinner) alarms.findViewById(R.id.low_spinner)).setSelection(60);  // 20, as high
        alarms.findViewById(R.id.saveButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(settings.getString(R.string.swappedAlarmsError)));
        // A low alarm equal to the high alarm is refused with a toast, and the dialog stays open.
        assertTrue(alarms.isShowing());

        ((Spinner) alarms.findViewById(R.id.low_spinner)).setSelection(59);
        alarms.findViewById(R.id.saveButton).performClick();
        assertFalse(alarms.isShowing());
        assertEquals("High: 20.0°C, Low: 19.0°C", row(R.string.tempAlarm));
    }

    @Test
    public void alarmDelaysAndSummaryTimeAndIntervalShowInTheirRows() {
        Dialog delays = tap(R.string.alarmDelay);
        ((Spinner) delays.findViewById(R.id.alarmInSpinner)).setSelection(4);
        ((Spinner) delays.findViewById(R.id.alarmOutSpinner)).setSelection(2);
        delays.findViewById(R.id.saveButton).performClick();
        // Each row shows the spinner position plus one: position 4 shows 5 and position 2 shows 3.
        assertEquals("In: 5, Out: 3", row(R.string.alarmDelay));

        // Sets the system clock format to 24-hour before the time picker opens; keys 2, 3, 4 and 5
        // then enter 23:45.
        android.provider.Settings.System.putString(settings.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        Dialog summary = tap(R.string.alarmIntervalTitle);
        idle(1);
        summary.findViewById(R.id.timeSetButton).performClick();
        idle(1);
        TimePickerDialogFragment picker = null;
        // Keeps the last fragment the manager holds. The cast requires it to be the time picker.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            picker = (TimePickerDialogFragment) fragment;
        }
        for (String key : new String[] {"2", "3", "4", "5"}) {
            assertTrue(clickText(picker.getView(), key));
        }
        picker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        // The row and dialog show the 23:45 entry in 12-hour form.
        assertEquals("11:45 PM", text(summary.getWindow().getDecorView(), R.id.timeSetText));
        assertTrue(text(summary.getWindow().getDecorView(), R.id.summaryMessageText).startsWith("First message: "));
        ((Spinner) summary.findViewById(R.id.summaryIntervalSelect)).setSelection(1);
        summary.findViewById(R.id.saveButton).performClick();
        assertEquals("11:45 PM Interval: Every day", row(R.string.alarmIntervalTitle));
        // Interval position 1 is shown as every day and is stored as 86400, which is 24 × 60 × 60.
        assertEquals(86400, settings.smsIntervalTime);
    }

    @Test
    public void typedContactIsCheckedBeforeItIsShown() {
        Dialog contact = tap(R.string.secondContact);
        // Each bad number shows its own toast and leaves the dialog open. An emergency number is
        // refused first.
        typeContact(contact, "112");
        assertEquals(settings.getString(R.string.noEmergencyNumbers), ShadowToast.getTextOfLatestToast());
        typeContact(contact, "07700-abc");
        assertEquals(settings.getString(R.string.invalidPhoneNumber), ShadowToast.getTextOfLatestToast());
        // Six digits are too short and seventeen are too long; the twelve-digit number below
        // passes the length check.
        typeContact(contact, "770090");
        assertEquals(settings.getString(R.string.invalidPhoneNumberLength), ShadowToast.getTextOfLatestToast());
        typeContact(contact, "44770090012345678");
        assertEquals(settings.getString(R.string.invalidPhoneNumberLength), ShadowToast.getTextOfLatestToast());
        // This click turns off the message option that was set, so the valid number is refused and
        // the row still reads Optional.
        contact.findViewById(R.id.alarmCheckBox).performClick();
        typeContact(contact, "447700900999");
        assertEquals(settings.getString(R.string.mustChooseOneMessageOptionError), ShadowToast.getTextOfLatestToast());
        assertEquals("Optional", row(R.string.secondContact));

        contact.findViewById(R.id.summaryCheckBox).performClick();
        typeContact(contact, "447700900999");
        assertFalse(contact.isShowing());
        assertEquals("447700900999", row(R.string.secondContact));
        // With only the summary box on, the second contact's stored option is 2.
        assertEquals(2, (int) settings.contactOptions.get(1));
    }

    /**
     * A contacts provider that answers every query with one formatted number, whatever the URI or
     * selection.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"+44 7700-900 555"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedContactShowsAsDigitsAndRemoveClearsIt() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        tap(R.string.thirdContact).findViewById(R.id.addContactButton).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        // The picked "+44 7700-900 555" is stored with its non-digits removed.
        assertEquals("447700900555", row(R.string.thirdContact));

        // The latest dialog is the third contact's dialog; Remove clears its number to an empty
        // string.
        dialog().findViewById(R.id.removeButton).performClick();
        assertEquals("Optional", row(R.string.thirdContact));
        assertEquals("", settings.contactNumbers.get(2));
    }

    @Test
    public void startWithoutContactShowsErrorAndStays() {
        // With no contact set, the start button shows an error, starts nothing and keeps Settings
        // open.
        settings.findViewById(R.id.saveButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(settings.getString(R.string.noContactsError)));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void startSavesSetupAndSendsTheSetupMessage() {
        // Stores a first contact with options 3, then reopens Settings so that it loads the stored
        // value.
        settings.getSharedPreferences("com.fennetec.easylogsms", 0).edit()
                .putString(settings.KEY_CONTACT1, "447700900999").putInt(settings.KEY_CONTACT1_OPTIONS, 3).commit();
        open();
        Dialog alarms = tap(R.string.tempAlarm);
        alarms.findViewById(R.id.high_checkbox).performClick();
        alarms.findViewById(R.id.saveButton).performClick();

        idle(1);
        settings.findViewById(R.id.saveButton).performClick();
        Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Send_SMS.class.getName(), sent.getComponent().getClassName());
        assertEquals("447700900123", sent.getStringExtra("mobileNumber"));
        assertTrue(settings.isFinishing());
        assertTrue(settings.prefs.getBoolean(settings.KEY_HIGH_TEMP_ALARM_STATUS, false));

        String message = sent.getStringExtra("mobileMessage");
        // The setup message is exactly 160 characters, in the same layout that
        // SendSmsTest.setupMessage builds.
        assertEquals(160, message.length());
        // Characters 0 to 17 hold the name field "1Fridge;" padded to 18. The padded first contact
        // number starts at character 18.
        assertEquals("1Fridge;          447700900999          ", message.substring(0, 40));
        // The rest of the 66-character number field is blank. Send_SMS writes the checksum into
        // its last five characters.
        assertTrue(message.substring(40, 84).trim().isEmpty());
        assertEquals("3001" + "003480" + "003280" + "001001" + "00604800", message.substring(84, 114));
        // The 8-digit field at characters 114 to 121 must be greater than 900 (15 × 60).
        assertTrue(Long.parseLong(message.substring(114, 122)) > 15 * 60);
        assertEquals("00000060", message.substring(122, 130));
        // Characters 130 to 146 hold 14 digits, a sign and two digits.
        assertTrue(message.substring(130, 147).matches("\\d{14}[+-]\\d\\d"));
        assertEquals("001" + "004" + "000" + "02" + "00", message.substring(147));
    }

    @Test
    public void helpMenuAndAlarmDelayHelpShowTheirTextsUntilClosed() {
        idle(1);
        shadowOf(settings).clickMenuItem(R.id.action_help);
        // The help menu item opens a dialog with the full setup help text, and Close dismisses it.
        assertEquals(settings.getString(R.string.fullSetupHelp), text(dialog().getWindow().getDecorView(), R.id.helpText));
        dialog().findViewById(R.id.closeButton).performClick();
        assertFalse(dialog().isShowing());

        Dialog delays = tap(R.string.alarmDelay);
        idle(1);
        // The help button in the alarm delay dialog opens a help dialog with its own text.
        delays.findViewById(R.id.helpButton).performClick();
        assertEquals(settings.getString(R.string.alarmDelayHelpText), text(dialog().getWindow().getDecorView(), R.id.helpText));
    }
}
