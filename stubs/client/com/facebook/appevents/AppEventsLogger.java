// Stand-in for the Facebook SDK (com.facebook.appevents.AppEventsLogger): does nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context) {
	}
}
