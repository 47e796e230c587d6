/*
 * Collects the user's gender and birth date, checks that both were chosen, and sends them to the
 * server before returning them to the caller. onCreate fills three spinners, each with a
 * placeholder first entry followed by numbers or month names. onClickOk rejects placeholder picks,
 * builds a year-month-day string with getBuiltDate and keeps gender and date in fields.
 * UpdateGenderAndBirthDate posts both, with the stored uid, on a background thread. Only an "OK"
 * reply packs the kept fields into a result Intent with code 3 and closes the screen; any other
 * reply shows a toast and leaves the screen open.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GetGenderActivity extends Activity implements Spinner.OnItemSelectedListener
{

	/**
	 * Position 0 of each spinner holds a placeholder label, which onClickOk treats as nothing
	 * chosen.
	 */
	Spinner day, month, year;
	RadioGroup gender;
	SharedPreferences SP;
	/**
	 * Set by onClickOk just before the upload starts, and read back in onPostExecute to fill the
	 * result Intent.
	 */
	String globalBirthDate;
	String globalGender;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_gender);
		// These preferences supply the "uid" value that the background task sends with the form.
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		//Spinners set up
		day		= (Spinner) findViewById(R.id.get_gender_age_day);
		month	= (Spinner) findViewById(R.id.get_gender_age_month);
		year	= (Spinner) findViewById(R.id.get_gender_age_year);

		gender	= (RadioGroup) findViewById(R.id.get_gender_radio_group);

		//day
		List<String> days = new ArrayList<String>();
		days.add("Día");
		// Offers days 1 through 31 at positions 1 through 31, whatever month is chosen.
		for( int i=1; i<32; i++ ) days.add(String.valueOf(i));

        ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, days);
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		day.setAdapter(daysAdapter);

		//month
		List<String> months = new ArrayList<String>();
		// Each month label must equal a key in getBuiltDate exactly; otherwise the month maps to
		// null in the built date.
		months.add("Mes");
		months.add("Enero");
		months.add("Febrero");
		months.add("Marzo");
		months.add("Abril");
		months.add("Mayo");
		months.add("Junio");
		months.add("Julio");
		months.add("Agosto");
		months.add("Setiembre");
		months.add("Octubre");
		months.add("Noviembre");
		months.add("Diciembre");

        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, months);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		month.setAdapter(monthsAdapter);

		//year
		List<String> years = new ArrayList<String>();
		years.add("Año");
		// Years 1950 through 1997, so position n holds 1949 + n.
		for( int i=1950; i<1998; i++ ) years.add(String.valueOf(i));
		ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, years);
		yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The default selection set next is index 30, and 1949 + 30 gives 1979.
		year.setAdapter(yearsAdapter);

		//default selection is 1979
		year.setSelection(30);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
		long id)
	{
		// Shows the picked label as a long toast; pos indexes the same list the adapter was built
		// from.
		String item = parent.getItemAtPosition(pos).toString();
		Toast.makeText(parent.getContext(), "Selected: " + item,
			Toast.LENGTH_LONG).show();
	}
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}

	public void onClickOk(View v)
	{
		// getCheckedRadioButtonId returns -1 when no button is checked, so that case fails the
		// gender test below.
		int selectedGender = gender.getCheckedRadioButtonId();
		String dayStr = day.getSelectedItem().toString();
		String monthStr = month.getSelectedItem().toString();
		String yearStr = year.getSelectedItem().toString();

		//validations
		if(	selectedGender != R.id.gender_radio_male && selectedGender != R.id.gender_radio_female )
			Toast.makeText(this, "Marcá tu sexo para poder continuar.", Toast.LENGTH_SHORT).show();
		else if( dayStr.equals("Día") || monthStr.equals("Mes") || yearStr.equals("Año") ) //TODO: validate selected date over today
			Toast.makeText(this, "Marcá tu fecha de nacimiento para poder continuar.", Toast.LENGTH_SHORT).show();
		else
		{
			//now we have a valid date and gender
			String genderStr;
			if( selectedGender == R.id.gender_radio_male ) genderStr = "M";
			else genderStr = "F";
			// Day 5, Marzo and 1980, for example, give "1980-3-5", with no zero padding.
			String dateStr = getBuiltDate(dayStr, monthStr, yearStr);

			this.globalGender = genderStr;
			this.globalBirthDate = dateStr;

			// The upload runs off the UI thread, and its reply is handled in onPostExecute.
			new UpdateGenderAndBirthDate().execute(genderStr, dateStr);

		}
	}

	/**
	 * Counts whole years by subtracting calendar years, then takes one off when last falls earlier
	 * in the year than first; 1979-06-10 to 2000-06-09 gives 21 - 1 = 20.
	 */
	public static int getDiffYears(Date first, Date last) {
	    Calendar a = getCalendar(first);
	    Calendar b = getCalendar(last);
	    int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
	    if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) || 
	        (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
	        diff--;
	    }
	    return diff;
	}

	public static Calendar getCalendar(Date date) {
	    // Uses the default time zone, so both dates are read as local calendar fields.
	    Calendar cal = Calendar.getInstance(Locale.US);
	    cal.setTime(date);
	    return cal;
	}
	
	public String getBuiltDate(String dayStr, String monthStr, String yearStr)
	{
		// Rebuilt on every call, with keys that equal the month spinner labels.
		HashMap<String, Integer> monthsToInteger = new HashMap<String, Integer>();
		monthsToInteger.put( "Enero",		1 );
		monthsToInteger.put( "Febrero",		2 );
		monthsToInteger.put( "Marzo",		3 );
		monthsToInteger.put( "Abril",		4 );
		monthsToInteger.put( "Mayo",		5 );
		monthsToInteger.put( "Junio",		6 );
		monthsToInteger.put( "Julio",		7 );
		monthsToInteger.put( "Agosto",		8 );
		monthsToInteger.put( "Setiembre",	9 );
		monthsToInteger.put( "Octubre",		10 );
		monthsToInteger.put( "Noviembre",	11 );
		monthsToInteger.put( "Diciembre",	12 );

		// yyyy-m-d
		return yearStr + "-" + String.valueOf(monthsToInteger.get(monthStr)) + "-" + dayStr;
	}

	private class UpdateGenderAndBirthDate extends AsyncTask<String, Void, String>
	{
		/**
		 * Built together with the task on the UI thread and tied to this activity's window.
		 */
		private ProgressDialog dialog = new ProgressDialog(GetGenderActivity.this);

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Espera un momento");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args)
		{
			// An empty string marks failure, and onPostExecute turns it into the send-error toast.
			String result = "";
			try
			{
				final String gender = args[0];
				final String birth_date = args[1];

				// Values are concatenated into the form body as they are; gender is M or F and the
				// date holds only digits and dashes.
				result = Utils.postData(
					MainActivity.server + "users/set_gender_and_birth_date",
					"gender=" + gender + "&birth_date=" + birth_date +
						"&uid=" + Utils.getData(SP, "uid"));
				Log.i("APP", "Response: " + result);
			} catch (Exception e)
			{
				// NOTE: Just log the exception and silently fail if you cannot send results
				try
				{
					Log.e("tag", "error", e);
					result = "";
				} catch (Exception e2)
				{
					Log.e("tag", "error", e2);
					result = "";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Dismisses only while the dialog is still showing.
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}

			if (result.equals("")) Toast.makeText(GetGenderActivity.this, "Error al enviar datos", Toast.LENGTH_SHORT).show();
			else if (result.equals("OK"))
			{
				Intent data = new Intent();
				data.putExtra("gender", globalGender);
				data.putExtra("birth_date", globalBirthDate);
				// Sends result code 3 with extras gender and birth_date, so the caller must check
				// for 3 rather than RESULT_OK.
				setResult(3, data);
				finish();
			}
			else if (result.equals("INVALID DATA")) Toast.makeText(GetGenderActivity.this, "Datos inválidos", Toast.LENGTH_SHORT).show();
			else Toast.makeText(GetGenderActivity.this, "Error desconocido", Toast.LENGTH_SHORT).show();
		}

	}
}
