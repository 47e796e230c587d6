/*
 * First tutorial step: it shows styled text and, from the next button, opens
 * ChatTutorialTwoActivity. Steps are started without finish, so back returns through them in
 * order, and the up arrow does the same through onBackPressed.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tutorial one
 */
public class ChatTutorialOneActivity extends Activity {

	Utils utils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_tutorial_one);
		
		// Utils
		utils = new Utils(this);
		
		// setFonts reads typefaces from utils, so it must follow the Utils construction.
		setFonts();
		
		// Back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	/**
	 * Set custom fonts in views
	 */
	private void setFonts() {
		
		((TextView) findViewById(R.id.activity_chat_tutorial_one_title)).setTypeface(utils.robotoBlack);
		((TextView) findViewById(R.id.activity_chat_tutorial_one_description_1)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.activity_chat_tutorial_one_description_2)).setTypeface(utils.robotoLight);
		((Button) findViewById(R.id.activity_chat_tutorial_one_next)).setTypeface(utils.robotoLight);
		
	}
	
	/**
	 * Handle click on the next button
	 * @param v
	 */
	public void onClickNext(View v) {
		
		// Go to the next tutorial step
		Intent intent = new Intent(this, ChatTutorialTwoActivity.class);
	    // Not finishing keeps this step on the back stack beneath step two.
	    startActivity(intent);
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;
        
        int id = item.getItemId();
        // A selected settings item, if any, is consumed with no action; home calls onBackPressed
        // and other ids go to the superclass.
        if (id == R.id.action_settings) {
            response = true;
        }
        else if(id == android.R.id.home){
            onBackPressed();
            response = true;
        }
        else {
        	response = super.onOptionsItemSelected(item);
        }
        
        return response;
    }
	
}
