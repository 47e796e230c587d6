/*
 * Shows a static about screen, applies custom typefaces from a Utils instance to its text views,
 * and lets the user send a contact email through a mail app chooser. The action bar up arrow
 * behaves like the back button.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * About activity
 */
public class AboutActivity extends Activity {

	Utils utils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// Utils
		utils = new Utils(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// setFonts reads typefaces from utils, so it must run after the Utils instance is created.
		setFonts();
	}
	
	/**
	 * Set custom fonts in views
	 */
	private void setFonts() {
		
		((TextView) findViewById(R.id.about_app_name)).setTypeface(utils.robotoBlack);
		((TextView) findViewById(R.id.about_app_description)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.about_app_version)).setTypeface(utils.robotoLight);
		((TextView) findViewById(R.id.about_app_copyright)).setTypeface(utils.robotoLight);
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the options menu empty.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;
        
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
            response = true;
        }
        else {
        	response = super.onOptionsItemSelected(item);
        }
        
        return response;
    }
    
    /**
     * Handle click on contact email
     * @param v
     */
    public void onClickContact(View v) {
    	
    	Intent Email = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI limits the matches to mail apps; the subject and body
        // are URI-encoded so spaces and accents survive in the query string.
        Email.setData(Uri.parse("mailto:" + Uri.encode("info@mail.example") + "?subject=" + Uri.encode("Contacto ChateApp") + "&body=" + Uri.encode("Escribir mensaje...")));
        startActivity(Intent.createChooser(Email, "Enviar email..."));  
    	
    }
}
