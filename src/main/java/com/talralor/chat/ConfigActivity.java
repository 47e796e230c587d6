/*
 * Shows and edits two saved settings, a notifications flag and a chat timeout, kept in the default
 * SharedPreferences. onCreate reads the saved values into the checkbox and radio buttons through
 * loadConfig before attaching listeners, so restoring them writes nothing back. After that, each
 * change is persisted at once, so closing needs no save step. Rows two and three of the layout are
 * hidden.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * App configurations
 */
public class ConfigActivity extends Activity {
	
	// SharedPreferences
	SharedPreferences SP;

	CheckBox notifications;
	RadioGroup chatTimeOut;
	RadioButton chatTimeOutOneMin;
	RadioButton chatTimeOutFiveMins;
	RadioButton chatTimeOutTenMins;
	RadioButton chatTimeOutOneDay;
	
	Button close;
	
	// Utils
	Utils utils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		
		// SharedPreferences
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Views
		notifications = (CheckBox) findViewById(R.id.config_notifications);
		// Each radio id ends in the timeout value it stores: 1, 5, 10 and 1440.
		chatTimeOut = (RadioGroup) findViewById(R.id.config_time_out);
		chatTimeOutOneMin = (RadioButton) findViewById(R.id.config_time_out_1);
		chatTimeOutFiveMins = (RadioButton) findViewById(R.id.config_time_out_5);
		chatTimeOutTenMins = (RadioButton) findViewById(R.id.config_time_out_10);
		chatTimeOutOneDay = (RadioButton) findViewById(R.id.config_time_out_1440);
		close = (Button) findViewById(R.id.config_close);
		
		// Utils
		utils = new Utils(this);
		
		// Hide the second and third config rows
		findViewById(R.id.config_row2).setVisibility(View.GONE);
		findViewById(R.id.config_row3).setVisibility(View.GONE);
		
		// Back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		
		// Called before the listeners are set, so the setChecked calls inside it persist nothing.
		loadConfig();
		
		/******************  Checkbox click Listener  ****************/ 
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Stored as the strings "1" and "0", which loadConfig compares against when the
				// screen reopens.
				if (isChecked) {
					Utils.persistData(SP, "config_notifications", "1");
				} else {
					Utils.persistData(SP, "config_notifications", "0");
				}
				
			}
		});
        
        /******************  Time out change Listener  ****************/ 
        chatTimeOut.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Each radio id maps to the string stored under config_chat_time_out; for example,
				// tapping config_time_out_10 saves "10", and the next loadConfig checks
				// chatTimeOutTenMins. Unknown ids write nothing.
				switch (checkedId) {
					
					case R.id.config_time_out_1:
						Utils.persistData(SP, "config_chat_time_out", "1");
						break;
						
					case R.id.config_time_out_5:
						Utils.persistData(SP, "config_chat_time_out", "5");
						break;
						
					case R.id.config_time_out_10:
						Utils.persistData(SP, "config_chat_time_out", "10");
						break;
						
					case R.id.config_time_out_1440:
						Utils.persistData(SP, "config_chat_time_out", "1440");
						break;
	
					default:
						break;
						
				}
				
			}
		});
        
        setFonts();
	}
	
	private void setFonts() {
		
		((TextView) findViewById(R.id.config_row1_label)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.config_row2_label)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.config_time_out_1)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.config_time_out_5)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.config_time_out_10)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.config_time_out_1440)).setTypeface(utils.robotoLight);
		
	}
	
	private void loadConfig() {
		
		// Clears three of the buttons before checking the saved one; the radio group keeps only
		// one button checked.
		chatTimeOutOneMin.setChecked(false);
		chatTimeOutFiveMins.setChecked(false);
		chatTimeOutTenMins.setChecked(false);
		
		// An unsaved key reads as "null", which is not "1", so notifications start unchecked.
		if (getData("config_notifications").equals("1")) {
			notifications.setChecked(true);
		} else {
			notifications.setChecked(false);
		}
		
		// The local String shadows the chatTimeOut field. If no matching value was saved, this
		// code checks no radio button.
		String chatTimeOut = getData("config_chat_time_out");
		if (chatTimeOut.equals("1")) {
			chatTimeOutOneMin.setChecked(true);
		} else if (chatTimeOut.equals("5")) {
			chatTimeOutFiveMins.setChecked(true);
		} else if (chatTimeOut.equals("10")) {
			chatTimeOutTenMins.setChecked(true);
		} else if (chatTimeOut.equals("1440")) {
			chatTimeOutOneDay.setChecked(true);
		}
		
	}
	
	/**
	 * Get SharedPreferences for a key
	 * @param varName
	 * @return
	 */
	public String getData(String varName) {
		
        // Falls back to the text "null" for a missing key and logs every read with its value.
        String varData = SP.getString(varName, "null");
        
        Log.i("APP", "APP - Getting value for variable " + varName + ". Value is: " + varData);
            
        return varData;
        
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;
        
        int id = item.getItemId();
        // Home acts as back; other ids go to the superclass.
        if(id == android.R.id.home){
            onBackPressed();
            response = true;
        }
        else {
        	response = super.onOptionsItemSelected(item);
        }
        
        return response;
    }
	
	public void onClickClose(View v) {
		
		// Changes are already saved by the listeners, so finishing is enough.
		this.finish();
		
	}
	
}
