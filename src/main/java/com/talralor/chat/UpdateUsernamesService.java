/*
 * Refreshes the display names of stored users from their server profiles, using the same
 * getProfile call as the thumbnail service. A user is skipped when its name equals the locally
 * saved username, or when no profile comes back. Only a name that differs from the server's is
 * written back.
 */
package com.talralor.chat;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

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
        // getData yields the text "null" when no username is saved, so then only a user literally
        // named "null" is skipped.
        String myName = Utils.getData(SP, "username");

        for (UserModel user : db.getAllUsers()) {
            if (user.getName().equals(myName)) {
                continue;
            }
            Element e = UpdateUserThumbsService.getProfile(uid, user);
            if (e == null) {
                continue;
            }
            String username = new XMLParser().getValue(e, "username");
            // A profile without a username tag gives "", which differs from any stored name and
            // overwrites it with an empty one.
            if (!username.equals(user.getName())) {
                Log.i("APP", "APP: username changed for user " + user.getId() + ": " + username);
                user.setName(username);
                db.updateUser(user);
            }
        }
    }
}
