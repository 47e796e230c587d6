/*
 * Last tutorial step: it builds a Channel with id 1 and title "Global" and, from the next button,
 * opens ChatActivity with it. The up arrow returns to the previous step through onBackPressed.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ChatTutorialFourActivity extends Activity {

	Utils utils;
	
	/**
	 * Built in onCreate, so onClickNext depends on onCreate having run; only id and title are set.
	 */
	Channel channel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_tutorial_four);
		
		// Utils
		utils = new Utils(this);
		
		setFonts();
		
		// Preload a channel
		channel = new Channel();
		channel.setId(1);
		channel.setTitle("Global");
		
		// Back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	/**
	 * Set custom fonts in views
	 */
	private void setFonts() {
		
		((TextView) findViewById(R.id.activity_chat_tutorial_four_title)).setTypeface(utils.robotoBlack);
		((TextView) findViewById(R.id.activity_chat_tutorial_four_description_1)).setTypeface(utils.robotoLight);
		((Button) findViewById(R.id.activity_chat_tutorial_four_next)).setTypeface(utils.robotoLight);
		
	}
	
	public void onClickNext(View v) {
		
		// Open the preloaded channel
		Intent intent = new Intent(getBaseContext(), ChatActivity.class);
		// Passed under the key "channel", the same key ChannelsActivity uses when it opens a chat.
		intent.putExtra("channel", channel);
	    // This activity is not finished, so back from the chat returns here.
	    startActivity(intent);
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;
        
        int id = item.getItemId();
        // The settings id is consumed with no action; other ids except home go to the superclass.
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
