// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
