package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Chooses who to meet; RandomProfileActivity maps the pressed button's id to a gender.
 */
public class StartChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_chat);
	}

	public void onClickStartChat(View v) {
		Intent i = new Intent(getApplicationContext(), RandomProfileActivity.class);
		// Any view wired to this handler sends its own id, and the next screen must recognize that
		// id.
		i.putExtra("selectedId", v.getId());
		startActivity(i);
	}
}
