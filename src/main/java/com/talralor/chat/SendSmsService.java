package com.talralor.chat;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

// Sends the text of extra "message" to extra "shortNumber"; GetPhoneActivity polls messageSent.
public class SendSmsService extends IntentService {
    /**
     * Volatile so a poller on another thread sees the write. This class never resets it, so after
     * one success it stays true for the life of the process.
     */
    public static volatile boolean messageSent = false;

    public SendSmsService() {
        super("SendSmsService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String shortNumber = workIntent.getStringExtra("shortNumber");
        String message = workIntent.getStringExtra("message");
        try {
            // With no sent or delivery intents, success only means this call did not throw.
            SmsManager.getDefault().sendTextMessage(shortNumber, null, message, null, null);
            messageSent = true;
            Log.i("APP", "APP: SMS sent to " + shortNumber);
        } catch (Exception e) {
            Log.e("APP", "APP: SMS not sent: " + e.toString());
        }
    }
}
