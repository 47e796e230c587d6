/*
 * Handles the install-referrer broadcast: checks the action and extras, URL-decodes the referrer
 * extra and stores it in default SharedPreferences. From the referrer it derives a source name and
 * a transaction id and stores those too. It then sends a local ACTION_UPDATE_DATA broadcast so
 * listeners inside the app can read the new values. The default source and a transaction id of "0"
 * are written first, and only the matching branches overwrite them.
 */
package com.talralor.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {

    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String KEY_REFERRER = "referrer";
    private static final String REFERRER_DATA = "REFERRER_DATA";
    private static final String UTM_SOURCE = "UTM_SOURCE";
    private static final String TRANSACTION_ID = "TRANSACTION_ID";
    public static final String ACTION_UPDATE_DATA = "ACTION_UPDATE_DATA";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("ReferrerReceiver", "onReceived() called");

        if (null == intent) {
            Log.e("ReferrerReceiver", "Intent is null");
            return;
        }

        // Only the install-referrer action goes on; any other action returns before anything is
        // stored.
        if (!ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            Log.e("ReferrerReceiver", "Wrong action! Expected: " + ACTION_INSTALL_REFERRER + " but was: "
                    + intent.getAction());
            return;
        }
        
        Bundle extras = intent.getExtras();

        // Null extras stop the method before any preference is written.
        if (null == intent.getExtras()) {
            Log.e("ReferrerReceiver", "No data in intent");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        
        String referrer = "";
        
        try {
        	// A missing referrer extra or a bad encoding throws and is caught, leaving referrer
        	// empty, which falls through to the default branch.
        	referrer = URLDecoder.decode((String) extras.get(KEY_REFERRER), "UTF-8");
        } catch (Exception e) {
        	Log.i("ReferrerReceiver", "Exception: " + e.toString());
        	
        }
        

        // This is the referring string from Android Market. It may encode utm_* tracking tags.
        Log.i("ReferrerReceiver", referrer);
        sp.edit().putString(REFERRER_DATA, referrer).apply();
        
        // Set defaul variables just in case where there is not matching for utm_source
        sp.edit().putString(UTM_SOURCE, "Facebook").apply();
    	sp.edit().putString(TRANSACTION_ID, "0").apply();
        
        // Only the second &-separated pair is read, whatever its name. For example, the matched
        // source followed by "&tid=abc" splits into two pairs; the second splits into "tid" and
        // "abc", and "abc" becomes the transaction id. Without a second pair holding "=", the
        // defaults stay.
        if (referrer.contains("utm_source=spirads") == true) {
        	String[] tokens = referrer.split("&");
        	String[] tokens2 = tokens.length > 1 ? tokens[1].split("=") : new String[0];
        	if (tokens2.length > 1) {
        		Log.i("ReferrerReceiver", "utm_source = " + tokens[0]);
        		Log.i("ReferrerReceiver", "transaction_id = " + tokens2[1]);
        		
        		sp.edit().putString(UTM_SOURCE, "Spirads").apply();
        		sp.edit().putString(TRANSACTION_ID, tokens2[1]).apply();
        	}
        }
        else if (referrer.equals("epa") == true) {
        	Log.i("ReferrerReceiver", "utm_source = epa");
        	
        	sp.edit().putString(UTM_SOURCE, "EPA").apply();
        	sp.edit().putString(TRANSACTION_ID, "0").apply();
        }
        else if (referrer.contains("utm_source=google-play&utm_medium=organic") == true) {
        	Log.i("ReferrerReceiver", "utm_source = Facebook");
        	
        	sp.edit().putString(UTM_SOURCE, "Facebook").apply();
        	sp.edit().putString(TRANSACTION_ID, "0").apply();
        }
        else {
        	sp.edit().putString(UTM_SOURCE, "Facebook").apply();
    		sp.edit().putString(TRANSACTION_ID, "0").apply();
        }
        
        // Sending refresh broadcast
 	   	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UPDATE_DATA));
    }
}
