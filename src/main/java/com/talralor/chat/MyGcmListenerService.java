/*
 * Handles downstream GCM pushes by turning each one into local database rows, preference values
 * and system notifications. onMessageReceived switches on the bundle's "type". Chat messages are
 * deduplicated, stored, optionally paired with an image fetched by HTTP POST, and then shown. Ack
 * codes update stored message status or lift a ban, and matches and moderation events edit
 * preferences and post notifications. The db and SP fields are shared state that most helpers
 * reassign, so the few helpers that read them without assigning depend on an earlier call. Message
 * and ack events end by starting PendingAcksToServerService when it is not already running.
 */
package com.talralor.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * GcmListenerService delivers each downstream push to onMessageReceived, so every path below is
 * driven by one incoming bundle.
 */
public class MyGcmListenerService extends GcmListenerService {

	/**
	 * Used only by onMessageReceived's debug lines; the other methods log under "APP", "Websocket"
	 * or "ERROR".
	 */
	private static final String TAG = "MyGcmListenerService";

	/**
	 * News codes that showNewsNotification maps to title and description resources, then forwards
	 * unchanged as the "type" extra to NewsActivity.
	 */
	public static final int NEWS_PROFILE_PICTURE_BANNED = 1;
	public static final int NEWS_PROFILE_STATUS_BANNED = 2;
	public static final int NEWS_FOREVER_BANNED = 3;


    /**
     * Stays null until a helper calls DatabaseHelper.getInstance; for a NEW_MESSAGE push that
     * first happens inside checkUserFromExistsInLocalDb.
     */
    DatabaseHelper db;

