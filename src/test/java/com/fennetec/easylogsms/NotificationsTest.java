/*
 * Opens the Notifications screen on message files saved through Globals and checks what each
 * message type shows: the header, the sender line, the parsed fields and their icons. It also
 * checks the setup values stored from a setup reply, and the delete and help menu items.
 */
package com.fennetec.easylogsms;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import static com.fennetec.easylogsms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * The sender number saved with each message and expected in the "From" line.
     */
    static final String NUMBER = "447700900123";

    Notifications notifications;

    /** Saves the message as IncomingSms does, then opens it as the notification does, in a process where nothing has started Globals yet. */
    void read(String type, String text) {
        globals().startup();
        // The returned path is passed to the screen just as the notification's intent passes it.
        String filename = globals().saveNewMessage("Fridge", NUMBER, text, type, 1765967400000L);
        globals().prefs = null;
        notifications = Robolectric.buildActivity(Notifications.class, new Intent().putExtra("filename", filename)).setup().get();
    }

    String text(int id) {
        return TestSupport.text(notifications.getWindow().getDecorView(), id);
    }

    int icon(int id) {
        // The resource id that the left compound drawable was built from, which tells which icon
        // the screen chose.
        return shadowOf(((TextView) notifications.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void temperatureAlarmShowsTheAlarmAndItsTime() {
        read("Temp Alarm", "Fridge\nA1: +25.0°C\n17/12/2026, 10:30");
        assertEquals("Temperature Alarms", text(R.id.notificationHeader));
        // Lines on screen are joined with "\r\n".
        assertEquals("From Fridge (" + NUMBER + ")\r\nat 10:30 AM, 17 Dec 2026", text(R.id.deviceNameText));
        // The leading plus sign is dropped from the alarm temperature.
        assertEquals("Alarm: 25.0°C\r\nat 10:30 AM, 17 Dec 2026", text(R.id.alarm1TextView));
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.alarmLayout).getVisibility());
        assertEquals(View.GONE, notifications.findViewById(R.id.temperatureStatusLayout).getVisibility());
        // The raw message is shown with each line ended by "\r\n".
        assertEquals("Fridge\r\nA1: +25.0°C\r\n17/12/2026, 10:30\r\n", text(R.id.loggerMessageText));
    }

    @Test
    public void summaryShowsSignalBatteryAndTemperatures() {
        read("Summary", "Fridge\n17/12/2026, 10:30 (UTC+00)\nSIG: 4\nBAT: OK\nCUR: +04.5°C\nAVG: +05.0°C\nMIN: +03.0°C\nMAX: +07.5°C");
        assertEquals("Summary", text(R.id.notificationHeader));
        assertEquals("From Fridge (" + NUMBER + ")\r\nat 10:30 AM, 17 Dec 2026", text(R.id.deviceNameText));
        assertEquals("Signal Strength\r\n4 / 5", text(R.id.signalStrengthText));
        // A signal of 4 is shown as "4 / 5" with the three-bar icon.
        assertEquals(R.drawable.ic_action_signal_cellular_3_bar, icon(R.id.signalStrengthText));
        assertEquals("Battery Status\r\nOK", text(R.id.batteryText));
        // Battery "OK" selects the 80 percent icon.
        assertEquals(R.drawable.ic_action_battery_80, icon(R.id.batteryText));
        assertEquals("Current\r\n4.5°C", text(R.id.currentTempText));
        assertEquals("Average\r\n5.0°C", text(R.id.avgTempText));
        assertEquals("Minimum\r\n3.0°C", text(R.id.minTempText));
        assertEquals("Maximum\r\n7.5°C", text(R.id.maxTempText));
        // A summary with no extra fields keeps the additional info section hidden.
        assertEquals(View.GONE, notifications.findViewById(R.id.additionalInfoLayout).getVisibility());
    }

    @Test
    public void setupReplyShowsAndStoresVersionAndSerial() {
        read("Setup Complete", "Fridge\nSetup complete\nV: 1.02\nSN: 12345");
        assertEquals("Setup Complete", text(R.id.notificationHeader));
        assertEquals("Version Number\r\n1.02", text(R.id.versionNumberText));
        assertEquals("Serial Number\r\n12345", text(R.id.serialNumberText));
        // Setup values are stored with the logger's number as the prefs key. prefs were set to
        // null in read(), so Notifications must have set them again for this call to work.
        assertEquals("Version Number: 1.02\r\nSerial Number: 12345", globals().prefs.getString(NUMBER, ""));
        assertTrue(text(R.id.loggerMessageText).endsWith("SN: 12345\r\n"));
    }

    @Test
    public void deleteAsksThenRemovesTheMessageFromHome() {
        // Home is built before the message exists, so it needs a resume to list it.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        read("Summary", "Fridge\n17/12/2026, 10:30 (UTC+00)\nSIG: 4");
        home.pause().resume();
        assertEquals(1, ((ListView) home.get().findViewById(R.id.messageList)).getCount());

        shadowOf(notifications).clickMenuItem(R.id.action_delete);
        assertEquals(notifications.getString(R.string.deleteNotificationPrompt), TestSupport.text(dialog().getWindow().getDecorView(), R.id.messageTV));
        dialog().findViewById(R.id.YESbutton).performClick();
        // Yes finishes the screen, deletes the file and raises the update flag.
        assertTrue(notifications.isFinishing());
        assertFalse(notifications.file.exists());
        assertTrue(globals().notificationNeedsUpdated);

        // Home's resume drops the deleted row and clears the flag.
        home.pause().resume();
        assertEquals(0, ((ListView) home.get().findViewById(R.id.messageList)).getCount());
        assertFalse(globals().notificationNeedsUpdated);
    }

    @Test
    public void helpMenuShowsTheHelpText() {
        read("Summary", "Fridge\n17/12/2026, 10:30 (UTC+00)");
        // Idles before the menu tap, as before the other menu taps.
        idle(1);
        shadowOf(notifications).clickMenuItem(R.id.action_help);
        assertEquals(notifications.getString(R.string.notificationHelpText), TestSupport.text(dialog().getWindow().getDecorView(), R.id.helpText));
        dialog().findViewById(R.id.closeButton).performClick();
        // Close hides the help dialog.
        assertFalse(dialog().isShowing());
    }
}
