package com.talralor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubclient.SmsInbox;
import stubserver.ChatServer;

/**
 * The host's part of a run, as Android and Play Services would do it: starts the server stand-in and
 * points the app at it, registers the SMS inbox stand-in, runs the services the app started and
 * delivers queued pushes and texts.
 */
public class Host {

	static ChatServer server;
	static final AtomicInteger running = new AtomicInteger();

	/** Starts the stand-in on free ports and points MainActivity's settings at it. */
	static ChatServer server() throws Exception {
		stop();
		server = new ChatServer(0, 0);
		server.start();
		MainActivity.server = server.httpBase();
		MainActivity.wsServer = server.wsUrl();
		// Must run after MainActivity.server is set, since offers() reads it.
		MainActivity.heServerUrl = offers(MainActivity.heServerUrl);
		MainActivity.claroWifiNotif = offers(MainActivity.claroWifiNotif);
		MainActivity.subscriptionCheckUrl = offers(MainActivity.subscriptionCheckUrl);
		MainActivity.sendPinUrl = offers(MainActivity.sendPinUrl);
		MainActivity.checkPinUrl = offers(MainActivity.checkPinUrl);
		// Clears the DatabaseHelper singleton, so getInstance builds it for this test's
		// application.
		Field db = DatabaseHelper.class.getDeclaredField("sInstance");
		db.setAccessible(true);
		db.set(null, null);
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		// PrivateTest sets these flags to end a run, so each test starts with them cleared.
		PendingMessagesToServerService.stopService = false;
		PendingAcksToServerService.stopService = false;
		// AsyncTasks run off the main thread as on a device; idle() waits for them
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			running.incrementAndGet();
			new Thread(() -> {
				// The decrement is in finally, so a throwing task still lets idle() return instead
				// of timing out.
				try { r.run(); } finally { running.decrementAndGet(); }
			}).start();
		});
		return server;
	}

	private static String offers(String url) {
		return url.replaceFirst("^http://offers\\.example/|^http://127\\.0\\.0\\.1:\\d+/", MainActivity.server);
	}

	static void stop() {
		if (server != null) server.stop();
		server = null;
	}

	/** Runs the main looper until no AsyncTask is left and nothing is queued. */
	static void idle() {
		// Both conditions must hold. A finished task may have posted work to the main looper,
		// which waitFor's loop runs.
		waitFor(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper until cond holds (10 s at most). */
	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		// Idles the looper before every check, so the condition is tested at least once even with
		// no time left.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** Creates and runs each service the app started, as Android would. */
	static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// Services started by an earlier service are picked up, since the queue is polled again
		// after each one.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
			Service s = Robolectric.buildService(c, i).create().get();
			if (s instanceof IntentService) {
				// onHandleIntent must be declared by c itself, since getDeclaredMethod skips
				// inherited methods. It runs on this thread.
				Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				m.invoke(s, i);
			} else {
				// Flags 0 and startId 1, as for a first start.
				s.onStartCommand(i, 0, 1);
			}
			idle();
		}
	}

	/** Delivers the pushes queued for this app's GCM token to MyGcmListenerService. */
	static int deliverPushes() throws Exception {
		String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken(null, null, null);
		// Each poll returns only pushes not yet returned, which the callers' counting relies on.
		JSONArray pushes = new JSONArray(get("gcm/poll?token=" + token));
		for (int n = 0; n < pushes.length(); n++) {
			JSONObject push = pushes.getJSONObject(n);
			Bundle data = new Bundle();
			for (java.util.Iterator<String> k = push.keys(); k.hasNext(); ) {
				String key = k.next();
				// Every value goes in as a string, as GCM data bundles carry them.
				data.putString(key, push.getString(key));
			}
			Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm", data);
			idle();
		}
		return pushes.length();
	}

	/** A POST to a method of the stand-in, as the app makes it. */
	static String post(String method, String params) {
		return Utils.postData(MainActivity.server + method, params);
	}

	/** The PIN last sent to a phone by the SMS stand-in. */
	static String pin(String phone) throws Exception {
		String out = get("sms/outbox?phone=" + phone).trim();
		// The PIN is the last four characters of the outbox, from the latest text. An outbox
		// shorter than four characters throws.
		return out.substring(out.length() - 4);
	}

	/** Hands the texts the SMS stand-in sent to phone to the phone's inbox, as it receives them. */
	static void receiveSms(String phone) throws Exception {
		for (String body : get("sms/outbox?phone=" + phone).split("\n")) {
			ContentValues sms = new ContentValues();
			sms.put("address", MainActivity.appShortNumber);
			sms.put("body", body);
			sms.put("read", 0);
			// Type 1 is an inbox message; read 0 leaves it unread.
			sms.put("type", 1);
			// One millisecond after GetPhoneActivity.time, so the text is newer than that mark.
			sms.put("date", GetPhoneActivity.time + 1);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		}
	}

	/** Signs a user up on the stand-in as another phone would: its uid. */
	static String register(String phone, String name) throws Exception {
		String uid = post("users/add", "phone=" + phone + "&operator=TIGO");
		// The PIN comes from the text that users/add had the server send.
		post("users/check_pin", "pin=" + pin(phone) + "&uid=" + uid);
		post("users/set_username", "username=" + name + "&uid=" + uid);
		return uid;
	}

	/** A GET on the stand-in, for what a test reads from it (SMS outbox, pushes). */
	static String get(String path) throws Exception {
		try (InputStream in = new URL(server.httpBase() + path).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter reads the whole body as one token. An empty body gives "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}
}
