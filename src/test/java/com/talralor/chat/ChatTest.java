/*
 * Robolectric tests for the channel chat, its drawer, the online-users list, the channel list and
 * the tutorial's last step. They run against a server started through Host, with a second user
 * played by a raw WebSocket client. setUp starts the server, registers both users, stores the
 * local user's uid, name, timeout and temp folders in preferences, then connects the peer.
 * tearDown closes the peer before stopping the server. Tests wait on async work with Host.waitFor
 * conditions, Host.idle and Peer.next, and run queued main-thread tasks through the main looper's
 * shadow.
 */
package com.talralor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import HttpFileUpload.HttpFileUpload_2;

/** J3 channel chat, J4 channel list, J5 users online in a channel (from the chat's drawer). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Fresh for each test. The media and chat thumb settings point into it, so downloaded files
	 * don't outlive the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	SharedPreferences SP;
	DatabaseHelper db;
	String uidB;
	/**
	 * joinShowsSystemRow replaces it, so tearDown closes whichever peer is current.
	 */
	Peer b;

	/** The second user: a plain WebSocket client joined to channel 1. */
	static class Peer extends WebSocketClient {
		/**
		 * Filled by onMessage on the socket thread and drained by next on the test thread. The
		 * blocking queue hands frames across the two threads.
		 */
		final LinkedBlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();
		final String uid;

		Peer(String uid) throws Exception {
			super(new URI(MainActivity.wsServer));
			this.uid = uid;
			// Waits for the handshake, since sending on a socket that isn't open yet would fail.
			connectBlocking();
			// The JSON is built by concatenation, so the uid goes in unescaped.
			send("{\"uid\":\"" + uid + "\",\"task\":\"JOIN_CHANNEL\",\"channel_id\":\"1\"}");
		}

		void say(String text, int mediaId) {
			// The text is inserted without escaping, so tests pass text without quotes. The tests
			// use 0 for a text message and an uploaded image's id for an image.
			send("{\"uid\":\"" + uid + "\",\"task\":\"CHANNEL_MESSAGE\",\"channel_id\":\"1\",\"message\":\"" + text
					+ "\",\"message_id\":\"1\",\"server_media_id\":\"" + mediaId + "\"}");
		}

		JSONObject next(String task) throws Exception {
			JSONObject o;
			do {
				// Frames of other tasks are skipped. The test fails if ten seconds pass with no
				// frame at all, and the wait restarts after each skipped frame.
				o = in.poll(10, TimeUnit.SECONDS);
				assertNotNull("no " + task, o);
			} while (!o.getString("task").equals(task));
			return o;
		}

		public void onOpen(ServerHandshake h) {}
		public void onMessage(String s) {
			// Each frame is parsed as JSON when it arrives and queued in order.
			try { in.add(new JSONObject(s)); } catch (Exception e) { throw new RuntimeException(e); }
		}
		public void onClose(int code, String reason, boolean remote) {}
		public void onError(Exception e) {}
	}

	@Before
	public void setUp() throws Exception {
		// The server must be up before anything registers.
		Host.server();
		SP = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// The local user's settings are stored before any activity is built, so screens created
		// later find them.
		Utils.persistData(SP, "uid", Host.register("0981200001", "ana"));
		Utils.persistData(SP, "username", "ana");
		// Most tests run with 5. The timeout test lowers it to 1 before opening the chat.
		Utils.persistData(SP, "config_chat_time_out", "5");
		for (String dir : new String[] {"media_path", "chat_thumbs_path", "chat_original_thumbs_path"})
			Utils.persistData(SP, dir, tmp.newFolder(dir).getPath());
		uidB = Host.register("0981200002", "beto");
		// The peer joins channel 1 before any chat opens, so the chat's own join reaches it as
		// USER_JOINED.
		b = new Peer(uidB);
	}

	@After
	public void tearDown() throws Exception {
		// The peer closes first, while the server can still take the close.
		b.closeBlocking();
		Host.stop();
	}

	/**
	 * Channel 1 titled Global, the same channel the peer joined.
	 */
	static Intent global() {
		Channel c = new Channel();
		c.setId(1);
		c.setTitle("Global");
		return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("channel", c);
	}

	/** Opens the chat and waits until the peer saw it join. */
	ChatActivity open() throws Exception {
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class, global()).setup().get();
		// The peer seeing the local user's USER_JOINED proves the chat's socket is open and joined
		// before the test sends.
		assertEquals("ana", b.next("USER_JOINED").getString("username"));
		Host.idle();
		return a;
	}

	View row(ChatActivity a, int pos) {
		// Builds the row with no recycled view, so assertions see only what getView makes for that
		// position.
		return a.adapter.getView(pos, null, a.messagesList);
	}

	File png() throws Exception {
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A real 30 by 20 PNG, so image checks and decoding on the app side accept it.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	void send(ChatActivity a, String text) {
		((EditText) a.findViewById(R.id.chat_message_text)).setText(text);
		a.findViewById(R.id.chat_send).performClick();
	}

	void confirm() {
		// The looper is idled so work posted by the click runs before the test asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textsGoBothWaysAndAreStored() throws Exception {
		ChatActivity a = open();
		// The embedded quotes check that the text survives JSON escaping on its way to the peer.
		send(a, "hola \"beto\"");
		// The row stays STATUS_NEW until the server's answer arrives, and waitFor below sees it
		// become RECEIVED_BY_SERVER.
		assertEquals(Message.STATUS_NEW, a.messages.get(0).getStatus());
		assertEquals("hola \"beto\"", b.next("CHANNEL_MESSAGE").getString("message"));
		Host.waitFor(() -> a.messages.get(0).getStatus() == Message.STATUS_RECEIVED_BY_SERVER);

		b.say("hola ana", 0);
		Host.waitFor(() -> a.messages.size() == 2);
		assertEquals(CustomAdapterMessage.TYPE_ME, a.adapter.getItemViewType(0));
		assertEquals(CustomAdapterMessage.TYPE_OTHERS, a.adapter.getItemViewType(1));
		assertEquals("hola ana", ((TextView) row(a, 1).findViewById(R.id.message_item_body)).getText().toString());
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.message_item_picture_new).getVisibility());

		List<ChatMessageModel> stored = db.getAllChatMessages();
		// Both messages are stored in arrival order. The peer's row carries the peer's name and
		// server user id 2.
		assertEquals(2, stored.size());
		assertEquals(1, (int) stored.get(0).getIsFromMe());
		assertTrue(stored.get(0).getServerMessageId() > 0);
		assertEquals("beto", stored.get(1).getUserName());
		assertEquals(2, (int) stored.get(1).getServerUserId());
	}

	@Test
	public void sendingWithoutSocketKeepsTheRowUnsentAndConnectsAgain() throws Exception {
		String wsServer = MainActivity.wsServer;
		// Nothing listens on port 1 of this host, so the chat starts with a socket that ends up
		// closed.
		MainActivity.wsServer = "ws://127.0.0.1:1";
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class, global()).setup().get();
		Host.waitFor(() -> a.mWebSocketClient.isClosed());
		// Restored before sending, so the reconnect that sending starts reaches the real server.
		// The peer's later USER_JOINED proves that reconnect happened.
		MainActivity.wsServer = wsServer;
		send(a, "hola");
		assertEquals("Sin conexi\u00f3n con el chat", ShadowToast.getTextOfLatestToast());
		// The unsent message is stored and stays marked as network in progress.
		assertEquals(DatabaseHelper.MESSAGE_NETWORK_IN_PROGRESS, (int) db.getAllChatMessages().get(0).getNetworkInProgress());
		assertEquals(Message.STATUS_NEW, a.messages.get(0).getStatus());
		assertEquals("ana", b.next("USER_JOINED").getString("username"));
	}

	@Test
	public void joinShowsSystemRow() throws Exception {
		ChatActivity a = open();
		// Reconnecting the peer makes the server announce a join to the already open chat, which
		// missed the first one.
		b.closeBlocking();
		b = new Peer(uidB);
		Host.waitFor(() -> a.messages.size() == 1);
		assertEquals(CustomAdapterMessage.TYPE_SYSTEM_MESSAGE, a.adapter.getItemViewType(0));
		assertEquals("beto", ((TextView) row(a, 0).findViewById(R.id.message_online_username)).getText().toString());
		// A system row has no stored message behind it, so rows holds null at its position.
		assertNull(a.rows.get(0));
	}

	@Test
	public void peerImageDownloadsOnTapOpensAndDeletesOnLongPress() throws Exception {
		ChatActivity a = open();
		// The peer reserves an image id, uploads the PNG under it, then announces that id with
		// empty text.
		int id = Integer.parseInt(Utils.postData(MainActivity.server + "users/get_next_image_id", "uid=" + uidB));
		new HttpFileUpload_2(MainActivity.server + "users/upload_media_image", "t", "d", uidB, "" + id).Send_Now(new FileInputStream(png()));
		b.say("", id);
		Host.waitFor(() -> a.messages.size() == 1);
		assertEquals(CustomAdapterMessage.TYPE_MEDIA_IMAGE_OTHERS, a.adapter.getItemViewType(0));
		// 0 means the picture hasn't been fetched yet.
		assertEquals(0, a.messages.get(0).getMediaNetworkOk());

		// The first tap downloads the image. Host.idle lets that finish before the path is read.
		row(a, 0).findViewById(R.id.message_item_media_image).performClick();
		Host.idle();
		String path = a.messages.get(0).getMediaImagePath();
		assertTrue(new File(path).length() > 0);
		// The downloaded file is recorded as a media row linked to the stored message.
		assertEquals(path, db.getMedia(db.getAllChatMessages().get(0).getMediaId()).getFilePath());

		// Once downloaded, a second tap opens the viewer with the file path instead of downloading
		// again.
		row(a, 0).findViewById(R.id.message_item_media_image).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(path, view.getStringExtra("imagePath"));
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, view).setup().get();
		assertNotNull(((ImageView) image.findViewById(R.id.image_picture)).getDrawable());

		// A long press asks for confirmation. Confirming removes the message from the list and
		// from the database.
		row(a, 0).findViewById(R.id.message_item_media_image).performLongClick();
		confirm();
		assertEquals(0, a.messages.size());
		assertEquals(0, db.getChatMessagesCount());
	}

	@Test
	public void imageUnknownToServerStaysToFetch() throws Exception {
		ChatActivity a = open();
		// No image was ever uploaded under id 999.
		b.say("", 999);
		Host.waitFor(() -> a.messages.size() == 1);
		row(a, 0).findViewById(R.id.message_item_media_image).performClick();
		Host.idle();
		// The flag stays 0 so a later tap can retry. A toast reports the failure and no viewer
		// opens.
		assertEquals(0, a.messages.get(0).getMediaNetworkOk());
		assertEquals("No se pudo descargar la imagen", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void ownImageIsCopiedUploadedAndAnnounced() throws Exception {
		ChatActivity a = open();
		File f = png();
		// The image button starts a pick intent. receiveResult plays the gallery returning the
		// PNG's file URI.
		a.findViewById(R.id.chat_image).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(CustomAdapterMessage.TYPE_MEDIA_IMAGE_ME, a.adapter.getItemViewType(0));
		// Lets the copy and the upload run.
		Host.idle();

		JSONObject frame = b.next("CHANNEL_MESSAGE");
		// Downloads as the peer straight from the server and compares bytes, proving the upload
		// carried the picked file unchanged.
		HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.server + "users/download_media_image").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("media_type=IMAGE&uid=" + uidB + "&media_id=" + frame.getString("server_media_id")).getBytes());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
		}
		Host.waitFor(() -> a.messages.get(0).getStatus() == Message.STATUS_RECEIVED_BY_SERVER);
		// The server media id announced to the peer is also saved on the stored message.
		assertEquals(frame.getInt("server_media_id"), (int) db.getAllChatMessages().get(0).getServerMediaId());
	}

	@Test
	public void profileDialogOpensPrivateAndReportRaisesTimesReported() throws Exception {
		ChatActivity a = open();
		b.say("uno", 0);
		Host.waitFor(() -> a.messages.size() == 1);
		// Tapping a peer's picture opens a profile dialog for that user.
		row(a, 0).findViewById(R.id.message_item_picture).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("beto", ((TextView) d.findViewById(R.id.profile_dialog_username)).getText().toString());

		d.findViewById(R.id.profile_private_message).performClick();
		Intent pm = shadowOf(a).getNextStartedActivity();
		assertEquals(PrivateActivity.class.getName(), pm.getComponent().getClassName());
		// Private messaging opens PrivateActivity with the peer's server id, 2.
		assertEquals(2, ((OnlineUser) pm.getSerializableExtra("peerUser")).getId());

		d.findViewById(R.id.profile_report_user).performClick();
		// Confirms the report in the alert dialog the report button opened.
		confirm();
		// an own message's echo shows the server has taken the report
		send(a, "ok");
		Host.waitFor(() -> a.messages.get(1).getStatus() == Message.STATUS_RECEIVED_BY_SERVER);
		b.say("dos", 0);
		Host.waitFor(() -> a.messages.size() == 3);
		// A message the peer sends after the report carries a report count of 1, and its row shows
		// the first yellow-card view.
		assertEquals(1, a.messages.get(2).getTimesReported());
		assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.message_item_yellow_card_1).getVisibility());
	}

	@Test
	public void drawerListsChannelsAndOpensOnlineUsers() throws Exception {
		ChatActivity a = open();
		// The home button opens the drawer.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, a.drawerList.getVisibility());
		// Position 1 is Global because position 0 is the label row checked below.
		DrawerItem global = a.drawerItems.get(1);
		assertEquals("Global", global.getItemName());
		// the list may be fetched before this chat's own join reached the server
		assertTrue(global.getCount() >= 1);
		// a row recycled between the label and an item shows what its own kind needs
		View row = a.drawerAdapter.getView(1, a.drawerAdapter.getView(0, null, a.drawerList), a.drawerList);
		assertEquals(View.VISIBLE, row.findViewById(R.id.drawer_icon).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.drawer_itemName).getVisibility());
		row = a.drawerAdapter.getView(0, row, a.drawerList);
		assertEquals(View.VISIBLE, row.findViewById(R.id.drawer_label).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.drawer_label_separator).getVisibility());

		// Clicking the channel item opens the online-users screen for channel 1.
		a.drawerList.performItemClick(null, 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(1, i.getIntExtra("channelId", 0));
		OnlineUsersActivity online = Robolectric.buildActivity(OnlineUsersActivity.class, i).setup().get();
		Host.idle();
		// Only the peer is listed, not the local user whose chat is open.
		assertEquals(1, online.CustomListViewValuesArr.size());
		assertEquals("beto", online.CustomListViewValuesArr.get(0).getUserName());
		// a list emptied under the adapter keeps no row of the last user
		online.CustomListViewValuesArr.clear();
		online.adapter.notifyDataSetChanged();
		assertEquals(0, online.onlineUsersList.getCount());
	}

	@Test
	public void channelWithNobodyOnlineSaysSo() throws Exception {
		// No one joined channel 2, so the list comes back empty and the empty-state text shows.
		OnlineUsersActivity online = Robolectric.buildActivity(OnlineUsersActivity.class, new Intent().putExtra("channelId", 2)).setup().get();
		Host.idle();
		assertEquals(View.VISIBLE, online.findViewById(R.id.online_users_empty).getVisibility());
		assertEquals("No hay usuarios en l\u00ednea en este canal", ((TextView) online.findViewById(R.id.online_users_empty)).getText().toString());
	}

	@Test
	public void channelsActivityListsChannelsAndOpensChat() throws Exception {
		ChannelsActivity c = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
		Host.idle();
		View first = c.adapter.getView(0, null, c.lv);
		assertEquals("Global", ((TextView) first.findViewById(R.id.channel_list_view_title)).getText().toString());
		// The count of one is the peer, since the local user has no chat open in this test.
		assertEquals("1 en l\u00ednea", ((TextView) first.findViewById(R.id.channel_list_view_online_users)).getText().toString());
		c.lv.performItemClick(first, 0, 0);
		Intent chat = shadowOf(c).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("Global", ((Channel) chat.getSerializableExtra("channel")).getTitle());
	}

	@Test
	public void tutorialLastStepOpensChat() {
		ChatTutorialFourActivity t = Robolectric.buildActivity(ChatTutorialFourActivity.class).setup().get();
		// The last tutorial step's next button starts the chat, which opens on the Global channel.
		t.findViewById(R.id.activity_chat_tutorial_four_next).performClick();
		Intent chat = shadowOf(t).getNextStartedActivity();
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		assertEquals("Global", a.getTitle().toString());
	}

	@Test
	public void chatClosesAfterTimeOutCountedFromLastSend() throws Exception {
		// With a setting of 1, the chat is still open 80 s after opening and 40 s after the send,
		// but finished 70 s after the send. So the clock restarts at each send instead of running
		// from opening.
		Utils.persistData(SP, "config_chat_time_out", "1");
		ChatActivity a = open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		send(a, "sigo aca");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(a.isFinishing());
		assertEquals("El chat se cerr\u00f3 por inactividad", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderMessagesLoadWhenScrolledToTop() throws Exception {
		// Sixty stored messages alternate senders: odd n come from the local user, even n from the
		// peer.
		for (int n = 0; n < 60; n++) {
			ChatMessageModel m = new ChatMessageModel();
			m.setIsFromMe(n % 2);
			m.setUserName(n % 2 == 1 ? "ana" : "beto");
			m.setMessage("m" + n);
			m.setPictureThumb(MainActivity.server + "pictures/ic_no_picture_no_gender_ed.jpg");
			m.setCreatedAt("2026-01-01 10:00:00");
			db.createChatMessage(m);
		}
		ChatActivity a = open();
		// Opening loads only the latest 50, m10 to m59.
		assertEquals(50, a.messages.size());
		assertEquals("m10", a.messages.get(0).getBody());
		a.messagesList.setSelection(0);
		// Idling lets the selection move the list to its top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, a.messagesList.getFirstVisiblePosition());
		// An idle scroll state at the top loads the older 10 in front, giving 60 with m0 first.
		shadowOf(a.messagesList).getOnScrollListener().onScrollStateChanged(a.messagesList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(60, a.messages.size());
		assertEquals("m0", a.messages.get(0).getBody());
		// m0 was the peer's and m1 the local user's, so the older rows keep their sender types.
		assertEquals(CustomAdapterMessage.TYPE_OTHERS, a.adapter.getItemViewType(0));
		assertEquals(CustomAdapterMessage.TYPE_ME, a.adapter.getItemViewType(1));
	}
}
