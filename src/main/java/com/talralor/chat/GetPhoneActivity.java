/*
 * Registers the user's mobile number and carrier with the server, then hands off to PIN entry. On
 * start, AutoFillData fetches a JSON guess of phone and operator and fills in the form. onClickOk
 * checks the number format and that a carrier is chosen, and seeds default referral values when
 * none are stored. ValidatePhone then checks whether the number is permanently banned, waits for
 * an SMS service to report sending for CLARO, and posts the number with the referral data. A reply
 * that is not a known error is stored as the uid, along with phone and operator, before
 * GetPinActivity starts; a returned pin of "OK" saves the phone and may finish with code 2.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GetPhoneActivity extends Activity
{
	EditText	phone;
	Button 		ok;
	RadioGroup 	carriers;
	TextView	claroDisclaimer, disclaimer;
	RadioButton	tigo, personal, claro;
	/**
	 * Extra from the launching Intent; only the value main_activity makes this screen finish after
	 * a confirmed PIN.
	 */
	String		called_from;
	SharedPreferences SP;
	Utils 		utils;
	/**
	 * Copied in onClickOk so that onPostExecute stores exactly what was sent, even if the text box
	 * changes in the meantime.
	 */
	String global_operator, global_phone;
	/**
	 * Static, and set in onCreate to the wall-clock time when the screen was created.
	 */
	public static long time;

	/**
	 * Preference keys for the referral data, which ValidatePhone reads and sends URL-encoded.
	 */
	private static final String UTM_SOURCE		= "UTM_SOURCE";
	private static final String TRANSACTION_ID	= "TRANSACTION_ID";
	private static final String REFERRER_DATA	= "REFERRER_DATA";

	@Override
	protected void onStop()
	{
		super.onStop();
		// Reports the stop to the analytics tracker after the framework's own onStop.
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Sends an app-view hit labelled Home to the analytics tracker each time the screen is
		// created.
		Tracker v3EasyTracker = EasyTracker.getInstance(this);
		v3EasyTracker.set( "&cd", "Home" );
		v3EasyTracker.send( MapBuilder.createAppView().build() );

		setContentView(R.layout.activity_get_phone);
		// Must exist before setFonts runs, because setFonts reads its typefaces.
		utils = new Utils(this);
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		phone 			= (EditText) 		findViewById(R.id.get_phone_phone);
		ok				= (Button) 			findViewById(R.id.get_phone_ok);
		carriers		= (RadioGroup) 		findViewById(R.id.radioGroupCarrier);
		tigo			= (RadioButton) 	findViewById(R.id.carrier_tigo);
		personal		= (RadioButton) 	findViewById(R.id.carrier_personal);
		claro			= (RadioButton) 	findViewById(R.id.carrier_claro);
		claroDisclaimer	= (TextView) 		findViewById(R.id.get_phone_claro_disclaimer);
		disclaimer		= (TextView) 		findViewById(R.id.get_phone_view_disclaimer);
		called_from		= getIntent().getStringExtra("called_from");

		Log.i("info", "Called from: " + called_from);

		// Starts the prefill request at once; its progress dialog covers the form until a reply or
		// a failure arrives.
		new AutoFillData().execute(MainActivity.heServerUrl);

		time	= System.currentTimeMillis();
		setFonts();

		// The Claro note starts hidden, and only the carrier listener or the prefill shows it.
		claroDisclaimer.setVisibility(View.GONE);

		disclaimer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Log.i("APP", "APP: click.");

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chateapp.com/terminos.html"));
				startActivity(browserIntent);
			}
		});

		// Keeps the Claro note visible exactly while the Claro button is the checked one.
		carriers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if( checkedId == R.id.carrier_claro )
				{
					claroDisclaimer.setVisibility(View.VISIBLE);
				} else
				{
					claroDisclaimer.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Needs the content view set and utils created, since every lookup and typeface comes from
	 * them.
	 */
	public void setFonts()
	{
		TextView	phoneLabel1		= (TextView)	findViewById(R.id.get_phone_label1);
		TextView	phoneLabel2		= (TextView)	findViewById(R.id.get_phone_label2);
		phoneLabel1.setTypeface(utils.robotoBlack);
		phoneLabel2.setTypeface(utils.robotoBlack);
		phone.setTypeface(utils.robotoLight);

		tigo.setTypeface(utils.robotoLight);
		personal.setTypeface(utils.robotoLight);
		claro.setTypeface(utils.robotoLight);
		ok.setTypeface(utils.robotoLight);

		//disclaimers
		TextView disclaimer				= (TextView)	findViewById(R.id.get_phone_disclaimer); //upper disclaimers
		TextView view_disclaimer		= (TextView)	findViewById(R.id.get_phone_view_disclaimer);
		TextView claro_disclaimer		= (TextView)	findViewById(R.id.get_phone_claro_disclaimer);
		disclaimer.setTypeface(utils.robotoLight);
		view_disclaimer.setTypeface(utils.robotoBlack);
		claro_disclaimer.setTypeface(utils.robotoLight);
	}

	public void onClickOk(View v)
	{
		//some times the data comes null, so we check here

		if(Utils.getData(SP, UTM_SOURCE).equals("null"))
		{
			//we'll pass just basic stuff, an empty referrer mainly.
			//this is meant for the people who open chate directly,
			//not after clicking in an ad.
			Utils.persistData(SP, UTM_SOURCE, "Facebook");
			// Together with the source written above, these defaults make sure all three referral
			// keys are set before ValidatePhone reads them.
			Utils.persistData(SP, TRANSACTION_ID, "0");
			Utils.persistData(SP, REFERRER_DATA, "");
		}

		if(isValidPhone(phone.getText().toString()) )
		{
			//valid phone, let's check if it's from one of the supported carriers

			int carrier_id = carriers.getCheckedRadioButtonId();

			// An unchecked group yields -1, which fails all three tests and leads to the
			// pick-your-carrier toast.
			if( carrier_id == R.id.carrier_tigo 		||
				carrier_id == R.id.carrier_personal		||
				carrier_id == R.id.carrier_claro )
			{
				String operator = "";

				switch(carrier_id)
				{
					case R.id.carrier_tigo:
						operator = "TIGO";
						break;
					case R.id.carrier_personal:
						operator = "PERSONAL";
						break;
					case R.id.carrier_claro:
						operator = "CLARO";
						break;
				}

				// Saved before the task starts so that onPostExecute can persist them.
				global_phone = phone.getText().toString();
				global_operator = operator;

				//first validations done, now we check with the server
				new ValidatePhone().execute(phone.getText().toString(), operator);
			}
			else Toast.makeText(this, "Marcá tu operadora", Toast.LENGTH_SHORT).show();
		}
		else Toast.makeText(this, "Número incorrecto", Toast.LENGTH_SHORT).show();
	}

	public boolean isValidPhone(String tel)
	{
		//"09" followed by eight digits
		final Pattern sPattern = Pattern.compile("^09\\d\\d\\d\\d\\d\\d\\d\\d$");
		// Matches exactly ten characters, 09 followed by eight digits: 0981234567 passes, while
		// 981234567 or +595981234567 fail.
		return sPattern.matcher(tel).matches();
	}
	/**
	 * Toasts the entered number, then opens GetPinActivity with request code 0; its answer comes
	 * back in onActivityResult.
	 */
	public void getPin()
	{
		Toast.makeText(this, phone.getText(), Toast.LENGTH_SHORT).show();

		Intent getPintIntent = new Intent(getApplicationContext(), GetPinActivity.class);
		startActivityForResult(getPintIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		// Make sure the request was successful
		if( resultCode == RESULT_OK )
		{
			// Requires the returned Intent to carry a "pin" string extra.
			Toast.makeText(this, data.getExtras().getString("pin"), Toast.LENGTH_SHORT).show();

			if(data.getExtras().getString("pin").equals("OK"))
			{
				savePinOk();
				Log.i("info", "Called from2: " + called_from);

				if( called_from != null && called_from.equals("main_activity") )
				{
					Log.i("info", "Called from main activity");

					// Passes the PIN result Intent on to this screen's caller with result code 2.
					setResult(2, data);
					finish();
				}
			}
		}
	}

	public void savePinOk()
	{
		Log.i("info", "Will save phone with value: " + phone.getText().toString());
		SharedPreferences.Editor editor = SP.edit();
		// Overwrites "phone" with the current text box value; it was already stored after
		// registration.
		editor.putString("phone", phone.getText().toString());
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating any menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Settings is consumed without any action; other items go to the default handling.
		if( id == R.id.action_settings )
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void persistData(String varName, String varValue)
	{
		SharedPreferences.Editor editor = SP.edit();
		editor.putString(varName, varValue);
		// commit writes synchronously, so the value is saved by the time the call returns.
		editor.commit();
	}

	//AsyncTask to send phone number and operator to server
	//for verification
	private class ValidatePhone extends AsyncTask<String, Void, String>
	{
		private ProgressDialog dialog = new ProgressDialog(GetPhoneActivity.this);

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Espera un momento");
			// Not cancelable, so the dialog stays for the whole task, including the CLARO wait of
			// up to about 40 seconds.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args)
		{
			String result = "";
			try
			{
				final String phone = args[0];
				final String operator = args[1];

				Log.i("APP", "Phone: " + phone);
				result = Utils.postData(
					MainActivity.server + "users/has_been_forever_banned",
					"phone=" + phone);
				Log.i("APP", "Response: " + result);

				// A reply of "1" ends the task before registration, and any other reply falls
				// through.
				if(result.equals("1")) return "FOREVER_BANNED";

			} catch (Exception e)
			{
				Log.e("tag", "error", e);
				// If the ban check fails, the task returns an empty result and skips both the SMS
				// step and registration.
				return "";
			}


			if( args[1].equals("CLARO") )
			{
				Log.i("APP", "APP CLARO: claro user");
				//claro user: start the service that sends the message to the short number
				//and wait until it reports the message as sent, or give up after 10 tries
				try
				{
					// Cleared before the service starts so that a flag left from an earlier run
					// does not count as sent.
					SendSmsService.messageSent = false;
					Intent mServiceIntent = new Intent(GetPhoneActivity.this, SendSmsService.class);
					mServiceIntent.putExtra("shortNumber", MainActivity.appShortNumber);
					mServiceIntent.putExtra("message", MainActivity.claroMessageToShortNumber);
					startService(mServiceIntent);

					// Polls every 4 seconds up to 10 times, so the wait is at most about 40
					// seconds; registration goes ahead whether or not the flag turned true.
					for( int i = 0; i < 10; i++ )
					{
						Log.i("APP", "APP CLARO: for number " + i);
						SystemClock.sleep(4000);

						if( SendSmsService.messageSent == true )
						{
							Log.i("APP", "APP CLARO: for number " + i + " message sent");
							break;
						}
					}
				}catch(Exception e)
				{
					Log.i("APP", "APP CLARO: exception");
					Log.e("APP", "APP CLARO: exception: " + e.toString());
				}
			}

			try
			{
				final String phone = args[0];
				final String operator = args[1];

				Log.i("APP", "Phone: " + phone);

				String utm_source = Utils.getData(SP, UTM_SOURCE);
				String transaction_id = Utils.getData(SP, TRANSACTION_ID);
				String rawReferrer = Utils.getData(SP, REFERRER_DATA);

				// Only the three referral values are URL-encoded; phone and operator are added as
				// they are, being digits and a fixed uppercase name.
				result = Utils.postData(
					MainActivity.server + "users/add",
					"phone=" + phone + "&operator=" + operator +
					"&utm_source=" + Uri.encode(utm_source) + "&transaction_id=" +
					Uri.encode(transaction_id) + "&raw_referrer=" + Uri.encode(rawReferrer));
				Log.i("APP", "Response: " + result);

			} catch (Exception e)
			{
				Log.e("tag", "error", e);
				result = "";
			}
			// Either the reply from users/add, or empty if that request threw.
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}

			// An empty reply or "ERROR" counts as a send failure; any reply other than the three
			// known errors is taken as the new uid.
			if (result.equals("") || result.equals("ERROR"))
				Toast.makeText(GetPhoneActivity.this, "Error al enviar datos. Favor intentar de nuevo.", Toast.LENGTH_SHORT).show();
			else if (result.equals("PHONE ALREADY IN USE"))
				Toast.makeText(GetPhoneActivity.this, "El teléfono ya está en uso." +
					" Debes ingresar otro número", Toast.LENGTH_SHORT).show();
			else if (result.equals("FOREVER_BANNED"))
				Toast.makeText(GetPhoneActivity.this, "Lo sentimos, tu número de teléfono ha sido bloqueado del sistema.", Toast.LENGTH_LONG).show();
			else //success!
			{
				//store uid in shared preferences
				persistData("uid", result);
				//also store operator and phone
				persistData("operator", global_operator);
				// Phone and operator come from the fields set in onClickOk, not from the text box.
				persistData("phone", global_phone);

				//cool, got added. now we show the get_pin  activity
				getPin();
			}
		}
	}
	private class AutoFillData extends AsyncTask<String, Void, String>
	{
		private ProgressDialog dialog = new ProgressDialog(GetPhoneActivity.this);
		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Espera un momento");
			// Unlike ValidatePhone's dialog, this one keeps the default cancelable behaviour.
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			String result = "";
			try{

				HttpClient httpclient = new DefaultHttpClient();
				// Sends the request with the user-agent string from MainActivity.userAgent.
				httpclient.getParams().setParameter("http.useragent", MainActivity.userAgent);
				HttpGet httpget = new HttpGet(args[0]);

				HttpResponse response;

				response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				// Decodes the body as ISO-8859-1 and adds a newline after each line, so the result
				// ends with a newline and is trimmed before parsing.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				result=sb.toString();

				is.close();

			}catch(Exception e){
				// An empty result means failure, and onPostExecute leaves the form untouched.
				result = "";
				Log.e("APP", "APP: exception: " + e.toString());
			}
			return result;
		}
		protected void onPostExecute(String result)
		{
			if (dialog.isShowing()) dialog.dismiss();
			Log.i("APP", "APP: response==: " + result.trim());
			if( result != "" )
			{
				try
				{
					// Expects an object holding "phone" and "operator" strings; a missing key
					// throws in the log calls below, before any field is filled.
					JSONObject jo = new JSONObject(result.trim());

					Log.i("APP", "APP: phone: " + jo.getString("phone"));
					Log.i("APP", "APP: operator: " + jo.getString("operator"));
					// Each operator match below needs the whole value to equal one of three plain
					// names; any other value leaves every carrier as it was.
					String phone = jo.getString("phone");
					//replace leading 595 with 0
					phone = phone.replaceAll("^595","0");
					// A leading 595 is replaced with 0: 595981234567 becomes 0981234567, which is
					// the form isValidPhone accepts.
					GetPhoneActivity.this.phone.setText(phone);
					//claro, tigo, personal
					if (jo.getString("operator").matches("TIGO"))
						tigo.setChecked(true);
					else if (jo.getString("operator").matches("PERSONAL"))
						personal.setChecked(true);
					else if (jo.getString("operator").matches("CLARO"))
					{
						// Checking this button also fires the group listener, which shows the same
						// Claro note that the next line sets visible.
						claro.setChecked(true);
						claroDisclaimer.setVisibility(View.VISIBLE);
					}

				} catch(Exception e){
					Log.e("APP", "APP: json exception: " + e.toString());
				}
			}
		}
	}
}
