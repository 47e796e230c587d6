package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Search settings: age range and gender; the results screen maps the checked radio id to a gender.
 */
public class SearchConfigActivity extends Activity {

	Spinner ageFrom, ageTo;
	RadioGroup gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_config);

		ageFrom	= (Spinner) findViewById(R.id.search_age_from);
		ageTo	= (Spinner) findViewById(R.id.search_age_to);
		gender	= (RadioGroup) findViewById(R.id.search_gender_radio_group);

		List<String> ages = new ArrayList<String>();
		// Ages 18 through 80 inclusive, 63 entries.
		for (int i = 18; i < 81; i++) ages.add(String.valueOf(i));
		ArrayAdapter<String> agesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ages);
		agesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageFrom.setAdapter(agesAdapter);
		ageTo.setAdapter(agesAdapter);
		// The default is the widest range: 18 (index 0) to 80 (last index).
		ageTo.setSelection(ages.size() - 1);
	}

	public void onClickSearch(View v) {
		Intent i = new Intent(getApplicationContext(), SearchResultsActivity.class);
		// Ages travel as strings, so the results screen must read them with getStringExtra.
		i.putExtra("ageFrom", ageFrom.getSelectedItem().toString());
		i.putExtra("ageTo", ageTo.getSelectedItem().toString());
		// The raw id of the checked button, or -1 when none is checked.
		i.putExtra("gender", gender.getCheckedRadioButtonId());
		startActivity(i);
	}
}
