/*
 * Runs the logger setup as a dialog that cannot be cancelled, then sends an encrypted setup SMS
 * and waits for the logger's reply. The "View" button moves through the states OK, Send and View.
 * Each click swaps the instruction text and the LED and hand animations, and Send asks for the
 * SEND_SMS permission before calling sendSMS. sendSMS puts a CRC16 checksum inside the message,
 * encrypts it and sends it. The SENT broadcast then starts a once-a-second heartbeat that polls
 * the shared Globals flags until a reply is marked or the timeout passes.
 */
package com.fennetec.easylogsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fennetec.easylogsms.helpers.PermissionUtils;

import java.nio.charset.Charset;

public class Send_SMS extends Activity {

    /**
     * Application object shared with the rest of the app; the waitingForText and waitingForNumber
     * flags on it are how this screen learns that a reply has arrived.
     */
    Globals mGlobals;

    // Constants defined
    private final static int PERMISSION_SEND_SMS = 5;

    // Mobile details passed in with the starting intent
    String mobileNumber, mobileName, mobileMessage;
    /**
     * Registered in sendSMS and unregistered in onPause and onDestroy, so it only hears the SENT
     * result while this activity is in front.
     */
    BroadcastReceiver sendBroadcastReceiver = new sentReceiver();
    /**
     * These action strings tell the two PendingIntents apart, since both use request code 0; only
     * SENT has a receiver here.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";

    // Widgets defined for this view
    ViewFlipper smsActionFlipper;
    TextView syncText;
    ImageView greenLED, redLED, holdGesture;
    Button closeButton, viewButton;
    /**
     * Number of one-second heartbeat ticks before a reply is given up on, so 300 ticks is about
     * five minutes.
     */
    static int timeoutPeriod = 300;

    // Animation definitions
    Animation handFadeIn, handFadeOut, lowAlpha, singleBlink, doubleBlink;

    // Handler to wait for receipt of response SMS from logger.
    private Handler mHandler = new Handler();

    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs the manifest to declare Globals as the application class.
        mGlobals = (Globals) getApplication();

        //Read the details passed in with the intent.
        Intent ownerMobileNumberIntent = getIntent();
        // The activity must be started with extras that hold mobileNumber, mobileName and
        // mobileMessage; with no extras, getExtras returns null and the next line throws.
        Bundle intentData = ownerMobileNumberIntent.getExtras();
        mobileNumber = intentData.getString("mobileNumber");
        mobileName = intentData.getString("mobileName");
        mobileMessage = intentData.getString("mobileMessage");

        //Inflate the dialog layout.
        LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated without a parent because the AlertDialog below owns it, not the
        // activity's content view.
        View syncLayout = inflater.inflate(R.layout.setup_sync_screen, null);
        smsActionFlipper = (ViewFlipper) syncLayout.findViewById(R.id.smsActionFlipper);

        syncText = (TextView) syncLayout.findViewById(R.id.syncText);
        closeButton = (Button) syncLayout.findViewById(R.id.closeButton);
        viewButton = (Button) syncLayout.findViewById(R.id.viewButton);
        redLED = (ImageView) syncLayout.findViewById(R.id.redLED);
        greenLED = (ImageView) syncLayout.findViewById(R.id.greenLED);
        holdGesture = (ImageView) syncLayout.findViewById(R.id.holdGesture);

        //General setup
        setupAnimations();
        syncText.setText("Hold the status button for 5 seconds then release. The red LED will begin flashing " +
                "once every 5 seconds");
        viewButton.setText("OK");

