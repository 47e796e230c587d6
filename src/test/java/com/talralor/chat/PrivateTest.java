/*
 * Drives private conversations, the conversation list, matches, moderation pushes and sending
 * pending messages after a boot under Robolectric. The app's user and a peer both sign up on
 * Host's stub server with GCM ids, so pushes for each can be polled. The peer acts only through
 * its own websocket and the server's HTTP methods. The app side is driven through PrivateActivity
 * and its services, with Host.runServices and deliver/peerPushes moving data between the two.
 * Media folders live in a TemporaryFolder, and a local users row stands for the app's user.
 */
package com.talralor.chat;

import static com.talralor.chat.Host.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import HttpFileUpload.HttpFileUpload_2;

/** J6 private conversation, J7 conversation list, J11 match, J15 pushes, J16 pending messages sent on boot. */
@RunWith(RobolectricTestRunner.class)
public class PrivateTest {

	/**
	 * GCM id given to the peer, under which the server queues the pushes the app's actions cause
	 * for it.
	 */
	static final String PEER_TOKEN = "peer-token";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	SharedPreferences SP;
	DatabaseHelper db;
	String uid, peerUid;
	UserModel me;

	/** The app's user (server id 1, a local users row) and a peer (server id 2) driven by the test. */
	@Before
	public void setUp() throws Exception {
		Host.server();
		app = RuntimeEnvironment.getApplication();
		SP = PreferenceManager.getDefaultSharedPreferences(app);
		db = DatabaseHelper.getInstance(app);
		// The app's user takes the token Host.deliverPushes polls with, so its pushes reach
		// MyGcmListenerService.
		uid = register("0981000001", "bea", InstanceID.getInstance(app).getToken(null, null, null));
		peerUid = register("0981000002", "ana", PEER_TOKEN);
		// Each media folder setting points at its own temporary folder, so stored files can be
		// checked and don't leak between tests.
		for (String dir : new String[] {"media_path", "user_thumbs_path", "chat_thumbs_path", "chat_original_thumbs_path"})
			Utils.persistData(SP, dir, tmp.newFolder(dir).getPath());
		Utils.persistData(SP, "uid", uid);
		Utils.persistData(SP, "username", "bea");
		Utils.persistData(SP, "config_notifications", "1");
		me = new UserModel();
		me.setName("bea");
		Utils.persistData(SP, "local_user_id", String.valueOf(db.createUser(me)));
		// Read back so me carries the id the database gave it, which conversation queries need.
		me = db.getUser("name", "bea");
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	static String register(String phone, String name, String gcmId) throws Exception {
		String id = Host.register(phone, name);
		// Without a GCM id the server has no token to queue pushes for this user.
		post("users/set_gcm_id", "gcm_id=" + gcmId + "&uid=" + id);
		return id;
	}

	/** The peer's phone: sends frames on its own socket. */
	static void peerSends(String uid, String... tasks) throws Exception {
		WebSocketClient c = new WebSocketClient(new URI(MainActivity.wsServer)) {
			public void onOpen(ServerHandshake h) { }
			public void onMessage(String m) { }
			public void onClose(int code, String reason, boolean remote) { }
			public void onError(Exception e) { }
		};
		c.connectBlocking();
		for (String t : tasks) c.send("{\"uid\":\"" + uid + "\"," + t + "}");
		while (c.hasBufferedData()) Thread.sleep(5);   // close() drops frames not yet written
		c.closeBlocking();
	}

	static String message(String text, int phoneId, String mediaId) {
		// Builds a frame sent to server user 1 (the app's user); e.g. message("hola", 11, null)
		// ends in "message_id":"11","type":"PRIVATE", while a media id switches the type to
		// PRIVATE MEDIA and adds server_media_id.
		return "\"task\":\"JUST_SEND_MESSAGE\",\"message\":\"" + text + "\",\"message_to\":\"1\",\"message_id\":\"" + phoneId + "\","
				+ (mediaId == null ? "\"type\":\"PRIVATE\"" : "\"type\":\"PRIVATE MEDIA\",\"server_media_id\":\"" + mediaId + "\"");
	}

	/** The pushes queued for the peer, once n arrived (the app's socket writes are asynchronous). */
	static JSONArray peerPushes(int n) throws Exception {
		JSONArray got = new JSONArray();
		// Polls at most 50 times, 100 ms apart (about 5 s), adding each batch to the result; it
		// can return fewer than n, which the caller's assertions catch, or more if a batch
		// overshoots.
		for (int wait = 0; got.length() < n && wait < 50; wait++) {
			JSONArray more = new JSONArray(Host.get("gcm/poll?token=" + PEER_TOKEN));
			for (int i = 0; i < more.length(); i++) got.put(more.get(i));
			Thread.sleep(100);
		}
		return got;
	}

	static String codes(JSONArray pushes) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < pushes.length(); i++)
			b.append(pushes.getJSONObject(i).getString("code")).append(':').append(pushes.getJSONObject(i).getString("phone_message_id")).append(' ');
		return b.toString().trim();
	}

	File png() throws Exception {
		// The file name is fixed, so TemporaryFolder allows one call per test.
		File f = tmp.newFile("pic.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A real 30x20 PNG, so the image checks see a decodable image.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The intent of the shown notification that opens that screen. */
	static Intent notificationFor(Class<?> screen) {
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// A notification's PendingIntent keeps the intent it was made from, which the shadow
			// exposes.
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			if (i.getComponent().getClassName().equals(screen.getName())) return i;
		}
		// Null when no notification opens that screen.
		return null;
	}

	/** Delivers the app's pushes until n of them arrived. */
	static void deliver(int n) throws Exception {
		// Counts down pushes as they arrive, for about 5 s at most; the assertion fails on too few
		// and on too many, since n then goes negative.
		for (int wait = 0; n > 0 && wait < 50; wait++) {
			n -= Host.deliverPushes();
			Thread.sleep(100);
		}
		assertEquals(0, n);
	}

	PrivateActivity openWithPeer() {
		// The peer as the app's lists would pass it, with the stub server's default picture.
		OnlineUser peer = new OnlineUser();
		peer.setId(2);
		peer.setUserName("ana");
		peer.setPictureThumb(MainActivity.server + "pictures/ic_no_picture_no_gender_ed.jpg");
		peer.setPictureOriginal(MainActivity.server + "pictures/ic_no_picture_no_gender_ed.jpg");
		// fromNotification false stands for opening the chat from a list.
		Intent i = new Intent(app, PrivateActivity.class).putExtra("peerUser", peer).putExtra("fromNotification", false);
		return Robolectric.buildActivity(PrivateActivity.class, i).setup().get();
	}

	void write(PrivateActivity screen, String text) {
		((EditText) screen.findViewById(R.id.private_message)).setText(text);
		// Sending stores the message and starts PendingMessagesToServerService, which
		// Host.runServices or the test runs later.
		screen.findViewById(R.id.private_send).performClick();
	}

	@Test
	public void peersTextAndImageAreStoredNotifiedAndReadWhenOpened() throws Exception {
		String mediaId = post("users/get_next_image_id", "uid=" + peerUid);
		// The image must be on the server before the push, so the app can fetch it when the push
		// arrives.
		assertTrue(new HttpFileUpload_2(MainActivity.server + "users/upload_media_image", "t", "d", peerUid, mediaId).Send_Now(new FileInputStream(png())));
		peerSends(peerUid, message("hola", 11, null), message("", 12, mediaId));
		deliver(2);

		UserModel peer = db.getUser("server_user_id", "2");
		// Both pushes raised the peer's unread counter.
		assertEquals(2, peer.getPendingCount());
		List<MessageModel> rows = db.getAllMessagesInConversation(me.getId(), peer.getId(), 0);
		assertEquals("hola", rows.get(0).getMessage());
		assertTrue(Utils.isImage(new File(db.getMedia(rows.get(1).getMediaId()).getFilePath())));
		// The message list by user shows the same media row as the conversation query.
		assertEquals(rows.get(1).getMediaId(), db.getAllMessagesByUserId(peer.getId()).get(1).getMediaId());
		Host.runServices();
		// Running the services acks both messages, and the peer gets code 4 for phone message ids
		// 11 and 12.
		assertEquals("4:11 4:12", codes(peerPushes(2)));

		Intent fromNotification = notificationFor(PrivateActivity.class);
		PrivateActivity screen = Robolectric.buildActivity(PrivateActivity.class, fromNotification).setup().get();
		assertEquals("ana", screen.getTitle().toString());
		// Position 0 is the unread marker, so the two messages sit at 1 and 2.
		assertEquals(CustomAdapterMessage.TYPE_UNREAD, screen.adapter.getItemViewType(0));
		assertEquals(CustomAdapterMessage.TYPE_OTHERS, screen.adapter.getItemViewType(1));
		assertEquals(CustomAdapterMessage.TYPE_MEDIA_IMAGE_OTHERS, screen.adapter.getItemViewType(2));
		assertEquals(4, db.getMessage("id", rows.get(1).getId()).getStatus());
		// Opening the chat marks the messages read and clears the counter.
		assertEquals(0, db.getUser("server_user_id", "2").getPendingCount());
		Host.runServices();
		// The second run sends code 5 for both once they have been read.
		assertEquals("5:11 5:12", codes(peerPushes(2)));

		screen.onMessagePictureClick(2);
		assertEquals(db.getMedia(rows.get(1).getMediaId()).getFilePath(), shadowOf(screen).getNextStartedActivity().getStringExtra("imagePath"));
	}

	@Test
	public void sentTextAndImageReachThePeerAndTicksFollowItsAcks() throws Exception {
		PrivateActivity screen = openWithPeer();
		// Quotes, a comma and a backslash check that the text survives JSON escaping unchanged.
		write(screen, "hola \"ana\", 7\\10");
		screen.findViewById(R.id.private_image).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Answers the picker the image button opened with a PNG file.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
		assertEquals(CustomAdapterMessage.TYPE_ME, screen.adapter.getItemViewType(0));
		assertEquals(CustomAdapterMessage.TYPE_MEDIA_IMAGE_ME, screen.adapter.getItemViewType(1));
		// Nothing goes to the server until the services run.
		assertEquals(Message.STATUS_NEW, screen.messages.get(0).getStatus());

		Host.runServices();
		JSONArray got = peerPushes(2);
		assertEquals("hola \"ana\", 7\\10", got.getJSONObject(0).getString("message"));
		String image = post("users/download_media_image", "media_type=IMAGE&uid=" + peerUid + "&media_id=" + got.getJSONObject(1).getString("image_id"));
		assertFalse(image.isEmpty());

		String serverId = got.getJSONObject(0).getString("server_message_id");
		// The peer acks the first message with the server message id it received.
		peerSends(peerUid, "\"task\":\"ACK\",\"server_message_id\":\"" + serverId + "\"");
		deliver(1);
		// Advances the main looper's clock by 2 s to run the delayed tick update.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Message.STATUS_RECEIVED_BY_USER, screen.messages.get(0).getStatus());
		peerSends(peerUid, "\"task\":\"RACK\",\"server_message_id\":\"" + serverId + "\"");
		deliver(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Message.STATUS_READ_BY_USER, screen.messages.get(0).getStatus());
	}

	/** Writes text and runs the sender service it starts on a thread of its own, with the socket out of reach. */
	Thread sendWithoutSocket(PrivateActivity screen, String text) throws Exception {
		write(screen, text);
		// Set after write, so the service started by sending meets a socket that can't be reached.
		MainActivity.wsServer = "ws://127.0.0.1:1";
		Intent started = shadowOf(app).getNextStartedService();
		PendingMessagesToServerService service = Robolectric.buildService(PendingMessagesToServerService.class, started).create().get();
		// onHandleIntent keeps the thread while it cannot send, so it runs apart from the test
		// thread; the 1.5 s sleep gives it time to try.
		Thread t = new Thread(() -> service.onHandleIntent(started));
		t.start();
		Thread.sleep(1500);
		return t;
	}

	@Test
	public void messageWrittenWithoutReachableSocketGoesOutOnBoot() throws Exception {
		PrivateActivity screen = openWithPeer();
		Thread t = sendWithoutSocket(screen, "sin red");
		// Lets the running service end its loop, after which the message is still unsent.
		PendingMessagesToServerService.stopService = true;
		t.join();
		assertEquals(0, db.getMessage("id", screen.rows.get(0).getId()).getSentToServer());

		MainActivity.wsServer = Host.server.wsUrl();
		// A boot restarts the sender service for messages left unsent.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.runServices();
		assertEquals("sin red", peerPushes(1).getJSONObject(0).getString("message"));
	}

	@Test
	public void messageWrittenWhileTheServiceRunsGoesOutWithTheNextRun() throws Exception {
		PrivateActivity screen = openWithPeer();
		Thread t = sendWithoutSocket(screen, "uno");
		// Sent while the first run still holds its thread; this start stays queued for
		// Host.runServices.
		write(screen, "dos");   // a second start, queued behind the running one
		// The server is restored before join, so the first run can also get through.
		MainActivity.wsServer = Host.server.wsUrl();
		t.join();
		Host.runServices();
		JSONArray got = peerPushes(2);
		assertEquals(2, got.length());
		// The second message goes out after the first.
		assertEquals("dos", got.getJSONObject(1).getString("message"));
	}

	@Test
	public void longPressOnImageDeletesTheMessageAfterConfirming() throws Exception {
		PrivateActivity screen = openWithPeer();
		screen.findViewById(R.id.private_image).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png())));
		// Position 0 is the only message, the picked image.
		screen.onMessagePictureLongClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, screen.messages.size());
		assertTrue(db.getAllMessages().isEmpty());
	}

	@Test
	public void imageNotFetchedWithThePushIsDownloadedOnClick() throws Exception {
		String mediaId = post("users/get_next_image_id", "uid=" + peerUid);
		// The media id is reserved but nothing is uploaded yet, so the app can't fetch the image
		// when the push arrives.
		peerSends(peerUid, message("", 5, mediaId));
		deliver(1);
		assertNotNull(notificationFor(PrivateActivity.class));
		new HttpFileUpload_2(MainActivity.server + "users/upload_media_image", "t", "d", peerUid, mediaId).Send_Now(new FileInputStream(png()));

		PrivateActivity screen = openWithPeer();
		// Position 0 is the unread marker, so the image sits at 1.
		assertEquals(CustomAdapterMessage.TYPE_MEDIA_IMAGE_OTHERS, screen.adapter.getItemViewType(1));
		// 0 records that the image was not downloaded with the push.
		assertEquals(0, screen.messages.get(1).getMediaNetworkOk());
		screen.onMessagePictureClick(1);
		Host.idle();
		MessageModel row = db.getMessage("id", screen.rows.get(1).getId());
		// The click fetched the image, which the message row now records.
		assertEquals(2, row.getNetworkInProgress());
		assertTrue(Utils.isImage(new File(db.getMedia(row.getMediaId()).getFilePath())));
	}

	@Test
	public void conversationListShowsUnreadCountOpensAndDeletesTheConversation() throws Exception {
		peerSends(peerUid, message("uno", 1, null), message("dos", 2, null));
		deliver(2);
		PrivateConversationsActivity screen = Robolectric.buildActivity(PrivateConversationsActivity.class).setup().get();
		Host.idle();
		ListView list = (ListView) screen.findViewById(R.id.private_conversations_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ana", ((TextView) row.findViewById(R.id.private_conversation_name)).getText().toString());
		// The count shows both messages the peer sent.
		assertEquals("2", ((TextView) row.findViewById(R.id.private_conversation_count)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals(2, ((OnlineUser) shadowOf(screen).getNextStartedActivity().getSerializableExtra("peerUser")).getId());

		// Only getMenuInfo is overridden, pointing the context menu at row 0.
		screen.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		assertTrue(screen.CustomListViewValuesArr.isEmpty());
		assertTrue(db.getAllMessages().isEmpty());
		// The peer's local row stays but is hidden from the list.
		assertEquals(0, db.getUser("server_user_id", "2").getShowInList());
	}

	@Test
	public void conversationListRepairsAWrongUnreadCounter() throws Exception {
		peerSends(peerUid, message("uno", 1, null));
		deliver(1);
		UserModel peer = db.getUser("server_user_id", "2");
		// A counter that disagrees with the one stored message.
		peer.setPendingCount(7);
		db.updateUser(peer);
		// Hides the app's own row, so the peer is the only row in the list.
		me.setShowInList(0);
		db.updateUser(me);
		PrivateConversationsActivity screen = Robolectric.buildActivity(PrivateConversationsActivity.class).setup().get();
		Host.idle();
		// Opening the list recounts and stores the right number.
		assertEquals(1, db.getUser("server_user_id", "2").getPendingCount());
		assertEquals(1, screen.CustomListViewValuesArr.get(0).getNewMessagesCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.private_conversations_list).getVisibility());
	}

	@Test
	public void mutualLikeNotifiesBothAndTheMatchScreenOpensTheChat() throws Exception {
		post("users/like", "uid=" + uid + "&server_user_id_liked=2&like=1");
		// The second like makes the match, which the server pushes to both users.
		post("users/like", "uid=" + peerUid + "&server_user_id_liked=1&like=1");
		// The peer's push names the app's user, server id 1.
		assertEquals("1", peerPushes(1).getJSONObject(0).getString("matched_user_id"));
		deliver(1);
		Intent i = notificationFor(MatchActivity.class);
		MatchActivity match = Robolectric.buildActivity(MatchActivity.class, i).setup().get();
		match.findViewById(R.id.match_start_chat).performClick();
		Intent chat = shadowOf(match).getNextStartedActivity();
		assertEquals(PrivateActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, ((OnlineUser) chat.getSerializableExtra("peerUser")).getId());
	}

	@Test
	public void moderationPushesClearStatusAndPictureAndBan() throws Exception {
		Utils.persistData(SP, "status", "hola");
		Utils.persistData(SP, "profile_picture_path", "/pic.png");
		// Queued for the app's phone; each push carries only a type field.
		for (String type : new String[] {"PROFILE_STATUS_REMOVE", "PROFILE_PICTURE_REMOVE", "SET_PROFILE_PICTURE", "FOREVER_BANNED"})
			Host.server.push("0981000001", "type", type);
		deliver(4);
		assertEquals("", Utils.getData(SP, "status"));
		// The picture path is stored as the string "null" once removed.
		assertEquals("null", Utils.getData(SP, "profile_picture_path"));
		assertEquals("true", Utils.getData(SP, "banned_forever"));
		assertNotNull(notificationFor(ProfileActivity.class));

		Intent news = notificationFor(NewsActivity.class);
		assertEquals(MyGcmListenerService.NEWS_FOREVER_BANNED, news.getIntExtra("type", 0));
		NewsActivity screen = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
		// The news screen opens BannedActivity at once for the ban type.
		assertEquals(BannedActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(BannedActivity.class).setup();

		// An ACK push with code 12 clears the ban and shows a notification that opens
		// TabsActivity.
		Host.server.push("0981000001", "type", "ACK", "code", "12");
		deliver(1);
		Robolectric.buildActivity(TabsActivity.class, notificationFor(TabsActivity.class)).setup();
		assertEquals("false", Utils.getData(SP, "banned_forever"));
	}
}
