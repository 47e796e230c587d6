/*
 * Drives the app's home screen, contact list and subscription screens under Robolectric against
 * the stub chat server that Host starts in setUp. Each test signs up the app's user and a peer on
 * that server, stores the app user's profile in default SharedPreferences, and may have either
 * phone send websocket frames. It then opens TabsActivity through MainActivity and checks the
 * screens it starts, its list counts and its toasts. Host runs the started services and delivers
 * queued pushes in between, and Host.stop shuts the server after each test.
 */
package com.talralor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talralor.chat.Host.post;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;

import HttpFileUpload.HttpFileUpload_2;
import stubserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Phone numbers of the app's user and the peer; both sign up in setUp.
	 */
	static final String ME = "0981111111", PEER = "0982222222";
	ChatServer server;
	SharedPreferences SP;
	String uid, peerUid;
	ActivityController<TabsActivity> homeScreen;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		SP = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// ME signs up before PEER and gets the uid the app acts as; the app sees the peer as
		// server user 2.
		uid = ProfileTest.register(ME, "yo", "M", 36);
		peerUid = ProfileTest.register(PEER, "ana", "F", 30);
		// The profile MainActivity reads at start, as a signed-up user would have it; commit()
		// writes it before any activity is built.
		SP.edit().putString("phone", ME).putString("operator", "TIGO").putString("uid", uid)
				.putString("username", "yo").putString("gender", "M").putString("birth_date", "1990-1-1").commit();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/** The home screen as the app reaches it: MainActivity with a signed-up user opens TabsActivity. */
	TabsActivity home() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts TabsActivity itself, so its started intent is taken to build the
		// home screen; homeScreen is kept so tests can pause and resume it.
		homeScreen = Robolectric.buildActivity(TabsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Lets the AsyncTasks the home screen started finish before its lists are read.
		Host.idle();
		return homeScreen.get();
	}

	/** The next activity a started, skipping others it started before. */
	static Intent started(Activity a, Class<?> c) {
		Intent i;
		// Each intent read here leaves the queue, so skipped activities can't be found by a later
		// call.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(c.getName())) return i;
		// Reached when the queue runs out without a match.
		throw new AssertionError(c.getSimpleName() + " not started");
	}

	static WebSocketClient socket(String uid, String... frames) throws Exception {
		// Callbacks are empty: the socket only sends frames and never checks replies.
		WebSocketClient ws = new WebSocketClient(new URI(MainActivity.wsServer)) {
			public void onOpen(ServerHandshake h) { }
			public void onMessage(String m) { }
			public void onClose(int code, String reason, boolean remote) { }
			public void onError(Exception e) { }
		};
		ws.connectBlocking();
		// Each frame is a JSON fragment placed after the uid field, e.g. uid "5" and
		// "\"task\":\"ACK\"" give {"uid":"5","task":"ACK"}.
		for (String f : frames) ws.send("{\"uid\":\"" + uid + "\"," + f + "}");
		return ws;
	}

	@Test
	public void homeShowsOnlineAndUnreadCountsOnceTheTokenReachedTheServer() throws Exception {
		// The peer joins channel 1 and sends one private message to server user 1, which gives the
		// app one contact and one unread message.
		socket(peerUid, "\"task\":\"JOIN_CHANNEL\",\"channel_id\":\"1\"",
				"\"task\":\"JUST_SEND_MESSAGE\",\"message\":\"hola\",\"message_to\":\"1\",\"type\":\"PRIVATE\",\"message_id\":\"7\"");
		// The socket writes asynchronously, so the test polls until the server lists the peer as a
		// contact.
		Host.waitFor(() -> post("users/get_contacts", "uid=" + uid).contains("ana"));
		TabsActivity tabs = home();
		// Tab 0 counts the contact before any service runs.
		assertEquals(1, tabs.CustomListViewValuesArr.get(0).getCount());

		// Running the started services registers the GCM token, so the server can queue the
		// message's push for it.
		Host.runServices();
		assertTrue(SP.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
		assertEquals(1, Host.deliverPushes());
		// The unread count is read again only when the screen resumes.
		homeScreen.pause().resume();
		Host.idle();
		assertEquals(1, tabs.CustomListViewValuesArr.get(1).getCount());
		View unread = tabs.adapter.getView(1, null, null);
		assertEquals("1 Sin leer", ((TextView) unread.findViewById(R.id.tab_list_view_count)).getText() + " "
				+ ((TextView) unread.findViewById(R.id.tab_list_view_count_label)).getText());

		tabs.findViewById(R.id.tabs_floating_button).performClick();
		started(tabs, StartChatActivity.class);
	}

	@Test
	public void restoredContactIsListedAndOpensPrivateChat() throws Exception {
		socket(uid, "\"task\":\"JUST_SEND_MESSAGE\",\"message\":\"hola\",\"message_to\":\"2\",\"type\":\"PRIVATE\",\"message_id\":\"1\"");
		Host.waitFor(() -> post("users/get_contacts", "uid=" + uid).contains("ana"));
		// Adding ME again makes the server treat the phone as signing up anew, which makes the
		// home screen ask whether this is the first use.
		post("users/add", "phone=" + ME + "&operator=TIGO");
		TabsActivity tabs = home();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Es la primera vez que usás ChateApp?", shadowOf(dialog).getMessage().toString());
		// "No" keeps the existing account, so the contacts made by the message above are restored.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();

		ListView tabList = tabs.findViewById(R.id.tabs_list_view);
		// Row 2 of the home list opens ContactsActivity.
		tabList.performItemClick(null, 2, 2);
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, started(tabs, ContactsActivity.class)).setup().get();
		ListView list = contacts.findViewById(R.id.contacts_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent chat = started(contacts, PrivateActivity.class);
		assertEquals(2, (int) ((OnlineUser) chat.getSerializableExtra("peerUser")).getId());
		assertEquals("ana", ((OnlineUser) chat.getSerializableExtra("peerUser")).getUserName());
		// The default is true, so this passes only when the extra is set to false.
		assertFalse(chat.getBooleanExtra("fromNotification", true));
	}

	@Test
	public void servicesRefreshAChangedNameAndPictureOfALocalUser() throws Exception {
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		UserModel peer = new UserModel();
		peer.setName("viejo");
		peer.setServerUserId(2);
		// A local row for server user 2 under an old name and with no picture.
		int localId = (int) db.createUser(peer);
		File picture = File.createTempFile("pic", ".jpg");
		new FileOutputStream(picture).write(new byte[] {1, 2, 3});
		// The peer uploads a picture, so the server has a newer picture version to hand out.
		assertTrue(new HttpFileUpload_2(MainActivity.server + "users/upload_picture", "t", "d", peerUid).Send_Now(new FileInputStream(picture)));

		home();
		Host.runServices();
		UserModel refreshed = db.getUser("id", String.valueOf(localId));
		assertEquals("ana", refreshed.getName());
		assertEquals(1, refreshed.getPictureVersion());
		// The thumb is fetched off the main thread, so the test waits for the file.
		Host.waitFor(() -> Utils.existsLocalThumbForUser(SP, localId));
	}

	@Test
	public void freshUserIsSentToSubscribe() throws Exception {
		started(home(), SubscribeActivity.class);
		// A user with no subscription is stored with status "4".
		assertEquals("4", Utils.getData(SP, "subscription_status"));
	}

	@Test
	public void subscribeRefusesAWrongPinAndAcceptsAPaidPhone() throws Exception {
		SubscribeActivity a = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		a.findViewById(R.id.subscribe_send_pin).performClick();
		Host.idle();
		// Host.pin takes the last four characters of the SMS the server sent to ME.
		String pin = Host.pin(ME);
		((EditText) a.findViewById(R.id.subscribe_pin)).setText("x" + pin);
		a.findViewById(R.id.subscribe_ok).performClick();
		Host.idle();
		assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// The server accepts the PIN only once the phone counts as paid.
		server.markPaid(ME);
		((EditText) a.findViewById(R.id.subscribe_pin)).setText(pin);
		a.findViewById(R.id.subscribe_ok).performClick();
		Host.idle();
		assertTrue(a.isFinishing());
		assertEquals("1", Utils.getData(SP, "subscription_status"));
	}

	/** Records finishAffinity, which Robolectric takes as a plain finish. */
	@Implements(Activity.class)
	public static class ShadowAffinityActivity extends ShadowActivity {
		/**
		 * Static, so the flag stays readable after the activity is gone.
		 */
		static boolean affinityFinished;

		@Implementation
		protected void finishAffinity() {
			affinityFinished = true;
			super.finishAffinity();
		}
	}

	@Test
	@Config(shadows = ShadowAffinityActivity.class)
	public void backOnSubscribeLeavesTheApp() {
		SubscribeActivity a = Robolectric.buildActivity(SubscribeActivity.class, started(home(), SubscribeActivity.class)).setup().get();
		a.onBackPressed();
		assertTrue(ShadowAffinityActivity.affinityFinished);
	}

	@Test
	public void lapsedSubscriptionOpensRenewal() throws Exception {
		// A lapsed phone gets status "2" and the renewal screen instead of SubscribeActivity.
		server.markLapsed(ME);
		started(home(), RenewSubscriptionActivity.class);
		assertEquals("2", Utils.getData(SP, "subscription_status"));
	}

	@Test
	public void subscriptionIsUnknownWhenTheCheckFails() throws Exception {
		MainActivity.subscriptionCheckUrl = "http://127.0.0.1:1/chat/exits_subscription.php?phone=<PHONE>";
		home();
		assertEquals("Estado de suscripción desconocido.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void foreverBanPushBlocksProfileButNotAbout() throws Exception {
		TabsActivity tabs = home();
		// Registers the token, so the ban push can reach the app.
		Host.runServices();
		server.push(ME, "type", "FOREVER_BANNED");
		Host.deliverPushes();
		shadowOf(tabs).clickMenuItem(R.id.menu_tabs_profile);
		assertEquals(tabs.getString(R.string.forever_banned_message), ShadowToast.getTextOfLatestToast());
		// Opening the home screen again shows that the ban flag persisted in preferences.
		tabs = home();
		assertEquals("true", Utils.getData(SP, "banned_forever"));
		shadowOf(tabs).clickMenuItem(R.id.menu_tabs_about);
		started(tabs, AboutActivity.class);
	}
}