    /**
     * Holds the client built by the latest sendServerAck call; its onOpen callback sends and
     * closes through this field rather than through its own reference.
     */
    private WebSocketClient mWebSocketClient;
    /**
     * Default shared preferences, reassigned by most methods; getData reads this field directly
     * and so needs it set first.
     */
    SharedPreferences SP;


	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {

	    // Set only by the new-message branch and by ack codes 4 and 5; at the end it decides
	    // whether the pending-acks service is started.
	    boolean startPendingAcksService = false;

		// Each branch below compares this exact string; an unlisted type matches no branch, does
		// nothing and starts no service.
		String type = data.getString("type");
		Log.d(TAG, "Notificacion. Type = " + type);

        if (type.equals("NEW_MESSAGE")) {

            Log.d(TAG, "Notificacion. NEW_MESSAGE");

            String title = data.getString("title");
            String message = data.getString("message");
            String serverUserId = data.getString("user_id");
            String serverMessageId = data.getString("server_message_id");
            String serverImageId = data.getString("image_id");

            Log.d(TAG, "From: " + from);
            Log.d(TAG, "Title: " + title);
            Log.d(TAG, "Message: " + message);
            Log.d(TAG, "ServerUserId: " + serverUserId);
            Log.d(TAG, "ImageId: " + serverImageId);

            if (from.startsWith("/topics/")) {
                // message received from some topic.
            }

            // Must run before messageAlreadyInDb, because it assigns db and SP and guarantees a
            // local user row for the sender, which storeMessageInLocalDb and showNotification both
            // read.
            checkUserFromExistsInLocalDb(serverUserId, data);

            // Server ids deduplicate redelivered pushes: a message already stored with this
            // server_message_id is neither stored nor notified again, but the RECEIVED ack below
            // is still queued.
            if (!messageAlreadyInDb(Integer.parseInt(serverMessageId))) {

                // Stored before any download, so the message row exists even when the image fetch
                // fails; newMessageId is the local row id used to attach media afterwards.
                long newMessageId = storeMessageInLocalDb(message, serverUserId, serverMessageId, serverImageId);
                // The string "0" marks a text-only message; any other id triggers a blocking image
                // download before the notification is posted.
                if (serverImageId.equals("0")) {

                    showNotification(message, serverUserId);
                } else {

                    MediaDownloadDataType result = downloadMedia("IMAGE", serverImageId);
                    // A media row is created and linked only when the download succeeded and the
                    // file exists; otherwise the message keeps just its server media id, and the
                    // notification still goes out.
                    if (result.success) {

                        File imgFile = new File(result.path);
                        if (imgFile.exists()) {

                            // Reloads the row just inserted by its local id so the new media id
                            // and finished network state can be written back through
                            // updateMessage.
                            MessageModel localDbMessage = db.getMessage("id", newMessageId);
                            MediaModel media = new MediaModel();
                            media.setFilePath(result.path);
                            media.setType(result.mediaType);
                            media.setCreatedAt(Utils.getDateTime());
                            long newMediaId = db.createMedia(media);
                            localDbMessage.setMediaId((int) newMediaId);
                            localDbMessage.setNetworkInProgress(DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK);
                            db.updateMessage(localDbMessage);
                        }
                    }

                    showNotification(message, serverUserId);
                }
            }

            // Queued for every NEW_MESSAGE push, duplicates included, so a redelivered push is
            // acknowledged again.
            Utils.saveNewPendingAck(db, serverMessageId, DatabaseHelper.ACK_TYPE_RECEIVED);
            startPendingAcksService = true;
        } else if (type.equals("ACK")) {

            Log.d(TAG, "Notificacion. ACK");

            String code = data.getString("code");
            String phoneMessageId = data.getString("phone_message_id");
            Log.d(TAG, "Notificacion. ACK code " + code + " phoneMessageId "  + phoneMessageId);
            // Codes 4 and 5 update the local message named by phone_message_id, and code 12 clears
            // the ban; any other code is ignored and starts no service.
            switch (Integer.parseInt(code)) {
                case 4:

                    updateLocalDbMessageStatus(Integer.parseInt(phoneMessageId), "RECEIVED_BY_USER");
                    startPendingAcksService = true;
                    break;
                case 5:
                    updateLocalDbMessageStatus(Integer.parseInt(phoneMessageId), "READ_BY_USER");
                    startPendingAcksService = true;
                    break;
                case 12:
                    // Usuario rehabilitado!!!
                    notifyUnban();
                    break;
            }
        } else if (type.equals("SET_PROFILE_PICTURE")) {

            showSetPictureNotification();
        } else if (type.equals("MATCH")) {

            Log.d(TAG, "Notificacion. MATCH");
            String matchedUserId = data.getString("matched_user_id");
            Log.d(TAG, "Notificacion. MATCH matchedUserId "  + matchedUserId);
            // Ensures the matched user exists locally, creating it from the bundle's username and
            // picture fields, because showMatchNotification reads its name and local id.
            checkUserFromExistsInLocalDb(matchedUserId, data);
            showMatchNotification(matchedUserId);
        } else if (type.equals("PROFILE_PICTURE_REMOVE")) {

            // Both picture paths are reset in preferences first, then the news notification with
            // code 1 is posted.
            deleteProfilePicture();
            showNewsNotification(NEWS_PROFILE_PICTURE_BANNED);
        } else if (type.equals("PROFILE_STATUS_REMOVE")) {

            removeProfileStatus();
            showNewsNotification(NEWS_PROFILE_STATUS_BANNED);
        } else if (type.equals("FOREVER_BANNED")) {

            // banned_forever is stored as the string "true"; ack code 12 later writes "false"
            // through notifyUnban.
            banForever();
            showNewsNotification(NEWS_FOREVER_BANNED);
        }

        if (startPendingAcksService) {

            // isIntentServiceRunning is a static flag read from the service class; while it is
            // set, no second start is issued.
            if (!PendingAcksToServerService.isIntentServiceRunning) {
                SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The service's static stopService flag is cleared before the start so the new run
                // is not told to stop.
                PendingAcksToServerService.stopService = false;
                Intent mServiceIntent = new Intent(this, PendingAcksToServerService.class);
                // The local user is looked up by the stored "username"; each branch that sets the
                // start flag has already assigned db and SP.
                mServiceIntent.putExtra("localUserId", db.getUser("name", getData("username")).getId());
                mServiceIntent.putExtra("uid", getData("uid"));
                startService(mServiceIntent);
            }
        }
	}

