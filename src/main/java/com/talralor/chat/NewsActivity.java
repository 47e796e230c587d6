/*
 * Shows a notice screen chosen by the "type" extra, matched against the NEWS_ constants of
 * MyGcmListenerService. Picture and status bans fill the title and description from string
 * resources; a permanent ban opens BannedActivity instead. The "showHomeButton" extra sets whether
 * the button back to TabsActivity is shown. onCreate must find the views before setFonts, which
 * styles them.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NewsActivity extends Activity {

	TextView title;
	TextView description;
	Button home;

	public Typeface robotoCondensedBold;
	public Typeface robotoCondensedLight;
	public Typeface robotoCondensedRegular;
	public Typeface robotoLight;
	public Typeface robotoBlack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		title = (TextView)findViewById(R.id.news_title);
		description = (TextView)findViewById(R.id.news_description);
		this.home = (Button)findViewById(R.id.news_home);

		this.setFonts();

		// Get arguments
		int type = getIntent().getExtras().getInt("type");
		// A missing extra reads as false, which hides the home button.
		boolean showHomeButton = getIntent().getExtras().getBoolean("showHomeButton");

		// Construct screen news
		this.display(type, showHomeButton);
	}
	
	public void setFonts() {
		robotoCondensedBold = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Bold.ttf");
		robotoCondensedLight = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Light.ttf");		
		robotoCondensedRegular = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		robotoLight = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		robotoBlack = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Black.ttf");

		this.title.setTypeface(robotoBlack);
		this.description.setTypeface(robotoLight);
		this.home.setTypeface(robotoLight);
	} 

	private void display(int type, boolean showHomeButton) {

		switch (type) {
			case MyGcmListenerService.NEWS_PROFILE_PICTURE_BANNED:
				title.setText(getString(R.string.news_title_profile_picture_ban));
				description.setText(getString(R.string.news_description_profile_picture_ban));
				break;
			case MyGcmListenerService.NEWS_PROFILE_STATUS_BANNED:
				title.setText(getString(R.string.news_title_profile_status_ban));
				description.setText(getString(R.string.news_description_profile_status_ban));
				break;
			// This starts BannedActivity without finishing this one, so back returns here with the
			// title and description left as laid out.
			case MyGcmListenerService.NEWS_FOREVER_BANNED:
				// Show the banned account screen
				Intent i = new Intent(getBaseContext(), BannedActivity.class);
				startActivity(i);
				break;
			// Any other type leaves the text untouched and only sets the button visibility.
			default:
				break;
		}
		
		if (!showHomeButton) {
			this.home.setVisibility(View.GONE);
		}
		else {
			this.home.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts TabsActivity as a new screen without finishing this one; the View argument is unused.
	 */
	public void onHomeClick(View v) {
		Intent i = new Intent(getApplicationContext(), TabsActivity.class);
        startActivity(i);
	}
}
