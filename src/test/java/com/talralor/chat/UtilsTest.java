/*
 * Checks Utils and XMLParser helpers on their own: counting age, reading a missing preference,
 * building thumbnail paths from stored folders, parsing bad and partial XML, and getting the
 * subscription answer from stored values. No server runs in this class.
 */
package com.talralor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void ageCountsOnlyBirthdaysReached() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -20);
		// The birthday falls tomorrow, twenty years back, so only 19 birthdays have passed.
		c.add(Calendar.DAY_OF_YEAR, 1);
		// Calendar months start at 0, hence the +1.
		String birthDate = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		assertEquals(19, Utils.getAge(birthDate));
	}

	@Test
	public void missingKeyReadsAsNullText() {
		assertEquals("null", Utils.getData(prefs(), "never_stored"));
	}

	@Test
	public void thumbPathsFollowStoredFolders() {
		SharedPreferences SP = prefs();
		Utils.persistData(SP, "user_thumbs_path", "/s/user_thumbs");
		Utils.persistData(SP, "chat_thumbs_path", "/s/chat_thumbs");
		Utils.persistData(SP, "chat_original_thumbs_path", "/s/chat_big_thumbs");
		// Each path is the stored folder, "/", the id and ".jpg"; true picks the big-thumbs
		// folder.
		assertEquals("/s/user_thumbs/7.jpg", Utils.getUserThumbLocalPath(SP, 7));
		assertEquals("/s/chat_thumbs/42.jpg", Utils.getChatUserThumbLocalPath(SP, 42, false));
		assertEquals("/s/chat_big_thumbs/42.jpg", Utils.getChatUserThumbLocalPath(SP, 42, true));
	}

	@Test
	public void parserGivesNullForBadTextAndEmptyForMissingTag() {
		XMLParser parser = new XMLParser();
		assertNull(parser.getDomElement("ERROR"));
		Document doc = parser.getDomElement("<users><id>3</id></users>");
		assertEquals("3", parser.getValue(doc.getDocumentElement(), "id"));
		assertEquals("", parser.getValue(doc.getDocumentElement(), "username"));
	}

	@Test
	public void freshStoredStatusAnswersOffline() {
		SharedPreferences SP = prefs();
		// A status of "1" checked just now is answered from preferences, with no request made.
		SP.edit().putString("subscription_status", "1")
				.putString("subscription_checked_at", String.valueOf(System.currentTimeMillis())).commit();
		assertEquals(1, Utils.isSubscriptionOk(SP, false));
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
