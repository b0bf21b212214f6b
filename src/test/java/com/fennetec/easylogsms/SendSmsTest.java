/*
 * Drives the Send_SMS activity the way Settings opens it and checks what it sends and how it
 * reacts. openAndSend stores a logger and sets the SEND_SMS permission, then launches Send_SMS
 * with the number, name and message extras and presses the view button twice, first OK and then
 * Send. Each test then reads the last SMS from the shadow SmsManager, answers the SENT intent
 * through sentResult, or delivers a reply with receiveSms. It then checks the status text, the
 * flipper page and the waiting flags in Globals.
 */
package com.fennetec.easylogsms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import static com.fennetec.easylogsms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {

    /**
     * Destination for every send; the reply in the reply test comes from these same digits, so it
     * matches the number that Globals records as waited on.
     */
    static final String NUMBER = "447700900123";

    /** A setup message as Settings builds it, with a start delay chosen so that its CRC has fewer than 5 digits. */
    static String setupMessage() {
        // The head is 18 + 66 + 22 + 8 = 114 characters and the tail is 8 + 17 + 12 + 1 = 38, so
        // with the 8-digit delay the message is 160 characters. This is the layout SettingsTest
        // checks on Settings' own output.
        String head = String.format("%-18s%-66s", "1Fridge;", "447700900999") + "3001003480003280001001" + "00604800";
        String tail = "00000060" + "20261217103000+00" + "001004000020" + "0";
        String message = null;
        // The null test forces the first pass. Each pass tries the next delay until the CRC is
        // below 10000, so its %05d form starts with "0", as the first test asserts.
        for (int delay = 1800; message == null || Send_SMS.GenerateChecksumCRC16(message.getBytes()) >= 10000; delay++) {
            message = head + String.format("%08d", delay) + tail;
        }
        return message;
    }

    String message = setupMessage();
    Send_SMS send;

    /** Opens Send_SMS as Settings does and presses OK, then Send. */
    void openAndSend(boolean granted) {
        // Clears any earlier send so that sentSms() is null unless this call sent something.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Stores a logger with the destination number, as Home would have saved it.
        storeLoggers("[{\"Number\":\"" + NUMBER + "\",\"Name\":\"Fridge\",\"Type\":false,\"Notes\":\"\",\"IMEI\":\"\"}]");
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        }
        send = Robolectric.buildActivity(Send_SMS.class, new Intent()
                .putExtra("mobileNumber", NUMBER).putExtra("mobileName", "Fridge").putExtra("mobileMessage", message)).setup().get();
        // Before any click the flipper shows page 0.
        assertEquals(0, send.smsActionFlipper.getDisplayedChild());
        // The one-second idle ends the 500 ms button lockout so that the next click is handled.
        idle(1);
        send.viewButton.performClick();
        // The first click only relabels the button; the second click sends.
        assertEquals("Send", send.viewButton.getText().toString());
        idle(1);
        send.viewButton.performClick();
    }

    ShadowSmsManager.TextSmsParams sentSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The radio's answer to the SENT PendingIntent. */
    void sentResult(int resultCode) {
        // An ordered broadcast carries resultCode as its initial result, so the SENT receiver
        // reads it as the radio's answer. idle(0) then runs the work that the receiver queued.
        send.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, resultCode, null, null);
        idle(0);
    }

    @Test
    public void sendsTheEncryptedMessageWithItsPaddedChecksum() {
        openAndSend(true);
        assertEquals(1, send.smsActionFlipper.getDisplayedChild());
        assertEquals(NUMBER, sentSms().getDestinationAddress());
        // The checksum is the CRC of the unmodified message, padded to five digits.
        String checksum = String.format("%05d", Send_SMS.GenerateChecksumCRC16(message.getBytes()));
        assertTrue(checksum.startsWith("0"));
        // The expected plain text puts the checksum in characters 79 to 83, which are the last
        // five characters of the blank number field. The whole text is then encrypted.
        String plain = message.substring(0, 79) + checksum + message.substring(84);
        assertEquals(Message_Encryption.Encrypt_SMS(plain), sentSms().getText());
        assertEquals("Sending", send.syncText.getText().toString());
    }

    @Test
    public void sendsOnlyOnceSendSmsIsGranted() {
        openAndSend(false);
        assertNull(sentSms());
        // With the permission denied, nothing is sent and SEND_SMS is requested.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(send).getLastRequestedPermission().requestedPermissions[0]);
        String[] permissions = {Manifest.permission.SEND_SMS};
        // The test answers with request code 5. A denied result still sends nothing, and only the
        // granted result sends.
        send.onRequestPermissionsResult(5, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(sentSms());
        send.onRequestPermissionsResult(5, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(NUMBER, sentSms().getDestinationAddress());
    }

    @Test
    public void sentThenLoggerReplyShowsViewWhichOpensTheReply() {
        openAndSend(true);
        sentResult(Activity.RESULT_OK);
        assertTrue(send.syncText.getText().toString().startsWith("SMS sent"));
        assertEquals(2, send.smsActionFlipper.getDisplayedChild());
        // Once the SENT result is OK, Globals waits for a text from the destination number.
        assertTrue(globals().waitingForText);
        assertEquals(NUMBER, globals().waitingForNumber);

        // The reply's second line is "Setup complete". It clears the wait, and a second later the
        // success page shows with the view button.
        receiveSms("447700900123", "Fridge\nSetup complete\nV: 1.02\nSN: 12345");
        assertFalse(globals().waitingForText);
        assertNull(globals().waitingForNumber);
        idle(1);
        assertEquals("SMS received", send.syncText.getText().toString());
        assertEquals(3, send.smsActionFlipper.getDisplayedChild());
        assertEquals(View.VISIBLE, send.viewButton.getVisibility());

        idle(1);
        send.viewButton.performClick();
        Intent view = shadowOf(send).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), view.getComponent().getClassName());
        // The view button opens Notifications with the file that the reply was saved to.
        assertEquals(globals().latestFilename, view.getStringExtra("filename"));
        assertTrue(globals().latestFilename.endsWith("_Setup Complete.txt"));
    }

    @Test
    public void noReplyWithinTheWaitFails() {
        openAndSend(true);
        sentResult(Activity.RESULT_OK);
        // The wait is still open 299 seconds after the SENT result.
        idle(299);
        assertTrue(globals().waitingForText);
        // By 302 seconds the wait has timed out, the failure page shows and the flag is cleared.
        idle(3);
        assertEquals("SMS failed", send.syncText.getText().toString());
        assertEquals(4, send.smsActionFlipper.getDisplayedChild());
        assertFalse(globals().waitingForText);
    }

    @Test
    public void sendErrorsShowTheirTextAndFailure() {
        openAndSend(true);
        int[] codes = {SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NO_SERVICE,
                SmsManager.RESULT_ERROR_NULL_PDU, SmsManager.RESULT_ERROR_RADIO_OFF};
        String[] texts = {"Generic failure", "No service", "Null PDU", "Radio off"};
        for (int i = 0; i < codes.length; i++) {
            // The flipper is reset to the sending page before each code, so the move to page 4 is
            // shown to come from that code alone.
            send.smsActionFlipper.setDisplayedChild(1);
            sentResult(codes[i]);
            assertEquals(texts[i], send.syncText.getText().toString());
            assertEquals(4, send.smsActionFlipper.getDisplayedChild());
        }
        assertFalse(globals().waitingForText);
    }
}
