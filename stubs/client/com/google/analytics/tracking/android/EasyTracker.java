// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker): records nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

	public static EasyTracker getInstance(Context context) {
		return new EasyTracker();
	}

	public void activityStop(Activity activity) {
	}
}