    public void banForever() {

        // Only writes the preference flag; the notification comes from the showNewsNotification
        // call that follows in onMessageReceived.
        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Utils.persistData(SP, "banned_forever", "true");
    }

    public void removeProfileStatus() {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Stores an empty string for the status, not the "null" marker used for missing keys.
        Utils.persistData(SP, "status", "");
    }

    public void deleteProfilePicture() {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Both paths are set to the literal "null", the same default that getData returns for a
        // missing key, so readers treat the picture as absent; commit writes synchronously.
        SharedPreferences.Editor editor = SP.edit();
        editor.putString("profile_picture_path", "null");
        editor.putString("small_profile_picture_path", "null");
        editor.commit();
    }

    public void showNewsNotification(int type) {

        // A code other than the three constants falls through and shows nothing.
        switch (type) {

            case NEWS_PROFILE_PICTURE_BANNED:

                showGenericNotification(getString(R.string.news_push_title_profile_picture_ban),
                        getString(R.string.news_push_description_profile_picture_ban), true, NEWS_PROFILE_PICTURE_BANNED);
                break;

            case NEWS_PROFILE_STATUS_BANNED:

                showGenericNotification(getString(R.string.news_push_title_profile_status_ban),
                        getString(R.string.news_push_description_profile_status_ban), true, NEWS_PROFILE_STATUS_BANNED);
                break;

            case NEWS_FOREVER_BANNED:

                showGenericNotification(getString(R.string.news_push_title_forever_ban),
                        getString(R.string.news_push_description_forever_ban), true, NEWS_FOREVER_BANNED);
                break;
        }
    }

    /**
     * Posts a news notification that replaces the one tracked under lastNotifId. showNotification
     * uses the same key, so a chat notification and a news notification each cancel the other.
     */
    public void showGenericNotification(String title, String description, boolean showHomeButton, int type) {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());

        NotificationManager nMgr = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        String lastNotifId = Utils.getData(SP, "lastNotifId");
        // "null" is the missing-key default, meaning there is no earlier notification to cancel.
        if (!lastNotifId.equals("null")) {

            nMgr.cancel(Integer.parseInt(lastNotifId));
        }

        // A random id between 1000 and 9999 is saved so the next call can cancel this
        // notification; it leaves alone the counter used by the match, picture and unban
        // notifications.
        int newNotifId = Utils.randInt(1000, 9999);
        Utils.persistData(SP, "lastNotifId", String.valueOf(newNotifId));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(description);

