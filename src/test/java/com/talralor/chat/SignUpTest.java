package com.talralor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ChatServer;

/**
 * Drives the sign-up screens the way Android chains them. MainActivity starts GetPhoneActivity,
 * then GetPinActivity, GetUsernameActivity and GetGenderActivity, and finally TabsActivity. Each
 * screen returns a result to the one that started it. open() builds a screen from the intent its
 * parent last started and records that intent in started. back() needs that intent to hand the
 * result up, so a test must copy started before the next open() replaces it. Each test gets a
 * ChatServer from Host.server(), whose users, banned phones, prefill fields and paid flag the
 * tests set or check.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	ChatServer server;
	Activity main;
	/**
	 * Request intent of the screen most recently opened; back() uses it to tell which request the
	 * result answers.
	 */
	Intent started;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/** Opens the screen that from started last, as Android would. */
	<T extends Activity> T open(Activity from, Class<T> c) {
		// Pops the next intent that from started. The class check fails the test if the flow went
		// to another screen.
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), started.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, started).setup().get();
		Host.idle();
		return a;
	}

	/** Hands the result of child back to parent, which had started it with request. */
	static void back(Activity parent, Intent request, Activity child) {
		// Robolectric matches request against the intents parent started for a result to recover
		// the request code. It then delivers the child's code and data to onActivityResult.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after each click lets the requests the click began complete before the test reads
		// toasts or results.
		Host.idle();
	}

	GetPhoneActivity phone(String number, int carrier) {
		GetPhoneActivity a = open(main, GetPhoneActivity.class);
		type(a, R.id.get_phone_phone, number);
		// A carrier of 0 leaves the radio group as the screen set it.
		if (carrier != 0) ((RadioGroup) a.findViewById(R.id.radioGroupCarrier)).check(carrier);
		click(a, R.id.get_phone_ok);
		return a;
	}

	@Test
	public void signUpWithTigoReachesHomeWithUserOnServer() throws Exception {
		GetPhoneActivity phone = phone("0981123456", R.id.carrier_tigo);
		// Saved because open() below overwrites started, and the phone screen's result must later
		// reach main with this intent.
		Intent phoneRequest = started;
		Host.receiveSms("0981123456");
		GetPinActivity pin = open(phone, GetPinActivity.class);
		String sent = Host.pin("0981123456");
		// Waits until the screen has put the server's PIN into the field by itself.
		Host.waitFor(() -> sent.equals(((EditText) pin.findViewById(R.id.get_pin_pin)).getText().toString()));
		assertFalse(pin.dialog.isShowing());
		click(pin, R.id.get_pin_ok);
		back(phone, started, pin);
		// The phone screen passes the pin screen's success on as result code 2, which back()
		// forwards to main.
		assertEquals(2, shadowOf(phone).getResultCode());
		back(main, phoneRequest, phone);

		GetUsernameActivity name = open(main, GetUsernameActivity.class);
		// The '&' checks that the name reaches the server whole instead of splitting the form
		// data.
		type(name, R.id.get_username_username, "rocio&ana");
		click(name, R.id.get_username_ok);
		back(main, started, name);

		GetGenderActivity gender = open(main, GetGenderActivity.class);
		((RadioGroup) gender.findViewById(R.id.get_gender_radio_group)).check(R.id.gender_radio_female);
		((Spinner) gender.findViewById(R.id.get_gender_age_day)).setSelection(5);
		((Spinner) gender.findViewById(R.id.get_gender_age_month)).setSelection(3);
		// Only day position 5 and month position 3 are chosen here; the year in "1979-3-5" is the
		// one the screen already had.
		gender.onClickOk(null);
		Host.idle();
		back(main, started, gender);

		assertEquals(TabsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("rocio&ana", server.user("0981123456").get("username"));
		assertEquals("F", server.user("0981123456").get("gender"));
		assertEquals("1979-3-5", server.user("0981123456").get("birth_date"));
	}

	@Test
	public void phoneScreenRefusesBadShapeMissingOperatorAndBannedPhone() throws Exception {
		// Nine digits without the leading 0 are refused before the operator is looked at.
		GetPhoneActivity a = phone("981123456", R.id.carrier_tigo);
		assertEquals("Número incorrecto", ShadowToast.getTextOfLatestToast());
		type(a, R.id.get_phone_phone, "0981123456");
		((RadioGroup) a.findViewById(R.id.radioGroupCarrier)).clearCheck();
		click(a, R.id.get_phone_ok);
		assertEquals("Marcá tu operadora", ShadowToast.getTextOfLatestToast());
		// Number and carrier are now valid, so the ban is the only reason left for the refusal,
		// and no screen is started.
		server.bannedPhones.add("0981123456");
		((RadioGroup) a.findViewById(R.id.radioGroupCarrier)).check(R.id.carrier_personal);
		click(a, R.id.get_phone_ok);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("bloqueado"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pinScreenWithoutSmsShowsCallToActionAfterThePolls() throws Exception {
		// No SMS ever arrives for this line, so once the screen stops polling it shows the label
		// and leaves the field empty.
		GetPinActivity pin = open(phone("0971000222", R.id.carrier_personal), GetPinActivity.class);
		Host.waitFor(() -> pin.findViewById(R.id.get_pin_label1).getVisibility() == View.VISIBLE);
		assertFalse(pin.dialog.isShowing());
		assertEquals("", ((EditText) pin.findViewById(R.id.get_pin_pin)).getText().toString());
	}

	@Test
	public void pinUsernameAndGenderScreensRefuseWrongInput() throws Exception {
		GetPhoneActivity phone = phone("0971000111", R.id.carrier_personal);
		GetPinActivity pin = open(phone, GetPinActivity.class);
		String right = Host.pin("0971000111");
		// Picks a PIN certain to differ from the right one.
		type(pin, R.id.get_pin_pin, right.equals("0000") ? "1111" : "0000");
		click(pin, R.id.get_pin_ok);
		assertEquals("PIN inválido", ShadowToast.getTextOfLatestToast());
		click(pin, R.id.get_pin_ok);
		click(pin, R.id.get_pin_ok);
		// The third wrong PIN makes the screen send a new PIN, and the screen stays open.
		assertEquals("PIN inválido. Te hemos enviado un nuevo PIN", ShadowToast.getTextOfLatestToast());
		assertFalse(pin.isFinishing());

		// Another user takes "rocio" directly on the server, so the username screen must report
		// that name as in use.
		String other = Utils.postData(MainActivity.server + "users/add", "phone=0981999999&operator=TIGO");
		Utils.postData(MainActivity.server + "users/set_username", "username=rocio&uid=" + other);
		GetUsernameActivity name = Robolectric.buildActivity(GetUsernameActivity.class).setup().get();
		click(name, R.id.get_username_ok);
		assertEquals("Tu nombre de usuario no puede ser vacío", ShadowToast.getTextOfLatestToast());
		type(name, R.id.get_username_username, "rocio");
		click(name, R.id.get_username_ok);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ya está en uso"));
		assertFalse(name.isFinishing());

		GetGenderActivity gender = Robolectric.buildActivity(GetGenderActivity.class).setup().get();
		gender.onClickOk(null);
		assertEquals("Marcá tu sexo para poder continuar.", ShadowToast.getTextOfLatestToast());
		assertFalse(gender.isFinishing());
	}

	@Test
	public void claroSendsSmsThenSaldoWhileUnpaidAndOkOncePaid() throws Exception {
		GetPhoneActivity phone = phone("0991222333", R.id.carrier_claro);
		// Runs the SMS service that the phone screen started; it sends "chat" to 5050.
		Host.runServices();
		assertTrue(SendSmsService.messageSent);
		assertEquals("5050", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("chat", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		GetPinActivity pin = open(phone, GetPinActivity.class);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("saldo"));
		// a CLARO line gets no sign-up PIN, and a typed one is refused without a resend
		assertEquals("", Host.get("sms/outbox?phone=0991222333"));
		for (int n = 0; n < 3; n++) {
			type(pin, R.id.get_pin_pin, "1234");
			click(pin, R.id.get_pin_ok);
		}
		assertEquals("PIN inv\u00e1lido", ShadowToast.getTextOfLatestToast());
		assertFalse(pin.isFinishing());

		// Once the line is paid, a fresh pin screen answers "OK" at once, without any PIN typed,
		// and the server marks the line verified.
		server.markPaid("0991222333");
		pin = Robolectric.buildActivity(GetPinActivity.class).setup().get();
		Host.idle();
		assertEquals("OK", shadowOf(pin).getResultIntent().getStringExtra("pin"));
		assertEquals("true", server.user("0991222333").get("claro_verified"));
	}

	@Test
	public void prefillFillsPhoneAndOperator() throws Exception {
		// The server prefill puts 595 in front of the number. The phone screen shows it with a
		// leading 0 instead, checks carrier_claro and shows the disclaimer.
		server.prefillPhone = "595991222333";
		server.prefillOperator = "CLARO";
		GetPhoneActivity a = open(main, GetPhoneActivity.class);
		assertEquals("0991222333", ((EditText) a.findViewById(R.id.get_phone_phone)).getText().toString());
		assertEquals(R.id.carrier_claro, ((RadioGroup) a.findViewById(R.id.radioGroupCarrier)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.get_phone_claro_disclaimer).getVisibility());
	}

	@Test
	public void returningUserGetsOldUsernameOffered() throws Exception {
		// The number already has a user named "rocio", so after the PIN the username screen offers
		// that name.
		String uid = Utils.postData(MainActivity.server + "users/add", "phone=0981777888&operator=TIGO");
		Utils.postData(MainActivity.server + "users/set_username", "username=rocio&uid=" + uid);
		GetPhoneActivity phone = phone("0981777888", R.id.carrier_tigo);
		GetPinActivity pin = open(phone, GetPinActivity.class);
		type(pin, R.id.get_pin_pin, Host.pin("0981777888"));
		click(pin, R.id.get_pin_ok);
		assertEquals("OK", shadowOf(pin).getResultIntent().getStringExtra("pin"));
		GetUsernameActivity name = Robolectric.buildActivity(GetUsernameActivity.class).setup().get();
		assertEquals("rocio", ((EditText) name.findViewById(R.id.get_username_username)).getText().toString());
	}

	@Test
	public void installReferrerReachesUsersAdd() throws Exception {
		// The referrer is URL-encoded. After the receiver handles it, users/add gets utm_source
		// capitalized, tid as transaction_id and the decoded text as raw_referrer.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dspirads%26tid%3D42");
		new ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
		phone("0981555666", R.id.carrier_tigo);
		assertEquals("Spirads", server.user("0981555666").get("utm_source"));
		assertEquals("42", server.user("0981555666").get("transaction_id"));
		assertEquals("utm_source=spirads&tid=42", server.user("0981555666").get("raw_referrer"));
	}
}
