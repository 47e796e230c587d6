/*
 * Verifies the user's phone subscription before letting them continue, choosing one of two paths
 * from the stored operator. For TIGO or PERSONAL it starts a background thread that polls the SMS
 * inbox every two seconds for an unread message from 5050 newer than GetPhoneActivity.time. The
 * thread extracts a four-digit PIN and fills the field, and the user then submits it, which
 * ValidatePin posts to the server. For any other operator, CheckClaroSubscription repeatedly asks
 * the server whether the number is subscribed. Both paths end by setting RESULT_OK with a "pin"
 * extra and finishing, while the polling thread and the UI share stopSmsThread and the progress
 * dialog.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPinActivity extends Activity {
	SharedPreferences SP;
	Utils utils;
	
	EditText pin;
	Button ok;
	TextView callToAction, disclaimer;
	/**
	 * The UI thread writes this in onPause and the polling thread reads it; volatile makes that
	 * write visible to the loop without locking.
	 */
	volatile boolean stopSmsThread = false;
	/**
	 * Created once in onCreate, so onPause and the polling thread's UI runnables use it without a
	 * null check; it is shown and dismissed only on the UI thread.
	 */
	ProgressDialog dialog;
	
	@Override
	protected void onPause(){
		Log.i("APP", "APP: onPause called.");
		super.onPause();
		// Makes the polling loop exit at its next check, at most about two seconds later, because
		// it sleeps before testing the flag. Nothing here clears the flag again, so the loop stays
		// stopped once paused.
		stopSmsThread = true;
		// Dismissed here so the dialog is not left showing while the activity is off screen.
		if (dialog.isShowing())
			dialog.dismiss();
	}
	
	@Override
	protected void onResume(){
		Log.i("APP", "APP: onResume called.");
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.i("APP", "APP: onCreate called.");
		setContentView(R.layout.activity_get_pin);
		
		// Must exist before waitForSms or onPause run, since both use it without checking for
		// null.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		utils = new Utils(this);
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		pin = (EditText) findViewById(R.id.get_pin_pin);
		ok = (Button) findViewById(R.id.get_pin_ok);
		callToAction = (TextView) findViewById(R.id.get_pin_label1);
		callToAction.setVisibility(View.GONE);
		disclaimer = (TextView) findViewById(R.id.get_pin_disclaimer);
		String operator = Utils.getData(SP, "operator");
		Log.i("APP", "APP operator: "+operator);
		// Only these two operators get a PIN by SMS; every other value goes to the server-side
		// subscription check.
		if (operator.equals("TIGO") || operator.equals("PERSONAL")){
			if (operator.equals("TIGO"))
				disclaimer.setText(this.getString(R.string.get_pin_disclaimer_tigo));
			else
				disclaimer.setText(this.getString(R.string.get_pin_disclaimer_personal));
			waitForSms();
		}
		else{
			disclaimer.setText(this.getString(R.string.get_pin_disclaimer_claro));
			new CheckClaroSubscription().execute("");
		}
		setFonts();
	}

	
	public void setFonts(){
		TextView tv = (TextView) findViewById(R.id.get_pin_label1);
		tv.setTypeface(utils.robotoBlack);
		tv = (TextView) findViewById(R.id.get_pin_pin);
		tv.setTypeface(utils.robotoLight);
		tv = (TextView) findViewById(R.id.get_pin_ok);
		tv.setTypeface(utils.robotoLight);
	}
	
	/**
	 * Returns at once; the PIN arrives later through pin.setText, posted to the UI thread.
	 */
	public void waitForSms(){
	    class WaitForSmsThread implements Runnable {
	        public void run() {
	        	 runOnUiThread(new Runnable() {
	                 @Override
	                 public void run() {
	                	 dialog.setMessage("Espera un momento. Recibiendo PIN...");
	             		 dialog.show();
	                 }
	             });
	             // Counts two-second polls; at 20, about 40 seconds, the loop gives up.
	             int ctr = 0;
	        	 while(true) {
		        	 SystemClock.sleep(2000);
		        	 Log.i("APP", "APP: Sleeping for messages ");
		        	 ctr++;
		        	 // On the 20th pass the flag is set before the check below, so that pass exits
		        	 // without reading SMS. The UI runnable replaces the dialog with the
		        	 // call-to-action label.
		        	 if (ctr == 20){
		        		stopSmsThread = true ;
		        		runOnUiThread(new Runnable() {
			                 @Override
			                 public void run() {
			                	 if (dialog.isShowing()){
			                		 dialog.dismiss();
			                		 callToAction.setVisibility(View.VISIBLE);
			                	 }
			                 }
			             });
		        	 }
		        	 if (stopSmsThread){
		        		 Log.i("APP", "APP: stopping thread ");
		        		 break;
		        	 }
		        	 // Any unread 5050 message, of any age, lets the time-filtered lookup run. If
		        	 // only older ones exist, getLatestSmsFrom returns "" and polling continues.
		        	 if (isThereNewSms()){
			        	String smsBody = getLatestSmsFrom("5050", GetPhoneActivity.time);
			        	if (!smsBody.equals("")){
			        		// Group 1 captures exactly the four digits: a body ending "suscripcion
			        		// es 4821" yields "4821".
			        		String codePattern = "Tu PIN para validar tu suscripcion es (\\d\\d\\d\\d)";
			        		Pattern p = Pattern.compile(codePattern);
			        		Matcher m = p.matcher(smsBody);
			        		while (m.find()) {
			        			Log.i("APP", "APP: MESSAGES PIN received");
			        			// Copied to a final local so the UI runnable can capture it.
			        			final String thisPin = m.group(1);
			        			runOnUiThread(new Runnable() {
					                 @Override
					                 public void run() {
					                	 if (dialog.isShowing())
					                		 dialog.dismiss();
					                	 pin.setText(thisPin);
					                 }
					             });
			         		}
			        		// This break leaves the polling loop, not the matcher loop. Polling
			        		// therefore ends after the first fresh message from the address,
			        		// whether or not the pattern matched.
			        		break;
			        	}
		        	}
	        	 }
	        }
	    }
	    
		Thread t = new Thread(new WaitForSmsThread());
		t.start();
	}
	
	/**
	 * Scans the SMS inbox in cursor order and returns the body of the first row that meets all
	 * four conditions: read state "0", a type containing "1", an address equal to address, and a
	 * date numerically greater than time. It returns "" when no row matches or the cursor is
	 * empty. With time 1000, an unread 5050 row dated 1500 qualifies and one dated 900 does not.
	 */
	public String getLatestSmsFrom(String address, long time) {
		List<Sms> lstSms = new ArrayList<Sms>();
		Sms objSms = new Sms();
		Uri message = Uri.parse("content://sms/inbox");
		ContentResolver cr = this.getContentResolver();

		// No projection, selection or sort order is passed, so every column comes back and rows
		// arrive in the provider's default order.
		Cursor c = cr.query(message, null, null, null, null);
		int totalSMS = c.getCount();

		if (c.moveToFirst()) {
			Log.i("APP", "APP: MESSAGES there are new messages.");
			for (int i = 0; i < totalSMS; i++) {

				objSms = new Sms();
				objSms.setId(c.getString(c.getColumnIndexOrThrow("_id")));
				objSms.setAddress(c.getString(c
						.getColumnIndexOrThrow("address")));
				objSms.setMsg(c.getString(c.getColumnIndexOrThrow("body")));
				objSms.setReadState(c.getString(c.getColumnIndex("read")));
				objSms.setTime(c.getString(c.getColumnIndexOrThrow("date")));
				// Any type value containing the character 1 counts as inbox; everything else is
				// labelled sent.
				if (c.getString(c.getColumnIndexOrThrow("type")).contains("1")) {
					objSms.setFolderName("inbox");
				} else {
					objSms.setFolderName("sent");
				}
				if (objSms.getReadState().equals("0") && objSms.getFolderName().equals("inbox")
						&& objSms.getAddress().equals(address) && Long.parseLong(objSms.getTime()) > time){
					Log.i("APP", "APP: MESSAGES " + String.valueOf(time)+" | "+objSms.getTime());
					// Closed before the early return as well as at the end, so the cursor is
					// released on both exits.
					c.close();
					return objSms.getMsg();
				}

				lstSms.add(objSms);
				c.moveToNext();
			}
		} else {
			Log.i("APP", "APP: no new messages.");
		}
		c.close();
		return "";
	}
	
	/**
	 * Runs the same inbox scan without the time filter and with the address fixed to 5050. It
	 * returns true as soon as any unread inbox row from 5050 exists, however old.
	 */
	public boolean isThereNewSms(){
		List<Sms> lstSms = new ArrayList<Sms>();
		Sms objSms = new Sms();
		Uri message = Uri.parse("content://sms/inbox");
		ContentResolver cr = this.getContentResolver();

		Cursor c = cr.query(message, null, null, null, null);
		int totalSMS = c.getCount();

		if (c.moveToFirst()) {
			Log.i("APP", "APP: MESSAGES there are new messages. isThereNewSms()");
			for (int i = 0; i < totalSMS; i++) {

				objSms = new Sms();
				objSms.setId(c.getString(c.getColumnIndexOrThrow("_id")));
				objSms.setAddress(c.getString(c
						.getColumnIndexOrThrow("address")));
				objSms.setMsg(c.getString(c.getColumnIndexOrThrow("body")));
				objSms.setReadState(c.getString(c.getColumnIndex("read")));
				objSms.setTime(c.getString(c.getColumnIndexOrThrow("date")));
				if (c.getString(c.getColumnIndexOrThrow("type")).contains("1")) {
					objSms.setFolderName("inbox");
				} else {
					objSms.setFolderName("sent");
				}
				if (objSms.getReadState().equals("0") && objSms.getFolderName().equals("inbox") && objSms.getAddress().equals("5050")){
					c.close();
					return true;
				}
				lstSms.add(objSms);
				c.moveToNext();
			}
		} else {
			Log.i("APP", "APP: no new messages.");
		}
		c.close();
		Log.i("APP", "APP: cursor has been closed.");
		return false;
	}
	
	/**
	 * Validates locally first, so only four-digit input reaches the server.
	 */
	public void onClickOk(View v){
		if (isPinValid(pin.getText().toString()))
			new ValidatePin().execute(pin.getText().toString());
		else
			Toast.makeText(this, "PIN inválido", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Accepts exactly four ASCII digits: "0042" passes, while "42", "12345" and "12a4" fail.
	 */
	public boolean isPinValid(String pin){
		Pattern sPattern = Pattern.compile("^\\d\\d\\d\\d$");
		return sPattern.matcher(pin).matches();
	}
	
	/**
	 * Holds one inbox row; every column, including the date, is kept as a string and parsed only
	 * where compared.
	 */
	class Sms {
		private String _id;
		private String _address;
		private String _msg;
		private String _readState; // "0" for have not read sms and "1" for have
									// read sms
		private String _time;
		private String _folderName;

		public String getId() {
			return _id;
		}

		public String getAddress() {
			return _address;
		}

		public String getMsg() {
			return _msg;
		}

		public String getReadState() {
			return _readState;
		}

		public String getTime() {
			return _time;
		}

		public String getFolderName() {
			return _folderName;
		}

		public void setId(String id) {
			this._id = id;
		}

		public void setAddress(String address) {
			this._address = address;
		}

		public void setMsg(String msg) {
			this._msg = msg;
		}

		public void setReadState(String readState) {
			this._readState = readState;
		}

		public void setTime(String time) {
			this._time = time;
		}

		public void setFolderName(String folderName) {
			this._folderName = folderName;
		}
	}
	
	/**
	 * Returns the stored preference, or the literal string "null" when the key is absent, so
	 * callers must compare against that text.
	 */
	public String getData(String varName){
		String varData = SP.getString(varName, "null");
		return varData;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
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
	
	/*
	 * Async Tasks
	 */
	
	private class ValidatePin extends AsyncTask<String, Void, String> {
		/**
		 * Its own progress dialog for the request, which shadows the activity's dialog field
		 * inside this class.
		 */
		private ProgressDialog dialog = new ProgressDialog(GetPinActivity.this);;

		protected void onPreExecute() {
			this.dialog.setMessage("Espera un momento");
			this.dialog.show();
		}

		@Override
		protected String doInBackground(final String... args) {
			String response = "";
			try {
				String pin = args[0];
				Log.i("APP", "Pin: validating");
				// The PIN is sent unencoded; isPinValid limits it to digits before execute is
				// called.
				String data = "pin="+pin+"&uid="+getData("uid");
				response = Utils.postData(MainActivity.server+"users/check_pin", data);
				Log.i("APP", "Response: "+response);
			} catch (Exception e) {
				try {
					Log.e("tag", "error", e);
				} catch (Exception e1) {
					Log.e("tag", "error", e1);
				}
			}
			return response;
		}

		protected void onPostExecute(final String response) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			if (response.equals("")) {
				Toast.makeText(GetPinActivity.this, "Error al enviar datos", Toast.LENGTH_SHORT).show();
			} else {
				// Replies are matched exactly; any non-empty reply other than the three known ones
				// is treated as success and stored as last_user_name.
				if (response.equals("INVALID PIN"))
					Toast.makeText(GetPinActivity.this, "PIN inválido", Toast.LENGTH_SHORT).show();
				else if (response.equals("PIN RESENT"))
					Toast.makeText(GetPinActivity.this, "PIN inválido. Te hemos enviado un nuevo PIN", Toast.LENGTH_SHORT).show();
				else if (response.equals("OK")){
					// Stored in preferences before finishing, so pin_ok outlives this activity.
					Utils.persistData(SP, "pin_ok", "1");
					Intent data = new Intent();
					data.putExtra("pin", "OK");
					GetPinActivity.this.setResult(RESULT_OK, data);
					GetPinActivity.this.finish();
				}
				else{
					Utils.persistData(SP, "pin_ok", "1");
					Intent data = new Intent();
					data.putExtra("pin", "OK");
					Utils.persistData(SP, "last_user_name", response);
					Log.i("APP", "APP: extras put extra: "+response);
					GetPinActivity.this.setResult(RESULT_OK, data);
					GetPinActivity.this.finish();
				}
			}
		}
	}
	
	/**
	 * Confirms a Claro subscription through the server rather than through an SMS PIN.
	 */
	private class CheckClaroSubscription extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(GetPinActivity.this);;

		protected void onPreExecute() {
			this.dialog.setMessage("Espera un momento");
			this.dialog.show();
		}

		@Override
		protected String doInBackground(final String... args) {
			String response = "";
			String phone = Utils.getData(SP, "phone");
			
			// Makes up to 10 attempts, each followed by a one-second pause, so the task can take
			// ten seconds plus request time. A thrown exception only ends that attempt.
			for (int i = 0; i < 10; i++){
				try {
					Log.i("APP", "Phone: " + phone);
					String data = "phone="+phone+"&operator=CLARO&uid="+getData("uid");
					response = Utils.postData(MainActivity.server+"users/is_claro_subscribed", data);
					Log.i("APP", "Response: "+response);
					// Uses a substring match, so any reply containing YES counts. The reply to the
					// follow-up verification post is ignored and "OK" is returned.
					if (response.contains("YES")){
						String data2 = "uid="+getData("uid");
						Utils.postData(MainActivity.server+"users/set_claro_user_verified", data2);
						return "OK";
					}
				} catch (Exception e) {
					Log.e("tag", "error", e);
				}
				SystemClock.sleep(1000);
			}
			
			// Reached after all attempts fail; onPostExecute shows the long error toast for it.
			return "NO";
		}

		protected void onPostExecute(final String response) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			if (response.equals("")) {
				Toast.makeText(GetPinActivity.this, "Error al enviar datos", Toast.LENGTH_SHORT).show();
			} else {
				if (response.equals("NO"))
					Toast.makeText(GetPinActivity.this, "Ocurrió un error. Favor intentar de nuevo más tarde. Es probable que no tengas saldo suficiente.", Toast.LENGTH_LONG).show();
				else if (response.equals("OK")){
					Intent data = new Intent();
					data.putExtra("pin", "OK");
					GetPinActivity.this.setResult(RESULT_OK, data);
					GetPinActivity.this.finish();
				}
				else{
					Intent data = new Intent();
					data.putExtra("pin", "OK");
					Utils.persistData(SP, "last_user_name", response);
					Log.i("APP", "APP: extras put extra: "+response);
					GetPinActivity.this.setResult(RESULT_OK, data);
					GetPinActivity.this.finish();
				}
			}
		}
	}
}
