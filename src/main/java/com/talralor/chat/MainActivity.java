package com.talralor.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;

/**
 * Entry screen that only routes: it sends the user through the registration steps still missing
 * from default shared preferences, or on to the chat.
 */
public class MainActivity extends Activity {
	
	/**
	 * Built once, when the class loads, from the device name and the Android release.
	 */
	public static String userAgent = "-ChateApp/1.3.3 User Client- Brand=" + Utils.getDeviceName() + " Android=" + Build.VERSION.RELEASE;
	public static String server = "https://www.messenger-service.example/";
	public static String wsServer = "ws://203.0.113.10:63001";
	public static String heServerUrl = "http://offers.example/";
	public static String claroWifiNotif = "http://offers.example/?phone=<PHONE>";
	public static String appShortNumber = "5050";
	public static String claroMessageToShortNumber = "chat";
	/**
	 * The <PHONE>, <OPERATOR> and <PIN> tokens in these URL templates must be replaced before a
	 * request is made.
	 */
	public static String subscriptionCheckUrl = "http://offers.example/chat/exits_subscription.php?phone=<PHONE>&operator=<OPERATOR>";
	public static String sendPinUrl = "http://offers.example/chat/numero.php?phone=<PHONE>&operator=<OPERATOR>";
	public static String checkPinUrl = "http://offers.example/chat/confirm.php?phone=<PHONE>&operator=<OPERATOR>&pin=<PIN>";
	DatabaseHelper db;
	SharedPreferences SP;

	@Override 
	protected void onResume(){
		super.onResume();
		if (getData("phone") != "null" && getData("username") != "null" && getData("gender") != "null") {
			startChat();
		}		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		setContentView(R.layout.activity_main);

		// SP must be set before the first getData or persistData call, because both read it.
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		db = DatabaseHelper.getInstance(getApplicationContext());

		// clear all data on first run 
		if (getData("first_run").equals("null")) {
			Log.i("APP", "APP FIRST RUN");

			// The flag is written before the wipe, so the mychat folder is cleared only while
			// first_run is unset, even if deleting fails.
			persistData("first_run", "1");

			String path = Environment.getExternalStorageDirectory() + File.separator + "mychat";
			File dir = new File(path);

			deleteRecursive(dir);

		}

		// Create App directories to store data
		if (!checkDirectory("app_path", "mychat") || 
			!checkDirectory("media_path", "mychat/media")  || 
			!checkDirectory("user_thumbs_path", "mychat/user_thumbs") || 
			!checkDirectory("tmp_path", "mychat/tmp") || 
			!checkDirectory("chat_thumbs_path", "mychat/chat_thumbs") || 
			!checkDirectory("chat_original_thumbs_path", "mychat/chat_big_thumbs")) {

			// The || chain stops at the first directory that fails, so the directories after it
			// are neither created nor stored in preferences.
			Toast.makeText(this, "No se pudo crear directorio de la app", Toast.LENGTH_SHORT).show();
		}

		// set settings
		this.setConfigVariables();

		// Registration order is phone, then PIN confirmation (pin_ok "1"), then username, then
		// gender and birth date. When all are set nothing starts here, and onResume opens the
		// chat.
		if (getData("phone") != "null") {
			if (getData("username") != "null") {
				if ( getData("gender") == "null" || getData("birth_date") == "null" ) {
		    		// Get gender and birth date
		    		Intent getGenderBirthDateIntent = new Intent(getApplicationContext(), GetGenderActivity.class);
		    		// Every step uses request code 0, so onActivityResult tells the steps apart by
		    		// resultCode alone.
		    		startActivityForResult(getGenderBirthDateIntent, 0);
		    	}
			}
			else {
				// if PIN Validation was successfull, get username
				if (getData("pin_ok").equals("1")) {
					// get username
					Intent getUsernameIntent = new Intent(getApplicationContext(), GetUsernameActivity.class);
			    	startActivityForResult(getUsernameIntent, 0);
				}
				else {
					Intent getPhoneIntent = new Intent(getApplicationContext(), GetPhoneActivity.class);
					getPhoneIntent.putExtra("called_from", "main_activity"); //VALIDAR NUM e ingresar credenciales
		    		startActivityForResult(getPhoneIntent, 0);
				}
			}
		}
		else {
			Intent getPhoneIntent = new Intent(getApplicationContext(), GetPhoneActivity.class);
				getPhoneIntent.putExtra("called_from", "main_activity");
			startActivityForResult(getPhoneIntent, 0);
		}
	}

	/**
	 * Children are deleted before their directory because File.delete removes only empty
	 * directories.
	 */
	void deleteRecursive(File fileOrDirectory) {
		
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}

