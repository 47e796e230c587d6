/*
 * Second tutorial step: it styles its views with Utils typefaces and opens
 * ChatTutorialThreeActivity from the next button; the up arrow and the back key both return to
 * step one.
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
 * Tutorial two
 */
public class ChatTutorialTwoActivity extends Activity {

	Utils utils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_tutorial_two);
		
		// Utils
		utils = new Utils(this);
		
		// setFonts depends on utils being created just above.
		setFonts();
		
		// Back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	/**
	 * Set custom fonts in views
	 */

	private void setFonts() {
		((TextView) findViewById(R.id.activity_chat_tutorial_two_title)).setTypeface(utils.robotoBlack);
		((TextView) findViewById(R.id.activity_chat_tutorial_two_description_1)).setTypeface(utils.robotoLight);
		((Button) findViewById(R.id.activity_chat_tutorial_two_next)).setTypeface(utils.robotoLight);
	}
	
	/**
	 * Handle click on the next button
	 * @param v
	 */
	public void onClickNext(View v) {
		
		// Go to the next tutorial step
		Intent intent = new Intent(this, ChatTutorialThreeActivity.class);
	    // Without finish, this step stays under step three on the back stack.
	    startActivity(intent);
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;
        
        int id = item.getItemId();
        // Settings is consumed with no action; home goes through onBackPressed instead of parent
        // navigation.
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
