package com.talralor.chat;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateUsernamesService extends IntentService {

    public UpdateUsernamesService() {
        super("UpdateUsernamesService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
        String uid = workIntent.getStringExtra("uid");
        String myName = Utils.getData(SP, "username");

        for (UserModel user : db.getAllUsers()) {
            if (user.getName().equals(myName)) {
                continue;
            }
            String result = Utils.postData(MainActivity.server + "users/get_profile", "uid=" + uid + "&user_id=" + user.getServerUserId());
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result);
            if (doc == null) {
                continue;
            }
            String username = parser.getValue((Element) doc.getElementsByTagName("users").item(0), "username");
            if (!username.equals(user.getName())) {
                Log.i("APP", "APP: username changed for user " + user.getId() + ": " + username);
                user.setName(username);
                db.updateUser(user);
            }
        }
    }
}
