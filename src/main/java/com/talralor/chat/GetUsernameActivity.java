/*
 * Lets the user choose a username and registers it on the server. onCreate prefills the field with
 * last_user_name from preferences, which the PIN screen stores when the server returns a name.
 * onClickOk checks the length locally, then ValidateUsername posts the encoded name with the
 * stored uid to users/set_username. On an exact "OK" reply the activity returns RESULT_OK with the
 * submitted name in the "username" extra and finishes. Any other reply shows a toast and leaves
 * the screen open.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class GetUsernameActivity extends Activity {
	SharedPreferences SP;
	Utils utils;
	/**
	 * Holds the message for whichever check failed last in isValid, which onClickOk shows; it only
	 * holds the current reason right after isValid returns false.
	 */
	String error;
	
	EditText username;
	Button ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_username);
		
		utils = new Utils(this);
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		username = (EditText) findViewById(R.id.get_username_username);
		ok = (Button) findViewById(R.id.get_username_ok);
		String lastUserName = Utils.getData(SP, "last_user_name");
		// Skips the literal "null" and empty values, so neither is shown as a name.
		if (!lastUserName.equals("null") && !lastUserName.equals(""))
			username.setText(lastUserName);
		setFonts();
	}
	
	public void setFonts(){
		TextView tv = (TextView) findViewById(R.id.get_username_label1);
		tv.setTypeface(utils.robotoBlack);
		tv = (TextView) findViewById(R.id.get_username_label2);
		tv.setTypeface(utils.robotoLight);
		username.setTypeface(utils.robotoLight);
		ok.setTypeface(utils.robotoLight);
	}
	
	public void onClickOk(View v){
		if (isValid(username.getText().toString()))
			new ValidateUsername().execute(username.getText().toString());
		else
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Checks in order for empty, longer than 19 and shorter than 3, so names of 3 to 19 characters
	 * pass. "abc" passes, while "ab" and a 20-character name fail.
	 */
	public boolean isValid(String username){
		boolean valid = false;
		if (username.equals(""))
			error = "Tu nombre de usuario no puede ser vacío";
		else if (username.length() > 19)
			error = "Tu nombre de usuario no puede tener más de 20 caracteres";
		else if (username.length() < 3)
			error = "Tu nombre de usuario no puede tener menos de 3 caracteres";
		else
			valid = true;
		return valid;
	}
	
	public String getData(String varName){
		String varData = SP.getString(varName, "null");
		return varData;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
	
	private class ValidateUsername extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(GetUsernameActivity.this);;
		private String sent;

		protected void onPreExecute() {
			this.dialog.setMessage("Espera un momento");
			this.dialog.show();
		}

		@Override
		protected String doInBackground(final String... args) {
			String response = "";
			try {
				String username = sent = args[0];
				Log.i("APP", "Username: " + username);
				// Uri.encode escapes the name for the form body; for example, a space becomes %20.
				String data = "username="+Uri.encode(username)+"&uid="+getData("uid");
				response = Utils.postData(MainActivity.server+"users/set_username", data);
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
				Toast.makeText(GetUsernameActivity.this, "Error al enviar datos", Toast.LENGTH_SHORT).show();
			} else {
				// Replies are compared exactly; anything not listed falls through to the
				// unknown-error toast.
				if (response.equals("USERNAME ALREADY IN USE"))
					Toast.makeText(GetUsernameActivity.this, "Tu nombre de usuario ya está en uso. Elegí otro por favor", Toast.LENGTH_LONG).show();
				else if (response.equals("OK")){
					Intent data = new Intent();
					// Returns the value that was submitted, not the field's text when the reply arrives.
					data.putExtra("username", sent);
					GetUsernameActivity.this.setResult(RESULT_OK, data);
					GetUsernameActivity.this.finish();
				}
				else if (response.equals("INVALID DATA"))
					Toast.makeText(GetUsernameActivity.this, "Datos inválidos", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(GetUsernameActivity.this, "Error desconocido", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
