package com.talralor.chat;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * Gets an instance ID token and posts it to the server. SENT_TOKEN_TO_SERVER records whether the
 * reply was "OK". REGISTRATION_COMPLETE is broadcast on success and on failure.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = InstanceID.getInstance(this).getToken("chat", "GCM", null);
            Log.i("APP", "APP: GCM Registration Token: " + token);

            String parameters = "gcm_id=" + token + "&uid=" + Utils.getData(SP, "uid");
            String result = Utils.postData(MainActivity.server + "users/set_gcm_id", parameters);
            // Any reply other than exactly "OK" counts as not sent.
            SP.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, result.equals("OK")).commit();
        } catch (Exception e) {
            Log.e("APP", "APP: Failed to complete token refresh", e);
            SP.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).commit();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
