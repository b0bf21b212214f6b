package com.fennetec.easylogsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class IncomingSms extends BroadcastReceiver {

    // Get the object of SmsManager
    final SmsManager sms = SmsManager.getDefault();
    Globals mGlobals;
    List<SMSdevice> deviceList;

    public void onReceive(Context context, Intent intent) {
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
        try
        {
            mGlobals = (Globals)context.getApplicationContext();
            mGlobals.startup();
            deviceList = mGlobals.getStoredDevices(context);
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                String message = "";
                for (Object aPdusObj : pdusObj)
                {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                    String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                    phoneNumber = phoneNumber.replaceAll("[^0-9.]", ""); //Keep only digits and decimal points

                    //We only match the last 7 digits of the Number, just in case the spaces don't come out right
                    String peerShortNum = phoneNumber.substring(phoneNumber.length() - 7);

                    // The parts of a long SMS come in one broadcast: handle the whole text after the last part.
                    message += currentMessage.getDisplayMessageBody();
                    if (aPdusObj != pdusObj[pdusObj.length - 1]) continue;
                    for(int i = 0; i < deviceList.size(); i++)
                    {
                        SMSdevice device = deviceList.get(i);
                        String deviceShortNum = device.Number.substring(device.Number.length() - 7);
                        if(deviceShortNum.contains(peerShortNum) || peerShortNum.contains(deviceShortNum))
                        {
                            Calendar Today = Calendar.getInstance();

                            String fileType = extractFileTypeFromMessage(message);
                            if(fileType.equals("Unknown") == false)
                            {
                               String filename = mGlobals.saveNewMessage(device.Name, device.Number, message, fileType, Today.getTimeInMillis());
                               mGlobals.latestFilename = filename;
                               mGlobals.start_notification(filename);
                            }
                            if(mGlobals.waitingForNumber != null && (deviceShortNum.contains(mGlobals.waitingForNumber) || mGlobals.waitingForNumber.contains(deviceShortNum))) {
                                if(fileType.equals("Setup Complete") || fileType.equals("Not Setup") || fileType.equals("Updated") || fileType.equals("No Message"))
                                {
                                    // Stop waiting for update.
                                    mGlobals.waitingForText = false;
                                    mGlobals.waitingForNumber = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("SmsReceiver", "Exception smsReceiver" +e);
        }
    }
    String extractFileTypeFromMessage(String Message)
    {
        // Temp Alarm, Battery Alarm, Summary, Setup Complete, Not Setup, Updated, No Message
        String line2 = Message.split("\n")[1];
        line2 = line2.toUpperCase();

        if(line2.contains("A1: ")) // Temp Alarm Message
        {
            return "Temp Alarm";
        }
        else if(line2.contains("BAT: LOW")) // Battery Alarm
        {
            return "Battery Alarm";
        }
        else if(line2.contains("(UTC")) // Message contains date/time, must be a daily summary.
        {
            return "Summary";
        }
        else if(line2.contains("SETUP COMPLETE"))
        {
            return "Setup Complete";
        }
        else if(line2.contains("DATE AND TIME UPDATED.")) // Basic update message, device not setup yet
        {
            return "Not Setup";
        }
        else if(line2.contains("DATE AND TIME UPDATED")) // Basic update message, device already setup.
        {
            return "Updated";
        }
        else if(line2.contains("NO SMS RXD")) // Failed update message.
        {
            return "No Message";
        }
        else if(line2.contains("NO MESSAGE")) //Failed update message.
        {
            return "No Message";
        }
        else
        {
            return "Unknown";
        }
    }
}
