package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Banned activity
 */
public class BannedActivity extends Activity {

	Utils utils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banned);
		
		// Utils
		utils = new Utils(this);
		
		setFonts();
	}
	
	private void setFonts() {
		((TextView) findViewById(R.id.banned_body)).setTypeface(utils.robotoLight);
		((Button) findViewById(R.id.banned_exit)).setTypeface(utils.robotoLight);
	}
	
	/**
	 * Back is overridden so a banned user cannot return to the previous screen; it always goes to
	 * the tabs screen.
	 */
	@Override
	public void onBackPressed() {
		openTabs();
	}
	
	public void onClickExit(View v) {
		openTabs();
	}
	
	public void openTabs() {
		
		// Go back to the tabs screen
		Intent intent = new Intent(getBaseContext(), TabsActivity.class);
        // This activity is finished here, so it doesn't stay on the back stack beneath the tabs
        // screen.
        startActivity(intent);
        finish();
		
	}
	
}
