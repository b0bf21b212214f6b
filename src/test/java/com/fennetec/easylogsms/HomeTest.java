/*
 * Drives Home under Robolectric the way a user would: through menu items, dialog buttons and list
 * taps. The results are checked in the lists, in the "deviceList" preference and in the saved
 * message files. Each test gets a newly set-up activity. The TestSupport helpers globals(),
 * dialog(), idle() and text() are used throughout.
 */
package com.fennetec.easylogsms;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.fennetec.easylogsms.adapters.notificationListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.fennetec.easylogsms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    ActivityController<Home> controller;
    Home home;

    @Before
    public void start() {
        // setup() runs onCreate and onResume, so both lists are built before each test.
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
    }

    /**
     * Opens the add dialog from the menu, fills both fields and presses Save; whether the logger
     * is stored depends on Home's checks.
     */
    void addLogger(String name, String number) {
        // Idles before the menu tap, which Home passes through clickTimerOK.
        idle(1);
        shadowOf(home).clickMenuItem(R.id.action_add_logger);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.loggerNameET)).setText(name);
        ((EditText) dialog.findViewById(R.id.loggerNumberET)).setText(number);
        dialog.findViewById(R.id.saveButton).performClick();
    }

    ListView loggers() {
        return home.findViewById(R.id.loggerList);
    }

    ListView messages() {
        return home.findViewById(R.id.messageList);
    }

    @Test
    public void startsWithLoggersAndMessagesTabs() {
        assertNotNull(globals().prefs);
        ViewFlipper flipper = home.findViewById(R.id.homeFlipper);
        assertEquals(R.id.loggerList, flipper.getCurrentView().getId());
        home.findViewById(R.id.messagesTab).performClick();
        assertEquals(R.id.messageList, flipper.getCurrentView().getId());
    }

    @Test
    public void addsLoggersAndRefusesEmptyOrStoredOnes() throws Exception {
        // The spaced international number is stored as its digits, and the underscore in
        // "Freezer_2" is kept.
        addLogger("Fridge", "+44 7700 900123");
        addLogger("Freezer_2", "07700900456");
        // A successful save closes the dialog.
        assertFalse(dialog().isShowing());
        assertEquals(2, loggers().getAdapter().getCount());
        JSONArray stored = new JSONArray(globals().prefs.getString("deviceList", ""));
        // Index 0 is the first logger added, as loggers are saved in the order they were added.
        assertEquals("447700900123", stored.getJSONObject(0).getString("Number"));
        assertEquals("Freezer_2", globals().getStoredDevices(home).get(1).Name);

        // Each refused input below leaves the same dialog open and shows its toast. The checks run
        // name first, then length (five digits is under seven), then duplicate.
        addLogger("", "07700900789");
        assertEquals(home.getString(R.string.noLoggerName), ShadowToast.getTextOfLatestToast());
        addLogger("Cellar", "12345");
        assertEquals(home.getString(R.string.invalidPhoneNumber), ShadowToast.getTextOfLatestToast());
        // These are the same digits as Fridge's, so the logger is refused although the name
        // differs.
        addLogger("Cellar", "447700900123");
        assertEquals(home.getString(R.string.loggerAlreadyStored), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        // None of the refused loggers reached prefs.
        assertEquals(2, globals().getStoredDevices(home).size());
    }

    @Test
    public void longPressDeletesLoggerAfterYes() {
        addLogger("Fridge", "447700900123");
        // The listener is called directly; Home does not use the view argument, so null works.
        loggers().getOnItemLongClickListener().onItemLongClick(loggers(), null, 0, 0);
        assertEquals(home.getString(R.string.deleteLoggerPrompt), text(dialog().getWindow().getDecorView(), R.id.messageTV));
        dialog().findViewById(R.id.YESbutton).performClick();
        assertEquals(0, loggers().getAdapter().getCount());
        // Deleting the only logger stores an empty JSON array.
        assertEquals("[]", globals().prefs.getString("deviceList", ""));
    }

    @Test
    public void tappingLoggerOpensItsSetup() throws Exception {
        addLogger("Fridge", "447700900123");
        shadowOf(loggers()).performItemClick(0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        // The extra is the logger's JSON, so it must rebuild to the same name and number.
        SMSdevice device = new SMSdevice(new JSONObject(started.getStringExtra("device")));
        assertEquals("Fridge", device.Name);
        assertEquals("447700900123", device.Number);
    }

    @Test
    public void messagesTabListsNewestFirstAndOpensMessage() {
        // Timestamps 1000 and 2000 become part of each file name. Pause and resume rerun onResume,
        // so the new files are read.
        globals().saveNewMessage("Cold_room", "447700900123", "Cold_room\nSetup complete", "Setup Complete", 1000L);
        globals().saveNewMessage("Fridge", "447700900456", "Fridge\nA1: +25.0°C\n17/12/2026, 10:30", "Temp Alarm", 2000L);
        controller.pause().resume();

        assertEquals(2, messages().getAdapter().getCount());
        // 2000 is newer than 1000, so Fridge is row 0.
        assertEquals("Fridge", ((Home.notificationTypes) messages().getAdapter().getItem(0)).name);
        Home.notificationTypes older = (Home.notificationTypes) messages().getAdapter().getItem(1);
        assertEquals("Cold_room", older.name);
        assertEquals("Setup Complete", older.type);

        shadowOf(messages()).performItemClick(1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), started.getComponent().getClassName());
        assertTrue(new File(started.getStringExtra("filename")).exists());
        // Row 1 opens the file named name_timestamp_type.txt inside the message folder.
        assertTrue(started.getStringExtra("filename").endsWith("/Cold_room_1000_Setup Complete.txt"));

        ((notificationListAdapter) messages().getAdapter()).clear();
        assertEquals(0, messages().getAdapter().getCount());
    }

    @Test
    public void filtersMessagesByNameOrTypeAndShowsAllAgain() {
        globals().saveNewMessage("Fridge", "447700900123", "Fridge\nA1: +25.0°C\n17/12/2026, 10:30", "Temp Alarm", 3000L);
        globals().saveNewMessage("Fridge", "447700900123", "Fridge\n17/12/2026, 10:30 (UTC+00)", "Summary", 2000L);
        globals().saveNewMessage("Freezer", "447700900456", "Freezer\n17/12/2026, 10:30 (UTC+00)", "Summary", 1000L);
        controller.pause().resume();

        idle(1);
        shadowOf(home).clickMenuItem(R.id.action_filter);
        // Names are offered in the order Fridge, Freezer, so position 1 keeps only Freezer's one
        // message.
        pickOption(0);                              // by logger name: Fridge, Freezer
        pickOption(1);
        assertEquals(1, messages().getAdapter().getCount());
        assertEquals("Freezer", ((Home.notificationTypes) messages().getAdapter().getItem(0)).name);

        shadowOf(home).clickMenuItem(R.id.action_filter);
        // Show all rebuilds the list from the folder, undoing the filter.
        pickOption(2);                              // show all
        assertEquals(3, messages().getAdapter().getCount());

        idle(1);
        shadowOf(home).clickMenuItem(R.id.action_filter);
        // Types are offered as Temp Alarm, Summary. Picking Summary keeps two rows, still newest
        // first, so the Freezer message at 1000 is row 1.
        pickOption(1);                              // by type: Temp Alarm, Summary
        pickOption(1);
        assertEquals(2, messages().getAdapter().getCount());
        assertEquals("Summary", ((Home.notificationTypes) messages().getAdapter().getItem(1)).type);
    }
}
