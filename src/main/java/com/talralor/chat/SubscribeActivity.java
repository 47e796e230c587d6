package com.talralor.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * Subscription by PIN. One request has the offers server send a PIN by SMS, and a second confirms
 * the typed PIN. Only an "OK" reply to the confirm marks the subscription active and closes the
 * screen.
 */
public class SubscribeActivity extends Activity {

    SharedPreferences SP;
    EditText pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        pin = (EditText) findViewById(R.id.subscribe_pin);
    }

    // the home screen below stays closed while unpaid: Back leaves the app
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    public void onClickSendPin(View v) {
        new OffersRequest(false).execute(MainActivity.sendPinUrl);
    }

    public void onClickOk(View v) {
        // The typed text replaces the <PIN> placeholder as is.
        new OffersRequest(true).execute(MainActivity.checkPinUrl.replace("<PIN>", pin.getText().toString()));
    }

    // GET to the offers server: sendPinUrl asks for a PIN, checkPinUrl confirms it
    private class OffersRequest extends AsyncTask<String, Void, String> {
        boolean confirm;

        OffersRequest(boolean confirm) {
            this.confirm = confirm;
        }

        @Override
        protected String doInBackground(String... args) {
            // Both requests fill <PHONE> and <OPERATOR> from the stored preferences.
            String url = args[0].replace("<PHONE>", Utils.getData(SP, "phone")).replace("<OPERATOR>", Utils.getData(SP, "operator"));
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter("http.useragent", MainActivity.userAgent);
                // Trimmed so a reply with trailing whitespace or a newline still matches "OK".
                return EntityUtils.toString(httpclient.execute(new HttpGet(url)).getEntity()).trim();
            } catch (Exception e) {
                Log.e("APP", "APP: exception: " + e.toString());
                // An error returns "", which onPostExecute shows as a failure.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.equals("OK")) {
                Toast.makeText(SubscribeActivity.this, confirm ? "PIN incorrecto" : "No se pudo enviar el PIN", Toast.LENGTH_SHORT).show();
            } else if (confirm) {
                Utils.persistData(SP, "subscription_status", "1");
                // Stored as milliseconds since the epoch, as a string.
                Utils.persistData(SP, "subscription_checked_at", String.valueOf(System.currentTimeMillis()));
                finish();
            } else {
                Toast.makeText(SubscribeActivity.this, "Te enviamos un PIN por SMS", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
