package com.talralor.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	SharedPreferences SP;
	
	private DatabaseHelper db;
	
    UserModel userMe;
    
	@Override
    public void onReceive(Context context, Intent intent) {
		
		// Log
		Log.i("APP", "APP: phone boot complete");
		
		// Database
		db = DatabaseHelper.getInstance(context);
		
		// App data
		SP = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Get local DB user data
		try {
			// A missing id comes back as a non-numeric string, so parseInt throws and the catch
			// below skips the whole check.
			int userId = Integer.parseInt(Utils.getData(SP, "local_user_id"));
			userMe = db.getUser("id", String.valueOf(userId));
			
			// Check if there are pending messages to send to server
        	if (db.getPendingToServerMessages(userMe.getId()).size() > 0) {
        		
        		// The pending list is queried a second time just for this log line.
        		Log.i("APP", "APP: phone boot complete. Pending messages: " + db.getPendingToServerMessages(userMe.getId()).size());
        		
        		// Run a service to send the messages to server
        		PendingMessagesToServerService.stopService = false;
                // The static flag is cleared before starting; the service clears it again when it
                // runs, so a run queued behind an earlier one does not stop itself right away.
                Intent iMessageServer = new Intent(context, PendingMessagesToServerService.class);
                iMessageServer.putExtra("localUserId", userMe.getId());
                iMessageServer.putExtra("uid", Utils.getData(SP, "uid"));
                context.startService(iMessageServer);
        	} else {
        		Log.i("APP", "APP: phone boot complete. No pending messages.");
        	}
			
		} 
		catch (Exception e) {
			// Ignored
		}
		
	}
	
}
