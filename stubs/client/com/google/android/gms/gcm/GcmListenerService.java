// Stand-in for Play Services (com.google.android.gms.gcm.GcmListenerService): a push arrives as the
// start intent; its extras are the push data and its "from" extra the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
				onMessageReceived(intent.getStringExtra("from"), data);
			}
		}).start();
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
