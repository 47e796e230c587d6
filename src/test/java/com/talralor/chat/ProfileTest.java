/*
 * Runs search, random profiles, the own profile screen, settings, about and news screens under
 * Robolectric against the server that Host.server() brings up. setUp registers "yo" first and
 * stores its uid, name, gender, birth date and four folders in the default SharedPreferences that
 * the app reads through Utils, so each screen acts as that signed-in user. Tests build each screen
 * from the intent the previous one started. They call Host.idle() after anything that talks to the
 * server, so that background work finishes before the asserts. They check the server side again
 * through post() and served().
 */
package com.talralor.chat;

import static com.talralor.chat.Host.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;

import HttpFileUpload.HttpFileUpload_2;

/** J9 search, J10 random profiles, J12 own profile, J13 settings, J14 about and news. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Gives each test its own folders and files, removed after the test; the folders stored in
	 * setUp and every png() file live here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	SharedPreferences SP;
	/**
	 * Server id of "yo". It is the first registration, so it is the id the tests also write
	 * literally as user_id=1 and server_user_id_liked=1.
	 */
	String uid;

	@Before
	public void setUp() throws Exception {
		Host.server();
		SP = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		uid = register("0981000000", "yo", "M", 36);
		// Without these keys the screens would read the text "null" for each one, which is what
		// Utils.getData gives for a missing key.
		Utils.persistData(SP, "uid", uid);
		Utils.persistData(SP, "username", "yo");
		Utils.persistData(SP, "gender", "M");
		Utils.persistData(SP, "birth_date", born(36));
		// Each folder key points into tmp, so the cropped picture checked later under app_path,
		// and any thumbnails, are written inside the temporary folder.
		for (String dir : new String[] {"app_path", "user_thumbs_path", "chat_thumbs_path", "chat_original_thumbs_path"}) {
			Utils.persistData(SP, dir, tmp.newFolder(dir).getPath());
		}
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	static String born(int age) {
		// January 1 of the current year minus age, so the age counted today is exactly age. With
		// current year Y, born(36) gives "(Y-36)-1-1", with no zero padding.
		return (LocalDate.now().getYear() - age) + "-1-1";
	}

	/** Signs a user up through the stand-in's endpoints; users get ids 1, 2... in this order. */
	static String register(String phone, String name, String gender, int age) throws Exception {
		String id = Host.register(phone, name);
		post("users/set_gender_and_birth_date", "gender=" + gender + "&birth_date=" + born(age) + "&uid=" + id);
		return id;
	}

	File png(int w, int h) throws Exception {
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes a blank w by h bitmap as PNG. Tests rely on these sizes after upload (40
			// wide) and after cropping (600 by 400 in, 300 square out).
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static byte[] served(String path) throws Exception {
		// path is appended to MainActivity.server as it stands, so it must be relative to that
		// base, like the picture_original value read in the upload test.
		try (InputStream in = new URL(MainActivity.server + path).openStream()) {
			return in.readAllBytes();
		}
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// setup() runs create, start and resume; the idle afterwards lets requests begun there
		// finish, so callers can assert on loaded data at once.
		T a = Robolectric.buildActivity(c, i).setup().get();
		Host.idle();
		return a;
	}

	@Test
	public void searchByAgesAndGenderListsMatchesAndPagesOn() throws Exception {
		// Registered right after "yo", so mujer2 gets id 2, which the private message check
		// asserts.
		String first = register("0981000102", "mujer2", "F", 25);
		// Ten more women of 25, with phones ending 103 to 112, make eleven matches in all.
		for (int n = 3; n <= 12; n++) register("0981000" + (100 + n), "mujer" + n, "F", 25);
		// Neither a man of 25 nor a woman of 45 fits a female 20 to 30 search, so the count stays
		// eleven.
		register("0981000013", "hombre", "M", 25);
		register("0981000014", "mayor", "F", 45);
		new HttpFileUpload_2(MainActivity.server + "users/upload_picture", "t", "d", first).Send_Now(new FileInputStream(png(40, 40)));

		SearchConfigActivity config = Robolectric.buildActivity(SearchConfigActivity.class).setup().get();
		((Spinner) config.findViewById(R.id.search_age_from)).setSelection(2);
		((Spinner) config.findViewById(R.id.search_age_to)).setSelection(12);
		config.findViewById(R.id.search_gender_radio_female).performClick();
		config.findViewById(R.id.search_button).performClick();
		Intent search = shadowOf(config).getNextStartedActivity();
		// The spinner positions 2 and 12 set above arrive here as ages 20 and 30.
		assertEquals("20", search.getStringExtra("ageFrom"));
		assertEquals("30", search.getStringExtra("ageTo"));

		SearchResultsActivity results = start(SearchResultsActivity.class, search);
		// Only ten of the eleven matches load at first; the eleventh comes after scrolling below.
		assertEquals(10, results.CustomListViewValuesArr.size());
		for (OnlineUser u : results.CustomListViewValuesArr) assertEquals("F", u.getGender());

		// The first row is mujer2, as the dialog title shows. Clicking it fetches her profile,
		// hence the idle.
		results.usersList.getChildAt(0).performClick();
		Host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("mujer2", ((TextView) dialog.findViewById(R.id.profile_dialog_username)).getText().toString());
		results.selectedProfilePicture.performClick();
		Intent image = shadowOf(results).getNextStartedActivity();
		ImageActivity view = start(ImageActivity.class, image);
		assertEquals(40, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image_picture)).getDrawable()).getBitmap().getWidth());
		dialog.findViewById(R.id.profile_private_message).performClick();
		Intent pm = shadowOf(results).getNextStartedActivity();
		assertEquals(PrivateActivity.class.getName(), pm.getComponent().getClassName());
		assertEquals(2, ((OnlineUser) pm.getSerializableExtra("peerUser")).getId());

		// Scrolling to position 10, past the first page, makes the list fetch more. The count then
		// grows to eleven, the subtitle reports it and the toast says no profiles are left.
		results.usersList.setSelection(10);
		Host.idle();
		assertEquals(11, results.CustomListViewValuesArr.size());
		assertEquals("11 usuario(s) encontrado(s)", results.subtitle.getText().toString());
		assertEquals("No hay más perfiles", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchWithoutMatchesSaysSo() {
		// No man aged 70 to 80 exists, so the results screen shows its empty text. Here gender is
		// passed as the radio button id.
		Intent i = new Intent().putExtra("ageFrom", "70").putExtra("ageTo", "80").putExtra("gender", R.id.search_gender_radio_male);
		SearchResultsActivity results = start(SearchResultsActivity.class, i);
		assertEquals(results.getString(R.string.search_results_no_results),
				((TextView) results.findViewById(R.id.search_results_empty)).getText().toString());
	}

	@Test
	public void randomProfileOfGenderAnotherAndHeart() throws Exception {
		for (String name : new String[] {"ana", "eva"}) {
			// Each woman likes user 1 and gets the gcm token "T" plus her name, so a later like
			// back from "yo" can be checked in that token's queue.
			String id = register("09820" + name, name, "F", 30);
			post("users/like", "uid=" + id + "&server_user_id_liked=1&like=1");
			post("users/set_gcm_id", "gcm_id=T" + name + "&uid=" + id);
		}
		register("0982000003", "juan", "M", 30);

		StartChatActivity chooser = Robolectric.buildActivity(StartChatActivity.class).setup().get();
		chooser.findViewById(R.id.start_chat_woman).performClick();
		Intent i = shadowOf(chooser).getNextStartedActivity();
		assertEquals(R.id.start_chat_woman, i.getIntExtra("selectedId", 0));

		RandomProfileActivity random = start(RandomProfileActivity.class, i);
		int first = random.peerUser.getId();
		assertEquals("Mujer - 30 años", random.randomProfileGender.getText().toString());
		random.findViewById(R.id.show_profile_button_nope).performClick();
		Host.idle();
		assertNotEquals(first, random.peerUser.getId());
		assertEquals("F", random.peerUser.getGender());

		String server = MainActivity.server;
		// Nothing listens on port 1 of the loopback address, so the heart request fails and the
		// connection error toast must appear. The real address is restored right after.
		MainActivity.server = "http://127.0.0.1:1/";
		random.findViewById(R.id.show_profile_heart).performClick();
		Host.idle();
		assertEquals("Error de conexión al servidor", ShadowToast.getTextOfLatestToast());
		MainActivity.server = server;
		// The current woman already liked "yo", so this heart makes a mutual like. Her id is added
		// to liked_users between semicolons (id 3 gives ";3;"), and the server queues MATCH for
		// her token.
		random.findViewById(R.id.show_profile_heart).performClick();
		Host.idle();
		String liked = random.peerUser.getUserName();
		assertTrue(Utils.getData(SP, "liked_users").contains(";" + random.peerUser.getId() + ";"));
		assertTrue(Host.get("gcm/poll?token=T" + liked).contains("MATCH"));

		// Both women have now been shown, so asking for another gives the no-more-profiles toast.
		random.anotherProfile(null);
		Host.idle();
		assertEquals("No hay más perfiles", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void randomProfileWithNobodyLeftSaysSoOnTheLabel() {
		// Only "yo" exists here, so even the any-gender choice finds nobody, and the username
		// label carries the message.
		RandomProfileActivity random = start(RandomProfileActivity.class, new Intent().putExtra("selectedId", R.id.start_chat_someone));
		assertEquals("No hay m\u00e1s perfiles", random.randomProfileUsername.getText().toString());
	}

	/**
	 * Inserts a local user row for "yo" through DatabaseHelper, so ProfileActivity starts with
	 * that row present.
	 */
	ProfileActivity profile() {
		UserModel me = new UserModel();
		me.setName("yo");
		me.setCreatedAt(Utils.getDateTime());
		me.setLastMessageAt(Utils.getDateTime());
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).createUser(me);
		return Robolectric.buildActivity(ProfileActivity.class).setup().get();
	}

	@Test
	public void pickedPictureIsCroppedUploadedServedAndDeleted() throws Exception {
		ProfileActivity profile = profile();
		ShadowActivity shadow = shadowOf(profile);
		profile.findViewById(R.id.profile_picture).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(600, 400))));

		// The picked 600 by 400 image leads to a crop request, which is run here in a real
		// CropActivity built from that intent.
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		CropActivity cropper = start(CropActivity.class, crop.intent);
		cropper.findViewById(R.id.crop_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		File cropped = new File(Utils.getData(SP, "app_path") + "/cropped_small.png");
		Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
		assertEquals(300, square.getWidth());
		assertEquals(300, square.getHeight());

		// Returning RESULT_OK from the crop starts the upload service, which Host.runServices()
		// then executes.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
		Host.runServices();
		assertEquals("0", Utils.getData(SP, "pictureUploadPending"));
		assertEquals(cropped.getPath(), Utils.getData(SP, "profile_picture_path"));
		String me = post("users/get_profile", "uid=" + uid + "&user_id=1");
		// Keeps only the text between the picture_original tags. For example,
		// "<p><picture_original>a/b.png</picture_original></p>" gives "a/b.png", which is then
		// downloaded and compared byte for byte with the cropped file.
		String path = me.replaceAll(".*<picture_original>(.*)</picture_original>.*", "$1");
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), served(path));

		// Deleting resets the stored path to the missing-key text "null", and the server profile
		// then reports no_picture.
		profile.onClickDeleteImage(null);
		Host.idle();
		assertEquals("null", Utils.getData(SP, "profile_picture_path"));
		assertTrue(post("users/get_profile", "uid=" + uid + "&user_id=1").contains("no_picture"));
	}

	@Test
	public void unreadablePictureIsNotCropped() {
		// The Uri names a file never created, so the cropper finishes during setup and returns
		// result code 150.
		Intent i = new Intent().putExtra("imageUri", Uri.fromFile(new File(tmp.getRoot(), "none.png")).toString());
		CropActivity cropper = Robolectric.buildActivity(CropActivity.class, i).setup().get();
		assertTrue(cropper.isFinishing());
		assertEquals(150, shadowOf(cropper).getResultCode());
	}

	@Test
	public void failedUploadStaysPending() throws Exception {
		String picture = png(10, 10).getPath();
		// With the server stopped, the upload fails, so the service leaves pictureUploadPending at
		// "1" and keeps both paths in preferences.
		Host.stop();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UpdatePictureService.class)
				.putExtra("uid", uid).putExtra("imageFullPath", picture).putExtra("imageSmallFullPath", picture);
		RuntimeEnvironment.getApplication().startService(i);
		Host.runServices();
		assertEquals("1", Utils.getData(SP, "pictureUploadPending"));
		assertEquals(picture, Utils.getData(SP, "imageFullPath"));
		assertEquals(picture, Utils.getData(SP, "imageSmallFullPath"));
	}

	@Test
	public void longStatusIsRefusedShortOneSaved() {
		ProfileActivity profile = profile();
		TextView status = profile.findViewById(R.id.profile_status);
		// Sixty-four 'a' characters: a new char array holds '\0' in every slot, and replace turns
		// each one into 'a'.
		status.setText(new String(new char[64]).replace('\0', 'a'));
		profile.findViewById(R.id.profile_close).performClick();
		assertEquals("Tu estado es muy largo, debe ser menor a 65 caracteres", ShadowToast.getTextOfLatestToast());
		assertEquals("null", Utils.getData(SP, "status"));

		String server = MainActivity.server;
		MainActivity.server = "http://127.0.0.1:1/";
		// The '&' has to survive form encoding; the server copy is later checked as XML with
		// &amp;.
		status.setText("Hola & chau");
		profile.findViewById(R.id.profile_close).performClick();
		Host.idle();
		assertEquals("Error al enviar datos", ShadowToast.getTextOfLatestToast());
		// Because the send failed, the screen stays open, and the next click sends the same text
		// again.
		assertFalse(profile.isFinishing());

		MainActivity.server = server;
		profile.findViewById(R.id.profile_close).performClick();
		Host.idle();
		assertEquals("Hola & chau", Utils.getData(SP, "status"));
		assertTrue(post("users/get_profile", "uid=" + uid + "&user_id=1").contains("<status>Hola &amp; chau</status>"));
		assertTrue(profile.isFinishing());
	}

	@Test
	public void settingsAreWritten() {
		// A stored "10" makes the screen check its 10 button on start; each notifications click
		// flips the stored flag.
		Utils.persistData(SP, "config_chat_time_out", "10");
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		assertTrue(((RadioButton) config.findViewById(R.id.config_time_out_10)).isChecked());
		config.findViewById(R.id.config_notifications).performClick();
		assertEquals("1", Utils.getData(SP, "config_notifications"));
		config.findViewById(R.id.config_notifications).performClick();
		assertEquals("0", Utils.getData(SP, "config_notifications"));
		config.findViewById(R.id.config_time_out_5).performClick();
		assertEquals("5", Utils.getData(SP, "config_chat_time_out"));
	}

	@Test
	public void aboutOpensContactMail() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.onClickContact(null);
		Intent chooser = shadowOf(about).getNextStartedActivity();
		// The contact action starts a chooser with the mail intent inside it as EXTRA_INTENT; in
		// its mailto address, '@' is percent-encoded as %40.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:info%40mail.example"));
	}

	@Test
	public void newsShowsPictureAndStatusBans() {
		// Types 1 and 2 select the picture-ban and status-ban titles; showHomeButton false hides
		// the home view in both.
		for (int type = 1; type <= 2; type++) {
			Intent i = new Intent().putExtra("type", type).putExtra("showHomeButton", false);
			NewsActivity news = Robolectric.buildActivity(NewsActivity.class, i).setup().get();
			int title = type == 1 ? R.string.news_title_profile_picture_ban : R.string.news_title_profile_status_ban;
			assertEquals(news.getString(title), news.title.getText().toString());
			assertFalse(news.home.isShown());
		}
	}
}
