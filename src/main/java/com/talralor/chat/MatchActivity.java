/*
 * Shows a mutual-match screen: the local user's own picture beside the matched user's thumbnail,
 * with a button that opens a private chat. onCreate loads the matched user from DatabaseHelper by
 * the "matchedUserId" extra and shows its thumbnail from the path Utils.getUserThumbLocalPath
 * builds. It also copies the user's fields into peerUser, which startChat later hands to
 * PrivateActivity. SP and the image views must be set before setProfilePicture runs, since it
 * reads both. Analytics records a screen view in onCreate and the stop in onStop.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MatchActivity extends Activity {

	SharedPreferences SP;
	DatabaseHelper db;
	Utils utils;
	Button startChat;
	ImageView myImage;
	ImageView theirImage;
	private DisplayImageOptions options;			// image picture options
	ImageLoader imageLoader;				// image cache loader class
	/**
	 * Built once in onCreate from the database row; its id is the server user id, not the local
	 * row id used for the thumbnail path.
	 */
	OnlineUser peerUser;

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// GA screen view
		Tracker v3EasyTracker = EasyTracker.getInstance(this);
		// Sets the screen name parameter so the app view sent next is counted under "Flechazo".
		v3EasyTracker.set("&cd", "Flechazo");
		v3EasyTracker.send(MapBuilder.createAppView().build());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match);

		imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_no_picture_no_gender_ed)	// resource or drawable
		.showImageForEmptyUri(R.drawable.ic_no_picture_no_gender_ed)	// resource or drawable
		.showImageOnFail(R.drawable.ic_no_picture_no_gender_ed)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();

		// The extra is read without a check, so the starting intent has to carry matchedUserId.
		String matchedUserId = getIntent().getExtras().getString("matchedUserId");
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		db = DatabaseHelper.getInstance(getApplicationContext());

		UserModel matchedUser = db.getUser("id", matchedUserId);
		
		utils = new Utils(this);
		myImage = (ImageView) findViewById(R.id.match_user1);
		theirImage = (ImageView) findViewById(R.id.match_user2);
		startChat = (Button) findViewById(R.id.match_start_chat);

		((TextView) findViewById(R.id.match_label1)).setTypeface(utils.robotoBlack); 
		((TextView) findViewById(R.id.match_label2)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.match_label2)).setText("Vos y "+matchedUser.getName()+" se gustaron mútuamente");

		this.setProfilePicture();

		Log.i("APP", "APP: image matched: file://"+Utils.getUserThumbLocalPath(SP, matchedUser.getId()));

		// The thumbnail comes from the local file path keyed by the local id, not from the
		// pictureThumb value copied into peerUser below.
		imageLoader.displayImage("file://"+Utils.getUserThumbLocalPath(SP, matchedUser.getId()), theirImage);

		peerUser = new OnlineUser();
		peerUser.setId(matchedUser.getServerUserId());
		peerUser.setUserName(matchedUser.getName());
		peerUser.setStatus(matchedUser.getStatus());
		peerUser.setPictureThumb(matchedUser.getPictureThumb());
		peerUser.setPictureOriginal(matchedUser.getPictureOriginal());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the action bar shows no menu items.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Passes peerUser as an intent extra, so OnlineUser has to be Parcelable or Serializable; the
	 * View argument is unused.
	 */
	public void startChat(View v) {
		Intent i = new Intent(getBaseContext(), PrivateActivity.class);
        
    	i.putExtra("peerUser", peerUser);
    	i.putExtra("fromNotification", false);
        startActivity(i);
	}

	/**
	 * Shows the saved profile picture URI if one is stored; otherwise picks a placeholder by the
	 * stored gender: "F" gives the female one, any other value the male one, and "null" the
	 * genderless one.
	 */
	public void setProfilePicture() {
		// check if user already uploaded an image
		if (!Utils.getData(SP, "profile_picture_path").equals("null")) {	
			myImage.setImageURI(Uri.parse(Utils.getData(SP, "profile_picture_path")));
		}
		else {
			Log.i("info", "APP: GET profile_picture_path is null ");
			String gender = Utils.getData(SP, "gender");
			Log.i("info", "APP: gender is " + gender);
			if ( !gender.equals("null") ) {
				if (gender.equals("F")) {
					myImage.setImageResource(R.drawable.ic_no_picture_female_ed);	
				}
				else {
					myImage.setImageResource(R.drawable.ic_no_picture_male_ed);	
				} 
			}
			else {
				myImage.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
			}
		}
	}

}
