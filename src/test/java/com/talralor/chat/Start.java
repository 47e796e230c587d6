package com.talralor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the server stand-in comes up, MainActivity is launched as Android would
 * launch it, and the texts of each screen it reaches are printed. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.server();
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle();
		Intent next;
		// Follows each newly started screen until one starts no other, then prints only that last
		// one.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			// Throws if the started class is not an Activity.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Host.idle();
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
		Host.stop();
	}

	private static void print(View v) {
		// A hidden view hides its whole subtree, so nothing below it is printed.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