        // Times in ms alternate wait and vibrate: wait 1 s, buzz 1 s, pause 1 s, buzz 1 s, pause 1
        // s, then stop.
        mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000});
        // The blue LED blinks 3 s on and 3 s off.
        mBuilder.setLights(Color.BLUE, 3000, 3000);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        // Priority 1 equals NotificationCompat.PRIORITY_HIGH.
        mBuilder.setPriority(1);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        Intent resultIntent = new Intent(getBaseContext(), NewsActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("showHomeButton",showHomeButton);
        resultIntent.putExtra("type",type);

        // Request code 0 with FLAG_UPDATE_CURRENT: Intent equality ignores extras, so every news
        // notification shares one PendingIntent, and the latest call overwrites its showHomeButton
        // and type extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent
                , PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        nMgr.notify(newNotifId, mBuilder.build());
    }

    /**
     * Prompts the user to add a profile picture and opens ProfileActivity, under an id taken from
     * the counter kept in preferences.
     */
    public void showSetPictureNotification() {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());

        // Counter rule shared with notifyUnban and showMatchNotification. When the stored id is
        // marked "USED", the next number is taken; otherwise the stored id is reused. For example,
        // stored 7 marked USED gives 8, while stored 7 not marked USED reposts on 7 and replaces
        // any notification with that id.
        int notificationId = Integer.parseInt(Utils.getNotificationId(SP));
        if (Utils.getData(SP, "notification_id_status").equals("USED")) {

            notificationId++;
        }
        Utils.saveCurrentNotificationId(SP, String.valueOf(notificationId));

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("Agregá una foto de perfil")
                .setContentText("Otros usuarios quieren conocerte");

        mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000});
        mBuilder.setLights(Color.BLUE, 3000, 3000);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setPriority(1);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        Intent resultIntent = new Intent(getBaseContext(), ProfileActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with no extras; this PendingIntent and the unban one differ only in their
        // target activity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent
            , PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Reached from ack code 12: clears the ban flag and posts a notification that opens
     * TabsActivity, using the same id counter as the picture prompt.
     */
    public void notifyUnban() {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The unban lifts the forever ban that banForever set
        Utils.persistData(SP, "banned_forever", "false");
        db = DatabaseHelper.getInstance(getApplicationContext());

        int notificationId = Integer.parseInt(Utils.getNotificationId(SP));
        if (Utils.getData(SP, "notification_id_status").equals("USED")) {

            notificationId++;
        }
        Utils.saveCurrentNotificationId(SP, String.valueOf(notificationId));

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("Chat rehabilitado")
                .setContentText("Ya podés volver a iniciar sesión en el chat");

        mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000});
        mBuilder.setLights(Color.BLUE, 3000, 3000);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setPriority(1);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        Intent resultIntent = new Intent(getBaseContext(), TabsActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent
                , PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Relies on db having been assigned by an earlier call; a non-null row for this server id
     * means the push was already stored.
     */
    public boolean messageAlreadyInDb(int serverMessageId) {

        MessageModel m = db.getMessage("server_message_id", serverMessageId);

        return m != null;
    }

    /**
     * Updates the stored status of a message this device sent, found by local id. RECEIVED_BY_USER
     * skips rows already at received-by-user or read. RECEIVED_BY_SERVER skips only rows at
     * received-by-user. READ_BY_USER is written whenever the row exists. A missing row or an
     * unknown status name changes nothing.
     */
    public void updateLocalDbMessageStatus(Integer messageId, String newStatus) {

        db = DatabaseHelper.getInstance(getApplicationContext());

        if (newStatus.equals("RECEIVED_BY_SERVER")) {

            MessageModel m = db.getMessage("id", messageId);
            if (m == null) {

                // El mensaje ya no existe en la base local
            } else if (m.getStatus() == DatabaseHelper.MESSAGE_STATUS_RECEIVED_BY_USER) {

                // Ya marcado como recibido por el usuario; no retroceder a status 2
            } else {

                m.setStatus(DatabaseHelper.MESSAGE_STATUS_RECEIVED_BY_SERVER);
                db.updateMessage(m);
            }
        } else if (newStatus.equals("RECEIVED_BY_USER")) {

            MessageModel m = db.getMessage("id", messageId);
            if (m == null) {

                // El mensaje ya no existe en la base local
            } else if (m.getStatus() == DatabaseHelper.MESSAGE_STATUS_RECEIVED_BY_USER || m.getStatus() == DatabaseHelper.MESSAGE_STATUS_READ_BY_USER) {

                // Ya tiene status 3, o 4 si el acuse de lectura llegó antes; no retroceder
            } else {

                m.setStatus(DatabaseHelper.MESSAGE_STATUS_RECEIVED_BY_USER);
                db.updateMessage(m);
            }
        } else if (newStatus.equals("READ_BY_USER")) {

            MessageModel m = db.getMessage("id", messageId);
            if (m == null) {

                // El mensaje ya no existe en la base local
            } else {

                m.setStatus(DatabaseHelper.MESSAGE_STATUS_READ_BY_USER);
                db.updateMessage(m);
            }
        }
    }

    /**
     * Needs a user row with this server id and SP set for getData. Bumps the sender's unread
     * count, marks the sender shown in the list with a fresh last-message time, then inserts the
     * message as NEW and returns createMessage's result, which callers use as the local id.
     */
    private long storeMessageInLocalDb(String message, String serverUserIdFrom, String serverMessageId, String serverImageId) {

        UserModel userFrom = db.getUser("server_user_id", serverUserIdFrom);

        // Incrementar contador de mensajes en nuevo.
        userFrom.setPendingCount(userFrom.getPendingCount() + 1);
        userFrom.setShowInList(1);
        userFrom.setLastMessageAt(Utils.getDateTime());
        db.updateUser(userFrom);

        MessageModel newMessage = new MessageModel();
        newMessage.setUserId(userFrom.getId());
        // The receiver is the local user id kept in preferences under "local_user_id", parsed from
        // its string form.
        newMessage.setUserIdTo(Integer.parseInt(getData("local_user_id")));
        newMessage.setCreatedAt(Utils.getDateTime());
        newMessage.setMessage(message);
        newMessage.setStatus(DatabaseHelper.MESSAGE_STATUS_NEW);
        newMessage.setServerMessageId(Integer.parseInt(serverMessageId));
        // For a text-only message, "0" is stored as server media id 0.
        newMessage.setServerMediaId(Integer.parseInt(serverImageId));

        return db.createMessage(newMessage);
    }

    /**
     * When no local user has this server id, creates one from the push bundle and always requests
     * its thumbnail. An existing user gets a thumbnail request only when none is stored locally.
     */
    private void checkUserFromExistsInLocalDb(String serverUserId, Bundle data) {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());

        UserModel userFrom = db.getUser("server_user_id", serverUserId);
        if (userFrom == null) {

            // Crear user.
            Log.i("APP", "APP: Private message. User in local db is null. Will create it.");
            String name = data.getString("username");
            String pictureThumb = data.getString("picture_thumb");
            String pictureOriginal = data.getString("picture_original");
            String pictureVersion = data.getString("picture_version");
            String userStatus = data.getString("user_status");

            UserModel newUser = new UserModel();
            newUser.setName(name);
            newUser.setPendingCount(0);
            newUser.setPictureThumb(pictureThumb);
            newUser.setPictureOriginal(pictureOriginal);
            newUser.setLastMessageAt(Utils.getDateTime());
            newUser.setCreatedAt(Utils.getDateTime());
            // serverUserId and picture_version must be numeric strings for parseInt. The pending
            // count starts at 0 because storeMessageInLocalDb increments it right after.
            newUser.setServerUserId(Integer.parseInt(serverUserId));
            newUser.setPictureVersion(Integer.parseInt(pictureVersion));
            newUser.setStatus(userStatus);

            long newUserId = db.createUser(newUser);
            // The MainActivity.server prefix is stripped to leave a server-relative path; for
            // example, the server base followed by "img/t.jpg" becomes "img/t.jpg". The new row id
            // is narrowed from long to int.
            Utils.downloadThumbForUserViaPost(SP, (int) newUserId, newUser.getPictureThumb().replace(MainActivity.server, ""), false);
            Log.i("APP", "APP: Private message. New user created.");
        } else {

            // Chequear thumb.
            if (!Utils.existsLocalThumbForUser(SP, userFrom.getId())) {

                // Download.
                Utils.downloadThumbForUserViaPost(SP, userFrom.getId(), userFrom.getPictureThumb().replace(MainActivity.server, ""), false);
            }
        }
    }

	/**
	 * Returns the string "null", not a Java null, for a missing key; SP must already be assigned.
	 */
	public String getData(String varName) {
		String varData = SP.getString(varName, "null");		
		return varData;
	}

    /**
     * Replaces the last tracked notification with one for this sender. The detail text counts the
     * sender's messages still NEW: 1 gives "Nuevo mensaje" and 3 gives "3 nuevo(s) mensaje(s)". It
     * runs after storeMessageInLocalDb, so the count includes the message just stored.
     */
    private void showNotification(String message, String serverUserId) {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());

        String lastNotifId = Utils.getData(SP, "lastNotifId");
        if (!lastNotifId.equals("null")) {

            NotificationManager nMgr = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(Integer.parseInt(lastNotifId));
        }

        int newNotifId = Utils.randInt(1000, 9999);
        Utils.persistData(SP, "lastNotifId", String.valueOf(newNotifId));

        String detail = "Nuevo mensaje";
        UserModel userFrom = db.getUser("server_user_id", serverUserId);
        List<MessageModel> messages = db.getAllMessagesByUserIdAndStatus(userFrom.getId(), DatabaseHelper.MESSAGE_STATUS_NEW);
        if (messages.size() > 1) {

            detail = messages.size() + " nuevo(s) mensaje(s)";
        }

        UserModel dbUser = db.getUser("server_user_id", serverUserId);

        // Generar objeto onlineUser
        OnlineUser u = new OnlineUser();
        // The OnlineUser carries the server user id, not the local row id.
        u.setId(dbUser.getServerUserId());
        u.setUserName(dbUser.getName());
        u.setPictureThumb(dbUser.getPictureThumb());
        u.setPictureOriginal(dbUser.getPictureOriginal());

        // Stays empty when no local thumbnail exists, and notifyNewMessage then receives "".
        String userThumbPath = "";
        if(Utils.existsLocalThumbForUser(SP, dbUser.getId())){

            userThumbPath = Utils.getUserThumbLocalPath(SP, dbUser.getId());
        }

        Utils.notifyNewMessage(MyGcmListenerService.this, PrivateActivity.class, (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), newNotifId,
                u, dbUser.getName(), detail, userThumbPath);
    }

    /**
     * Unlike the other notifications, the PendingIntent here uses the notification id as its
     * request code. Each match notification therefore keeps its own matchedUserId extra instead of
     * sharing one that FLAG_UPDATE_CURRENT overwrites.
     */
    private void showMatchNotification(String matchedServerUserId) {

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());

        int notificationId = Integer.parseInt(Utils.getNotificationId(SP));
        if (Utils.getData(SP, "notification_id_status").equals("USED")) {

            notificationId++;
        }
        Utils.saveCurrentNotificationId(SP, String.valueOf(notificationId));

        UserModel matchedUser = db.getUser("server_user_id", matchedServerUserId);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("Flechazo!")
                .setContentText("Tuviste un flechazo con " + matchedUser.getName());

        mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000});
        mBuilder.setLights(Color.BLUE, 3000, 3000);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setPriority(1);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        Intent resultIntent = new Intent(this, MatchActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra is the local row id as a string, not the server id received in the push.
        resultIntent.putExtra("matchedUserId", String.valueOf(matchedUser.getId()));

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Sends one ACK frame over a new WebSocket to MainActivity.wsServer and closes the socket
     * right after sending. connect() returns before the handshake, so the send happens later in
     * onOpen; a malformed URI only logs and returns.
     */
    private void sendServerAck(final String channelId, final String serverMessageId) {

        Log.i("APP", "APP: calling sendServerAck");

        URI uri;
        try {
            Log.i("APP", "APP: Websocket. Will create URI");
            uri = new URI(MainActivity.wsServer);
        } catch (URISyntaxException e) {
            Log.i("APP", "APP: Websocket. Exception");
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {

                Log.i("APP", "APP: Websocket Opened");

                // The JSON is built by concatenation with values inserted verbatim; uid u1 and id
                // 42 give {"uid": "u1","task": "ACK", "server_message_id":"42"}.
                String messageToSend = "{" +
                        "\"uid\": \"" + getData("uid") + "\"," +
                        "\"task\": " + "\"ACK\", " +
                        "\"server_message_id\":\"" + serverMessageId + "\"}";

                mWebSocketClient.send(messageToSend);
                mWebSocketClient.close();
            }

            @Override
            public void onMessage(String message) {

                Log.i("APP", "APP: Websocket message received: " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

                Log.i("Websocket", "APP: Websocket Closed " + reason);
            }

            @Override
            public void onError(Exception ex) {

                Log.i("Websocket", "APP: Websocket Error " + ex.getMessage());
            }
        };

        mWebSocketClient.connect();
        Log.i("APP", "APP: Websocket. After connect was called");
    }

    /**
     * Result holder for downloadMedia: success starts false, and only success, path and mediaType
     * are filled in, and only after a good download.
     */
    class MediaDownloadDataType {

        public boolean success = false;
        public String path;
        public String serverMessageId;
        public String newPendingMediaId;
        public String mediaType;
        public String serverMediaId;
        public String listViewPos;
    }


    /**
     * Fetches one media file by server id with a form-encoded POST, blocking up to the 5 s connect
     * and read timeouts, and saves it as a .jpg under the "media_path" directory. Success is
     * reported only for an HTTP 200 whose saved file passes Utils.isImage. Every failure path
     * returns the holder with success false instead of throwing.
     */
    private MediaDownloadDataType downloadMedia(String mediaType, String serverMediaId) {

        MediaDownloadDataType result = new MediaDownloadDataType();

        try {

            // Parameters are joined as given, without URL encoding; uid comes from preferences.
            String postParams = "media_type=" + mediaType +
                                "&uid=" + getData("uid") +
                                "&media_id=" + serverMediaId;

            Log.i("APP", "APP: downloading file");
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {

                URL url = new URL(MainActivity.server + "users/download_media_image");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", MainActivity.userAgent);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                connection.setDoOutput(true);

                // Send post request
                OutputStream os = connection.getOutputStream();
                os.write(postParams.getBytes());
                os.flush();
                os.close();

                // getOutputStream has already opened the connection, so HttpURLConnection ignores
                // this call.
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.i("APP", "APP: Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return result;  // bad
                }

                connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // The directory comes from the media_path preference and the base name from
                // Utils.getTempFileName.
                String filePath = getData("media_path") + "/" + Utils.getTempFileName() + ".jpg";
                output = new FileOutputStream(filePath);

                // Copies in 4 KB chunks until read returns -1 at end of stream.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {

                    total += count;

                    output.write(data, 0, count);
                }

                // A decodable image is re-encoded as JPEG at quality 80 into
                // media_path/newfrombytes.jpg, which each download overwrites; result.path still
                // names the downloaded file, not this copy.
                if (Utils.isImage(new File(filePath))) {

                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

                    File file = new File(getData("media_path") + "/newfrombytes.jpg");
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //write the bytes in file
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        fos.write(bytes.toByteArray());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    result.success = true;
                    result.path = filePath;
                    result.mediaType = mediaType;
                    return result;
                } else {

                    // A body that fails the image check stays on disk and is reported as a
                    // failure.
                    return result;
                }
            } catch (Exception e) {

                Log.i("APP", "APP: downloading file failed: " + e.toString());
                return result;
            }
            finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored) { }

                if (connection != null)
                    connection.disconnect();
            }

        } catch (Exception e) {

            // The outer catch handles failures outside the inner try, such as building postParams,
            // and logs the full stack trace before reporting failure.
            Log.i("doInBackground", "EXCEPTION");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTrace = sw.toString();
            Log.e("ERROR", stackTrace);
            result.success = false;
            return result;

        }
    }
}
