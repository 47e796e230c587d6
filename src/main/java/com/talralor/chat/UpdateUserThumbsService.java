/*
 * Refreshes stored users' pictures from the server. The pass walks every stored user except the
 * one whose id came with the intent, fetches that user's server profile through getProfile, and
 * compares its picture_version with the stored one. On any difference it rewrites both picture
 * URLs and the version in the database, then starts a background thumbnail download.
 * UpdateUsernamesService reuses getProfile. The IntentService worker handles queued intents one
 * after another, off the main thread.
 */
package com.talralor.chat;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateUserThumbsService extends IntentService {

    public UpdateUserThumbsService() {
        super("UpdateUserThumbsService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
        String uid = workIntent.getStringExtra("uid");
        // Defaults to 0 when the extra is missing, and then only a user whose id is 0 is skipped.
        int localUserId = workIntent.getIntExtra("localUserId", 0);
        XMLParser parser = new XMLParser();

        for (UserModel user : db.getAllUsers()) {
            if (user.getId() == localUserId) {
                continue;
            }
            Element e = getProfile(uid, user);
            if (e == null) {
                continue;
            }
            // An element without picture_version gives "" from getValue, and parseInt then throws,
            // which ends the rest of the pass.
            int pictureVersion = Integer.parseInt(parser.getValue(e, "picture_version"));
            if (pictureVersion != user.getPictureVersion()) {
                Log.i("APP", "APP: new picture version for user " + user.getId());
                // Both URLs are stored with the server address in front, so they can be opened
                // directly.
                user.setPictureThumb(MainActivity.server + parser.getValue(e, "picture_thumb"));
                user.setPictureOriginal(MainActivity.server + parser.getValue(e, "picture_original"));
                user.setPictureVersion(pictureVersion);
                // The row is saved before the download starts, and the download runs on its own
                // thread, so the database holds the new version even if fetching the thumb fails.
                db.updateUser(user);
                // The server prefix is stripped again because the download endpoint takes the
                // server-relative path. chat=false writes the file under the local user id.
                Utils.downloadThumbForUserViaPost(SP, user.getId(), user.getPictureThumb().replace(MainActivity.server, ""), false);
            }
        }
    }

    // users/get_profile of a local user; null when the answer is no XML
    static Element getProfile(String uid, UserModel user) {
        // Sends the user's server id, not the local row id.
        String result = Utils.postData(MainActivity.server + "users/get_profile", "uid=" + uid + "&user_id=" + user.getServerUserId());
        Document doc = new XMLParser().getDomElement(result);
        // This gives null both when the reply is not XML and when it has no users element, since
        // item(0) of an empty list is null.
        return doc == null ? null : (Element) doc.getElementsByTagName("users").item(0);
    }
}