        //Code to open a low profile alert dialog above the view that it is started from.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setView with zero padding lets the layout fill the dialog edge to edge;
        // setCancelable(false) means only closeButton closes it.
        final AlertDialog dialog = builder.create();
        dialog.setView(syncLayout, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();

        //Close the dialog and finish this activity.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        //Step through the setup instructions, send the SMS, or view the response.
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored whenever clickTimerOK returns false.
                if (mGlobals.clickTimerOK()) {
                    // The button's own label is the state: "OK" shows the second instruction,
                    // "Send" sends the SMS, and "View" opens the saved reply.
                    if (viewButton.getText().equals("View")) {
                        dialog.dismiss();
                        Intent viewNotificationIntent = new Intent(Send_SMS.this, Notifications.class);
                        // latestFilename is read from Globals when the button is clicked, so it
                        // names whatever reply file was stored last.
                        viewNotificationIntent.putExtra("filename", mGlobals.latestFilename);
                        startActivity(viewNotificationIntent);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        finish();
                    } else if (viewButton.getText().equals("OK")) {
                        syncText.setText("Wait until the sounder beeps 3 times to indicate that it is ready " +
                                "to receive a setup SMS then press send");
                        viewButton.setText("Send");
                        redLED.clearAnimation();
                        redLED.startAnimation(lowAlpha);
                        holdGesture.clearAnimation();
                        holdGesture.setVisibility(View.GONE);
                        greenLED.startAnimation(doubleBlink);
                    } else if (viewButton.getText().equals("Send")) {
                        // The pending restartDoubleBlink must be removed too, or the green LED
                        // would start blinking again 4.5 s later.
                        greenLED.clearAnimation();
                        greenLED.removeCallbacks(restartDoubleBlink);
                        greenLED.startAnimation(lowAlpha);
                        // This moves the flipper from child 0 to child 1, the sending page; later
                        // steps jump straight to children 2 (sent), 3 (received) and 4 (failed).
                        smsActionFlipper.showNext();
                        viewButton.setVisibility(View.INVISIBLE);
                        // sendSMS is reached either through SMSAction or through
                        // onRequestPermissionsResult once the permission is granted.
                        // PERMISSION_SEND_SMS is the request code matched there.
                        PermissionUtils.performActionWithPermission(Send_SMS.this, android.Manifest.permission.SEND_SMS, PERMISSION_SEND_SMS, new SMSAction());
                    }
                }
            }
        });
    }

    /**
     * Builds the animations and chains them with listeners: the hand fades in, then fades out
     * while the red LED starts blinking; each double blink of the green LED schedules the next
     * one.
     */
    void setupAnimations() {
        // An alpha of 0 to 0 with setFillAfter keeps a view invisible until another animation
        // replaces it; it is used to turn an LED off.
        lowAlpha = new AlphaAnimation(0, 0);
        lowAlpha.setDuration(0);
        lowAlpha.setFillAfter(true);

        handFadeIn = new AlphaAnimation(0, 1);
        handFadeIn.setDuration(500);

        handFadeOut = new AlphaAnimation(1, 0);
        // The hand stays fully shown for 5 s, then fades over 250 ms, matching the 5-second hold
        // the instructions ask for.
        handFadeOut.setStartOffset(5000);
        handFadeOut.setDuration(250);
        handFadeOut.setFillAfter(true);

        redLED.startAnimation(lowAlpha);
        greenLED.startAnimation(lowAlpha);

        // A 100 ms flash repeating without end, standing for the red LED blinking during pairing.
        singleBlink = new AlphaAnimation(0, 1);
        singleBlink.setDuration(100);
        singleBlink.setStartOffset(5000);
        singleBlink.setRepeatCount(Animation.INFINITE);

        // repeatCount 1 plays the 200 ms flash twice, which makes the double blink.
        doubleBlink = new AlphaAnimation(0, 1);
        doubleBlink.setDuration(200);
        doubleBlink.setRepeatCount(1);

        holdGesture.startAnimation(handFadeIn);

        //Once the hand has faded in, fade it out and start the red LED blinking
        handFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both start together, so the red LED begins blinking when the hand starts its
                // 5-second hold.
                holdGesture.startAnimation(handFadeOut);
                redLED.startAnimation(singleBlink);
            }
        });

        handFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation drops the filled-after state before the view is hidden
                // with GONE.
                holdGesture.clearAnimation();
                holdGesture.setVisibility(View.GONE);
            }
        });

        doubleBlink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the two flashes the LED is turned off, and the pair repeats every 4.5 s
                // until Send removes the callback.
                greenLED.startAnimation(lowAlpha);
                greenLED.postDelayed(restartDoubleBlink, 4500);
            }
        });
    }

    // Restarts the green LED's double blink; taken back when the setup SMS is sent.
    Runnable restartDoubleBlink = new Runnable() {
        public void run() {
            greenLED.startAnimation(doubleBlink);
        }
    };

    /**
     * Needs a message of at least 160 characters, or substring throws. Characters 0–78 and 84–159
     * are kept, and characters 79–83 are replaced by the 5-digit checksum. The checksum is worked
     * out over the whole original message, then the result is encrypted and sent.
     */
    private void sendSMS(String phoneNumber, String message) {
        Intent sendIntent = new Intent(SENT).putExtra("name", "EasyLog SMS");
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sendIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deliverIntent = new Intent(DELIVERED).putExtra("name", "EasyLog SMS");
        PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The receiver is registered before sending, so the SENT broadcast cannot arrive before
        // anything is listening.
        registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));

        SmsManager smsManager = SmsManager.getDefault();

        String completeSMS;

        // Compute checksum and insert it into the SMS before encryption
        int checksumINT;
        String checksumString;
        // The checksum covers the UTF-8 bytes of the message as passed in, before the five
        // characters are overwritten.
        byte[] byteArray = message.getBytes(Charset.forName("UTF-8"));
        checksumINT = GenerateChecksumCRC16(byteArray);
        System.out.println("CRC16-CCITT = " + Integer.toHexString(checksumINT));
        checksumString = Integer.toString(checksumINT);
        
        String partForChecksumChop = message.substring(0, 79);
        String partForChecksum = message.substring(84, 160);

        
        // The CRC is 0 to 65535, so its decimal form has one to five digits; each check adds one
        // leading zero until there are five. For example, 1234 becomes "01234", and 0 needs four
        // passes to become "00000".
        if (checksumString.length() != 5){			//Check for leading zero or two and re-add 
    		checksumString = "0"  + checksumString;
    	}
    	if (checksumString.length() != 5){
    		checksumString = "0"  + checksumString;
    	}
       if (checksumString.length() != 5){
    		checksumString = "0"  + checksumString;
    	}
       if (checksumString.length() != 5){
    		checksumString = "0"  + checksumString;
    	}
       if (checksumString.length() != 5){
    		checksumString = "0"  + checksumString;
    	}
        
        // For a 160-character input, 79 + 5 + 76 gives exactly 160 characters, the length of one
        // plain SMS, before encryption.
        completeSMS = partForChecksumChop + checksumString + partForChecksum;    
       
        //Send the encrypted message
        smsManager.sendTextMessage(phoneNumber, null, Message_Encryption.Encrypt_SMS(completeSMS), sentPI, deliverPI);
        syncText.setText("Sending");
    }

        // CRC16-CCITT checksum
        public static int GenerateChecksumCRC16(byte[] data) {
            int crc = 0x0000; // Initial value
            int polynomial = 0x1021; // 0001 0000 0010 0001  (0, 5, 12) 
            for (byte b : data) {
                for (int i = 0; i < 8; i++) {
                    // The shift binds tighter than &, so this reads bit (7 - i) of the byte. Sign
                    // extension of negative bytes does not reach bits 0–7.
                    boolean bit = ((b   >> (7-i) & 1) == 1);
                    boolean c15 = ((crc >> 15    & 1) == 1);
                    crc <<= 1;
                    // crc can grow past 16 bits in the int. Only bit 15 is tested each step, so
                    // the higher bits never change the result, and the mask below removes them.
                    if (c15 ^ bit) crc ^= polynomial;
                }
            }
              crc &= 0xffff;
                 return (crc);
        }

    int timeCounter = 0;
    /**
     * Runs on the main looper once a second. While waitingForText stays true it counts up to
     * timeoutPeriod and then shows failure. When something else clears the flag, it shows the
     * received page and turns the button into "View".
     */
    private Runnable responseTimeoutHeartbeat = new Runnable() {
        public void run() {
            if (mGlobals.waitingForText) {
                if (timeCounter < timeoutPeriod) {
                    timeCounter++;
                    mHandler.postDelayed(responseTimeoutHeartbeat, 1000);
                }  else {
                    syncText.setText("SMS failed");
                    smsActionFlipper.setDisplayedChild(4);
                    // Clearing the flag on timeout stops the wait from treating a late reply as an
                    // answer to this request.
                    mGlobals.waitingForText = false;
                }
            } else {
                syncText.setText("SMS received");
                smsActionFlipper.setDisplayedChild(3);
                viewButton.setText("View");
                viewButton.setVisibility(View.VISIBLE);
            }
        }
    };

    class sentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result codes not listed here leave the screen as it is, on the sending page.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    syncText.setText("SMS sent - You can wait for the loggers response or close this and view the response later ");
                    smsActionFlipper.setDisplayedChild(2);
                    // Wait for the logger's response SMS
                    mHandler.postDelayed(responseTimeoutHeartbeat, 1000);
                    mGlobals.waitingForNumber = mobileNumber;
                    mGlobals.waitingForText = true;
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    syncText.setText("Generic failure");
                    smsActionFlipper.setDisplayedChild(4);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    syncText.setText("No service");
                    smsActionFlipper.setDisplayedChild(4);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    syncText.setText("Null PDU");
                    smsActionFlipper.setDisplayedChild(4);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    syncText.setText("Radio off");
                    smsActionFlipper.setDisplayedChild(4);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the heartbeat so it does not touch views after the user leaves; the Globals flags
        // stay as they are, so the reply can still be viewed later.
        mHandler.removeCallbacks(responseTimeoutHeartbeat);
        try {
            // unregisterReceiver throws when the receiver is not registered, as happens before any
            // send or on the second call after onPause, so the exception is caught and logged.
            unregisterReceiver(sendBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(sendBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mHandler.removeCallbacks(responseTimeoutHeartbeat);
        Intent returnData = new Intent();
        // The result is RESULT_CANCELED with an empty intent, so a caller waiting on a result sees
        // the setup as abandoned.
        setResult(RESULT_CANCELED, returnData);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked, because just one permission is asked for under
        // this code.
        if (grantResults.length > 0  && requestCode == PERMISSION_SEND_SMS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSMS(mobileNumber, mobileMessage);
            }
        }
    }

    /**
     * The callback PermissionUtils runs when SEND_SMS is already granted; otherwise the send
     * happens in onRequestPermissionsResult.
     */
    class SMSAction implements PermissionUtils.Action
    {
        @Override
        public void run() {
            sendSMS(mobileNumber, mobileMessage);
        }
    }

}
