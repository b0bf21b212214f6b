/*
 * Feeds SMS messages to IncomingSms through receiveSms and checks which become saved files and
 * notifications. Each test starts with one stored logger, Fridge.
 */
package com.fennetec.easylogsms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.fennetec.easylogsms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

    @Before
    public void storeFridge() {
        // Stored in national form: the sender's international number matches on its last 7 digits.
        storeLoggers("[{\"Number\":\"07700900123\",\"Name\":\"Fridge\",\"Type\":false,\"Notes\":\"\",\"IMEI\":\"\"}]");
    }

    File[] saved() {
        // The message folder, where IncomingSms saves each accepted message.
        return new File(globals().customNotificationFilePath).listFiles();
    }

    List<Notification> notifications() {
        // Every notification posted through the shadowed NotificationManager.
        return shadowOf((NotificationManager) globals().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void loggerMessageIsSavedAndNotified() throws Exception {
        receiveSms("447700900123", "Fridge\nA1: +25.0°C\n17/12/2026, 10:30");

        assertEquals(1, saved().length);
        File file = saved()[0];
        assertEquals(globals().latestFilename, file.getAbsolutePath());
        // The timestamp between the underscores varies, so only its digits are matched.
        assertTrue(file.getName().matches("Fridge_\\d+_Temp Alarm\\.txt"));
        List<String> lines = Files.readAllLines(file.toPath());
        // The file keeps the stored national number, not the sender's. The fourth line is not
        // checked, and the message's own lines start at index 4.
        assertEquals(List.of("Fridge", "07700900123", "Temp Alarm"), lines.subList(0, 3));
        assertEquals(List.of("Fridge", "A1: +25.0°C", "17/12/2026, 10:30"), lines.subList(4, 7));

        assertEquals(1, notifications().size());
        // The notification's PendingIntent opens Notifications on the saved file.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Notifications.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), open.getStringExtra("filename"));
        // Home reads this flag on resume to cancel the notification.
        assertTrue(globals().notificationNeedsUpdated);
    }

    @Test
    public void partsOfALongMessageAreSavedAsOne() throws Exception {
        // The split falls inside "+25.0°C", so the file only reads right if the parts are joined
        // before parsing.
        receiveSms("447700900123", "Fridge\nA1: +25", ".0°C\n17/12/2026, 10:30");
        assertEquals(1, saved().length);
        List<String> lines = Files.readAllLines(saved()[0].toPath());
        assertEquals(List.of("Fridge", "A1: +25.0°C", "17/12/2026, 10:30"), lines.subList(4, 7));
    }

    @Test
    public void unknownSenderOrUnknownTextIsNotSaved() {
        // A sender whose last seven digits differ is ignored, and so is a known sender whose
        // second line has no known type.
        receiveSms("447711111111", "Fridge\nA1: +25.0°C\n17/12/2026, 10:30");
        receiveSms("447700900123", "Fridge\nHello");
        assertEquals(0, saved().length);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void onlyASetupReplyEndsTheWaitForIt() {
        globals().waitingForNumber = "07700900123";
        globals().waitingForText = true;
        // A summary-style reply leaves the wait open; only the "Date and time updated" reply
        // clears both fields.
        receiveSms("447700900123", "Fridge\n17/12/2026, 10:30 (UTC+00)\nSIG: 4");
        assertTrue(globals().waitingForText);
        receiveSms("447700900123", "Fridge\nDate and time updated");
        assertFalse(globals().waitingForText);
        assertNull(globals().waitingForNumber);
    }
}
