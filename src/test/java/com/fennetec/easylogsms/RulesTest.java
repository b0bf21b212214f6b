/*
 * Checks the rules behind the screens one by one: the message type read from the second line, the
 * CRC-16 checksum, the reversible SMS encryption and logger equality. It also covers the time
 * string, the setup field encoding and unit conversion, the temperature and date text, and the
 * bitmap sample size.
 */
package com.fennetec.easylogsms;

import android.content.Intent;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** Parsing, coding and conversion rules behind the screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void messageTypeIsReadFromTheSecondLine() {
        // Only the second line decides the type; the name line and the line after it are the same
        // in every case.
        IncomingSms receiver = new IncomingSms();
        // A trailing full stop separates "Not Setup" from "Updated". "No SMS rxd" and "No message"
        // both give "No Message", and any other text is "Unknown".
        String[][] cases = {
                {"A1: +25.0°C", "Temp Alarm"}, {"BAT: LOW", "Battery Alarm"}, {"17/12/2026, 10:30 (UTC+01)", "Summary"},
                {"Setup complete", "Setup Complete"}, {"Date and time updated.", "Not Setup"},
                {"Date and time updated", "Updated"}, {"No SMS rxd", "No Message"}, {"No message", "No Message"},
                {"Hello", "Unknown"}};
        for (String[] c : cases) {
            // The case text is the failure message, so a failed assert names the case that broke.
            assertEquals(c[0], c[1], receiver.extractFileTypeFromMessage("Fridge\n" + c[0] + "\nmore"));
        }
    }

    @Test
    public void checksumIsCrc16WithPolynomial1021AndZeroStart() {
        // 0x31C3 is the standard check value for "123456789" under this polynomial with a zero
        // start, and empty input returns that zero start.
        assertEquals(0x31C3, Send_SMS.GenerateChecksumCRC16("123456789".getBytes()));
        assertEquals(0, Send_SMS.GenerateChecksumCRC16(new byte[0]));
    }

    @Test
    public void encryptionSwapsAndSubstitutesAfterTheNameAndDecryptUndoesIt() {
        String message = SendSmsTest.setupMessage();
        String encrypted = Message_Encryption.Encrypt_SMS(message);
        // The first 18 characters pass through unchanged, and only the rest is coded.
        assertEquals(message.substring(0, 18), encrypted.substring(0, 18));
        assertNotEquals(message.substring(18), encrypted.substring(18));
        assertEquals(message, Message_Encryption.Decrypt_SMS(encrypted));
        // 159 characters make an odd length, which must still round-trip.
        String odd = message.substring(0, 159);
        assertEquals(odd, Message_Encryption.Decrypt_SMS(Message_Encryption.Encrypt_SMS(odd)));
    }

    @Test
    public void devicesWithOneNumberAreOneDeviceInASet() {
        SMSdevice fridge = new SMSdevice();
        fridge.Number = "447700900123";
        fridge.Name = "Fridge";
        SMSdevice renamed = new SMSdevice();
        renamed.Number = "447700900123";
        renamed.Name = "Freezer";
        // Same number with a different name: the set keeps one, so equality and hashing go by the
        // number.
        assertEquals(1, new HashSet<>(List.of(fridge, renamed)).size());
    }

    @Test
    public void timeStringHasDateAndSignedQuarterHourOffset() {
        TimeZone before = TimeZone.getDefault();
        Globals globals = TestSupport.globals();
        try {
            // The offset is a signed count of quarter hours. India at +5:30 gives +22, Etc/GMT+3
            // (three hours behind UTC) gives -12, and Etc/GMT-10 (ten hours ahead) gives +40.
            String[][] zones = {{"UTC", "+00"}, {"Asia/Kolkata", "+22"}, {"Etc/GMT+3", "-12"}, {"Etc/GMT-10", "+40"}};
            for (String[] zone : zones) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone[0]));
                String time = globals.getTimeString();
                // The fourteen digits start with yyyyMMddHH, followed by the sign and two offset
                // digits.
                assertTrue(time, time.matches("\\d{14}[+-]\\d\\d"));
                assertEquals(new SimpleDateFormat("yyyyMMddHH").format(new Date()), time.substring(0, 10));
                assertEquals(zone[0], zone[1], time.substring(14));
            }
        } finally {
            // The default zone is restored so later tests are not affected.
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void setupFieldsAreEncodedForTheLogger() {
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent().putExtra("device", SettingsTest.DEVICE)).setup().get();
        // A device with no options set gives no flag bits.
        assertEquals(0, settings.getFlagBytes());
        settings.tempScale = Settings.FAHRENHEIT;
        settings.lowAlarmStatus = true;
        settings.highAlarmStatus = true;
        settings.alarmDelayInValue = 3;
        settings.alarmDelayOutValue = 2;
        // Fahrenheit, both alarms and both non-zero delays add up to the five values 1, 2, 4, 8
        // and 16, a total of 31.
        assertEquals(1 + 2 + 4 + 8 + 16, settings.getFlagBytes());

        // The three cases fit 10 × t + 3280, zero-padded to six digits: 20.0 gives 3480, -40.0
        // gives 2880 and 25.5 gives 3535.
        assertEquals("003480", settings.tempToSpecialString(20.0));
        assertEquals("002880", settings.tempToSpecialString(-40.0));
        assertEquals("003535", settings.tempToSpecialString(25.5));

        settings.highAlarmValue = 20.0;
        settings.lowAlarmValue = -40.0;
        // With Fahrenheit set, 20 °C becomes 68 °F, and -40 stays -40, where the two scales meet.
        settings.convertTempValues();
        assertEquals(68.0, settings.highAlarmValue, 0);
        assertEquals(-40.0, settings.lowAlarmValue, 0);
        settings.tempScale = Settings.CELSIUS;
        settings.highAlarmValue = 257.0;
        // Back in Celsius, 257 °F gives 125 °C and -40 again stays.
        settings.convertTempValues();
        assertEquals(125.0, settings.highAlarmValue, 0);
        assertEquals(-40.0, settings.lowAlarmValue, 0);

        int[] intervals = {43200, 86400, 604800};
        // Returns the index of the value, or 0 when the value is not in the array.
        assertEquals(2, settings.find_current_position(intervals, 604800));
        assertEquals(0, settings.find_current_position(intervals, 1234));
    }

    @Test
    public void temperaturesAndDatesAreFormattedForReading() {
        Notifications notifications = new Notifications();
        // The plus sign and a leading zero are dropped but a minus sign is kept; text that is not
        // a number comes back unchanged.
        assertEquals("25.0°C", notifications.getTempString("+25.0°C"));
        assertEquals("-5.5°F", notifications.getTempString("-05.5°F"));
        assertEquals("+ab°C", notifications.getTempString("+ab°C"));
        // "dd/MM/yyyy, HH:mm" is rewritten time first, and text without that shape gives "Date
        // format error".
        assertEquals("10:30 AM, 17 Dec 2026", notifications.formatDateString("17/12/2026, 10:30"));
        assertEquals("Date format error", notifications.formatDateString("10:30"));
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSidesLarger() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 400;
        options.outHeight = 300;
        // Asking for the full size keeps a factor of 1. For 100×100, a factor of 2 leaves 200×150,
        // while 4 would give 100×75, which is too short. For 40×30, a factor of 8 leaves 50×37,
        // still larger on both sides.
        assertEquals(1, Globals.calculateInSampleSize(options, 400, 300));
        assertEquals(2, Globals.calculateInSampleSize(options, 100, 100));
        assertEquals(8, Globals.calculateInSampleSize(options, 40, 30));
    }
}