	// Store default settings when they are still missing
	private void setConfigVariables() {
		// News / Notifications
		if (getData("config_notifications") == "null") {
			persistData("config_notifications", "1");
		}
		
		// Chat
		if (getData("config_chat_time_out") == "null") {
			persistData("config_chat_time_out", "5");
		}
	}


	// Create directory to store user files
	public boolean checkDirectory(String localName, String dirName) {
		// Returns false only when the directory was missing and mkdirs failed. In every other case
		// the path is stored under localName.
		boolean created_ok = true;
		// Where are we going to store our files
		String path = Environment.getExternalStorageDirectory() + File.separator + dirName;
		File appDir = new File(path);

		if (!appDir.exists() && !appDir.isDirectory()) {
			// create app dir
			if (appDir.mkdirs()) {
				Log.i("CreateDir","App dir created");
				persistData(localName, path);
			} 
			else {
				Log.w("CreateDir", "Unable to create app dir!");
				created_ok = false;
			}
		} 
		else {
			Log.i("CreateDir","App dir already exists");
			persistData(localName, path);
		}

		return created_ok;
	}

	// This screen only routes: it finishes once the chat is started, so it is not resumed
	// (which would start the chat again) nor returned to.
	public void startChat () {
		Intent chatIntent = new Intent(getApplicationContext(), TabsActivity.class);
    	startActivityForResult(chatIntent, 0);
		finish();
	}

	/**
	 * Get and save Username when user finish entering username info
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/*
		 *  Get Info from Intents
		 */

		// This is the username typed
		if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK must carry a "username" extra; data is read without a null check.
			saveUsername(data.getExtras().getString("username") );
	    	// Capturar género y fecha nac
	    	Intent getGenderIntent = new Intent(getApplicationContext(), GetGenderActivity.class);
	    	startActivityForResult(getGenderIntent, 0);
		}

		// Ask for the username again
		else if (resultCode == 2) {
			// Capturar username
	    	Intent getUsernameIntent = new Intent(getApplicationContext(), GetUsernameActivity.class);
	    	// Result code 2 asks for the username again.
	    	startActivityForResult(getUsernameIntent, 0);

		}

		// This is gender and birth date
		else if (resultCode == 3) {

			// An empty gender saves nothing and starts nothing, so the chat opens only after a
			// non-empty gender.
			if (!data.getExtras().getString("gender").equals("")) {
				saveGender( data.getExtras().getString("gender") );
				saveBirthDate( data.getExtras().getString("birth_date") );
				startChat();
			}
			

		}
		// Ask for the phone number again
		else if (resultCode == 4) {
			// Capturar phone number
	    	Intent getPhoneIntent = new Intent(getApplicationContext(), GetPhoneActivity.class);
			getPhoneIntent.putExtra("called_from", "main_activity"); //VALIDAR NUM e ingresar credenciales
	    	// Result code 4 restarts the flow at the phone screen.
	    	startActivityForResult(getPhoneIntent, 0);
		}
		
	}

	public void persistData(String varName, String varValue) {
		SharedPreferences.Editor editor = SP.edit();
		editor.putString(varName, varValue);							
		// commit() writes synchronously and returns only after the write.
		editor.commit();
	}

	public void saveUsername(String username) {
		Log.i("info", "Will save username with value: " + username.toString());
		SharedPreferences.Editor editor = SP.edit();
		editor.putString("username", username);				// first parameters is the "key"				
		editor.commit();
	}

	public void saveGender(String gender) {
		SharedPreferences.Editor editor = SP.edit();
		editor.putString("gender", gender);				// first parameters is the "key"				
		editor.commit();
	}

	public void saveBirthDate(String birthDate) {
		SharedPreferences.Editor editor = SP.edit();
		editor.putString("birth_date", birthDate);				// first parameters is the "key"				
		editor.commit();
	}

	public String getData(String varName) {
		// A missing key returns the text "null", the sentinel every check compares against. A
		// stored value of "null" therefore reads as unset.
		String varData = SP.getString(varName, "null");
		
		Log.i("APP", "APP getData. " + varName + " = " + varData);
		return varData;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a progress dialog, waits three seconds in the background and then starts the chat; it
	 * stores nothing itself.
	 */
	private class SaveUsername extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog = new ProgressDialog(MainActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Guardando username");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			Boolean saved_ok = true;
			try {
				
				Thread.sleep(3000);

			} catch (Exception e) {
				Log.e("tag", "error", e);
				saved_ok = false;
			}
			return saved_ok;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// The chat starts whatever doInBackground returned.
			MainActivity.this.startChat();
	    }
	}
}
