package com.fennetec.easylogsms;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests. */
class TestSupport {

    static Globals globals() {
        return (Globals) RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper after the given seconds (also ends the 500 ms button lockout). */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the entry at position in the latest Globals.newOptionListview dialog. */
    static void pickOption(int position) {
        ListView list = dialog().findViewById(R.id.option_listview);
        shadowOf(list).performItemClick(position);
        idle(1);
    }

    /** Clicks the first button below root whose text is the given text. */
    static boolean clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stores the loggers as Home saves them. */
    static void storeLoggers(String json) {
        globals().startup();
        globals().prefs.edit().putString("deviceList", json).commit();
    }

    /** Delivers an SMS as the phone does: an SMS_RECEIVED broadcast whose "pdus" hold an SMS-DELIVER PDU per part. */
    static void receiveSms(String fromNumber, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int part = 0; part < parts.length; part++) {
            pdus[part] = pdu(fromNumber, parts[part]);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle(0);
    }

    static byte[] pdu(String fromNumber, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                        // no SMSC address
        pdu.write(0x04);                        // SMS-DELIVER
        pdu.write(fromNumber.length());
        pdu.write(0x91);                        // international number
        String digits = fromNumber.length() % 2 == 0 ? fromNumber : fromNumber + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);                        // protocol id
        pdu.write(0x08);                        // UCS-2
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x01, 0x03, 0x00, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
