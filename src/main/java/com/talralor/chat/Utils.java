/*
 * Static helpers shared by screens and services. They cover string settings in default
 * SharedPreferences, HTTP calls and file downloads to the chat server, local thumb and media
 * paths, downsampled bitmap decoding, message notifications and a cached subscription check. Text
 * requests go request, then fetch, then readAll, and request turns every failure into "". File
 * downloads go download, then fetch, and let the IOException reach the caller. getData returns the
 * text "null" for unset keys, which path builders and the subscription check rely on. The two
 * typefaces loaded by the constructor are the only instance state.
 */
package com.talralor.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Utils {

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. This is how long a stored subscription status
	 * answers offline checks.
	 */
	private static final long SUBSCRIPTION_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

	public Typeface robotoBlack;
	public Typeface robotoLight;

	public Utils(Context context) {
		robotoBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
		robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	/**
	 * A missing key gives the text "null", not a Java null, so callers test with equals("null").
	 */
	public static String getData(SharedPreferences SP, String varName) {
		return SP.getString(varName, "null");
	}

	public static void persistData(SharedPreferences SP, String varName, String varValue) {
		SharedPreferences.Editor editor = SP.edit();
		editor.putString(varName, varValue);
		// commit blocks until the value is written, so a read right after sees it.
		editor.commit();
	}

	/**
	 * POSTs params (a form body, sent as written) and returns the reply text, "" on any failure.
	 */
	public static String postData(String url, String params) {
		return request(url, params);
	}

	/**
	 * GET when params is null, else POST. Returns the reply body, "" on failure.
	 */
	private static String request(String url, String params) {
		// A connection error, an HTTP error status and a decoding error all end here as "". A
		// caller can't tell any of them from an empty reply.
		try {
			return new String(fetch(url, params), "UTF-8");
		} catch (Exception e) {
			Log.e("APP", "APP: request to " + url + " failed: " + e);
			return "";
		}
	}

	// The reply body; an HTTP error throws
	private static byte[] fetch(String url, String params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestProperty("User-Agent", MainActivity.userAgent);
			// A null params means GET. Otherwise the body is sent byte for byte as UTF-8, with no
			// encoding added, so callers build it already form-encoded.
			if (params != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				os.write(params.getBytes("UTF-8"));
				os.close();
			}
			// getInputStream throws IOException for HTTP statuses of 400 and above, which is how
			// an error reply becomes an exception.
			return readAll(connection.getInputStream());
		} finally {
			// Runs on success and failure alike, after the body has been fully read.
			connection.disconnect();
		}
	}

	// POSTs params to a server method and writes the reply to filePath
	private static void download(String method, String params, String filePath) throws IOException {
		// The whole reply is in memory before the file is opened, so a failed request creates or
		// truncates no file. A success status with an error page still gets written.
		byte[] bytes = fetch(MainActivity.server + method, params);
		FileOutputStream output = new FileOutputStream(filePath);
		output.write(bytes);
		output.close();
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int count;
		// read returns -1 only at end of stream. Each pass copies just count bytes, because a read
		// may fill less than the 4096-byte buffer.
		while ((count = input.read(data)) != -1)
			out.write(data, 0, count);
		input.close();
		return out.toByteArray();
	}

	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Keeps the maker from appearing twice: maker "M" and model "M 10" give "M 10", while
		// model "Z" gives "M Z".
		if (model.startsWith(manufacturer))
			return model;
		return manufacturer + " " + model;
	}

	/**
	 * Whole years since a "yyyy-m-d" birth date.
	 */
	public static int getAge(String birthDate) {
		// The date must have three dash-separated numbers, or parsing throws.
		String[] parts = birthDate.split("-");
		int year = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int day = Integer.parseInt(parts[2]);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - year;
		// Calendar months count from 0, so the +1 matches the 1-based month of the input.
		int todayMonth = today.get(Calendar.MONTH) + 1;
		// Example: birth month 8, day 15, and today month 8, day 14. The birthday hasn't come yet
		// this year, so the year difference drops by one. On day 15 it stays.
		if (todayMonth < month || (todayMonth == month && today.get(Calendar.DAY_OF_MONTH) < day))
			age--;
		return age;
	}

	public static int randInt(int min, int max) {
		// nextInt's bound is exclusive, so the +1 makes max reachable: randInt(1000, 9999) gives
		// 1000 to 9999 inclusive.
		return new Random().nextInt((max - min) + 1) + min;
	}

	public static String getNotificationId(SharedPreferences SP) {
		// Starts at "1" when nothing has been saved yet.
		return SP.getString("notification_id", "1");
	}

	/**
	 * Keeps the id just used; "notification_id_status" USED tells the next notification to take
	 * the following id.
	 */
	public static void saveCurrentNotificationId(SharedPreferences SP, String notificationId) {
		SP.edit().putString("notification_id", notificationId).putString("notification_id_status", "USED").commit();
	}

	public static void saveNewPendingAck(DatabaseHelper db, String serverMessageId, int ackType) {
		PendingAckModel pendingAck = new PendingAckModel();
		// The id arrives as text, and parseInt throws if it isn't a whole number.
		pendingAck.setServerMessageId(Integer.parseInt(serverMessageId));
		pendingAck.setAckType(ackType);
		db.createPendingAck(pendingAck);
	}

	public static String getUserThumbLocalPath(SharedPreferences SP, int localUserId) {
		// Keyed by local user id. If user_thumbs_path is unset, the result starts with the text
		// "null".
		return getData(SP, "user_thumbs_path") + "/" + localUserId + ".jpg";
	}

	public static String getChatUserThumbLocalPath(SharedPreferences SP, int serverUserId, boolean original) {
		// Keyed by server user id. original picks a separate folder, so a thumb and an original of
		// the same user don't collide.
		return getData(SP, original ? "chat_original_thumbs_path" : "chat_thumbs_path") + "/" + serverUserId + ".jpg";
	}

	public static boolean existsLocalThumbForUser(SharedPreferences SP, int localUserId) {
		return new File(getUserThumbLocalPath(SP, localUserId)).exists();
	}

	public static boolean existsLocalThumbForChatUser(SharedPreferences SP, int serverUserId, boolean original) {
		return new File(getChatUserThumbLocalPath(SP, serverUserId, original)).exists();
	}

	/**
	 * Downloads a picture in the background (users/download_thumb_image) to the chat thumb path of
	 * server user id when chat is true, else to the thumb path of local user id.
	 */
	public static void downloadThumbForUserViaPost(final SharedPreferences SP, final int id, final String path, final boolean chat) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// chat selects the non-original chat folder keyed by server id. Otherwise the
				// folder keyed by local id is used.
				String targetPath = chat ? getChatUserThumbLocalPath(SP, id, false) : getUserThumbLocalPath(SP, id);
				try {
					// Failures are only logged, and the caller has already returned, so it never
					// learns the outcome. A failed fetch leaves any earlier file at targetPath
					// untouched.
					download("users/download_thumb_image", "uid=" + getData(SP, "uid") + "&path=" + path, targetPath);
					Log.i("APP", "APP: THUMB DOWNLOAD saved " + targetPath);
				} catch (Exception e) {
					Log.e("APP", "APP: THUMB DOWNLOAD failed: " + e);
				}
			}
		}).start();
	}

	/**
	 * Fetches a media image (users/download_media_image) into media_path: its path, or null when
	 * the server has none or what came is no image.
	 */
	public static String downloadMediaImage(SharedPreferences SP, int serverMediaId) {
		// A millisecond timestamp plus a four-digit random suffix makes two downloads naming the
		// same file unlikely.
		String filePath = getData(SP, "media_path") + "/" + getTempFileName() + ".jpg";
		try {
			download("users/download_media_image", "media_type=" + DatabaseHelper.MEDIA_TYPE_IMAGE + "&uid=" + getData(SP, "uid") + "&media_id=" + serverMediaId, filePath);
			// A reply that is not an image, such as an error text sent with a success status,
			// still stays on disk. Only the return value becomes null.
			return isImage(new File(filePath)) ? filePath : null;
		} catch (Exception e) {
			Log.i("APP", "APP: MEDIA DOWNLOAD Exception: " + e.toString());
			return null;
		}
	}

	// A media row for an image file: its id
	public static int saveImageMedia(DatabaseHelper db, String path) {
		MediaModel media = new MediaModel();
		media.setType(DatabaseHelper.MEDIA_TYPE_IMAGE);
		media.setFilePath(path);
		media.setCreatedAt(getDateTime());
		// createMedia's long row id is narrowed to int.
		return (int) db.createMedia(media);
	}

	public static void copy(InputStream input, OutputStream output) throws IOException {
		output.write(readAll(input));
		// readAll already closed input and this closes output, so neither stream can be used after
		// the call.
		output.close();
	}

	public static boolean isImage(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// A bounds-only decode reads no pixels. A file that can't be decoded leaves both sizes
		// non-positive and fails the check.
		return options.outWidth > 0 && options.outHeight > 0;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Doubling continues while halving again still meets both targets. Example: 2000 wide by
		// 1500 high, asked for 400 by 300, goes 1 to 2 to 4 (500 by 375). It stops because 250 by
		// 187 would be too small, so the result is 4.
		while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only fills outWidth and outHeight. inJustDecodeBounds must be cleared
		// before the second pass, or no bitmap comes back.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Full-size decode; null when the file can't be decoded or memory runs out.
	 */
	public static Bitmap decodeBitmap(String path) {
		try {
			// decodeFile itself returns null for a missing or undecodable file. The catch adds the
			// out-of-memory case.
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			Log.e("APP", "APP: decodeBitmap out of memory: " + path);
			return null;
		}
	}

	public static String getTempFileName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + "_" + randInt(1000, 9999);
	}

	/**
	 * Shows a new private message notification that opens activityClass with peerUser, unless
	 * notifications are off in settings.
	 */
	public static void notifyNewMessage(Context context, Class<?> activityClass, NotificationManager manager, int notificationId,
			OnlineUser peerUser, String title, String text, String thumbPath) {
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
		// Any value but "1", including the unset "null", keeps notifications off.
		if (!getData(SP, "config_notifications").equals("1"))
			return;

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_app)
				.setContentTitle(title)
				.setContentText(text);
		// An empty path skips the large icon, and so does a file that fails to decode.
		if (!thumbPath.equals("")) {
			Bitmap thumb = decodeBitmap(thumbPath);
			if (thumb != null)
				mBuilder.setLargeIcon(thumb);
		}
		// The first value is the delay before vibrating, then on and off times alternate, each one
		// second.
		mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000});
		mBuilder.setLights(Color.BLUE, 3000, 3000);
		mBuilder.setAutoCancel(true);
		mBuilder.setOnlyAlertOnce(true);
		// 1 is the high priority level of NotificationCompat.
		mBuilder.setPriority(1);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Intent resultIntent = new Intent(context, activityClass);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.putExtra("peerUser", peerUser);
		resultIntent.putExtra("fromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity
		// class. Each call therefore replaces the extras that an earlier notification would
		// deliver.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// Posting with an id already shown replaces that notification instead of adding one.
		manager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Subscription status: 1 active, 2 a network check is due, 3 unknown (request failed),
	 * 4 not subscribed. Offline it answers from the status stored by the last network check while
	 * that is less than a day old.
	 */
	public static int isSubscriptionOk(SharedPreferences SP, boolean network) {
		if (!network) {
			String status = getData(SP, "subscription_status");
			String checkedAt = getData(SP, "subscription_checked_at");
			// Example: a check 25 hours old is 90,000,000 ms, above the 86,400,000 limit, so 2 is
			// returned. A malformed stored time makes parseLong throw.
			if (status.equals("null") || checkedAt.equals("null")
					|| System.currentTimeMillis() - Long.parseLong(checkedAt) > SUBSCRIPTION_CHECK_INTERVAL)
				return 2;
			// Returns the stored 1, 2 or 4. 3 is never stored, because the failure path returns
			// before saving.
			return Integer.parseInt(status);
		}

		// Unset phone or operator settings are inserted as the text "null".
		String url = MainActivity.subscriptionCheckUrl.replace("<PHONE>", getData(SP, "phone")).replace("<OPERATOR>", getData(SP, "operator"));
		// params is null, so this is a GET. A failed request gives "", which falls through to 3.
		String response = request(url, null).trim();
		int status;
		// Reply "0" maps to 4, while "1" and "2" keep their value.
		if (response.equals("1"))
			status = 1;
		else if (response.equals("2"))
			status = 2;
		else if (response.equals("0"))
			status = 4;
		else
			return 3;
		// Only recognised replies are saved, with the current time, which starts the one-day
		// window the offline path reads.
		SP.edit().putString("subscription_status", String.valueOf(status))
				.putString("subscription_checked_at", String.valueOf(System.currentTimeMillis())).commit();
		return status;
	}
}
