package com.talralor.chat;

import HttpFileUpload.HttpFileUpload_2;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Uploads the new profile picture. "pictureUploadPending" stays "1", with both paths stored, until
 * the server accepts it, so TabsActivity starts this service again on its next start.
 */
public class UpdatePictureService extends IntentService {

    public UpdatePictureService() {
        super("UpdatePictureService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String uid = workIntent.getStringExtra("uid");
        String imageFullPath = workIntent.getStringExtra("imageFullPath");

        // The paths and the pending flag are saved before the upload, so a failed send or a killed
        // process leaves what a retry needs.
        Utils.persistData(SP, "imageFullPath", imageFullPath);
        Utils.persistData(SP, "imageSmallFullPath", workIntent.getStringExtra("imageSmallFullPath"));
        Utils.persistData(SP, "pictureUploadPending", "1");

        boolean sent = false;
        try {
            FileInputStream fstrm = new FileInputStream(imageFullPath);
            HttpFileUpload_2 hfu = new HttpFileUpload_2(MainActivity.server + "users/upload_picture", "my file title", "my file description", uid);
            sent = hfu.Send_Now(fstrm);
        } catch (FileNotFoundException e) {
            Log.i("APP", "APP: UpdatePictureService. File not found: " + imageFullPath);
        }

        Log.i("APP", "APP: UpdatePictureService. Picture sent: " + sent);
        // Only a send the server accepts clears the flag.
        if (sent) {
            Utils.persistData(SP, "pictureUploadPending", "0");
        }
    }
}
