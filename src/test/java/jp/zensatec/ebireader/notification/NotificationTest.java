/*
 * Drives push messages end to end under Robolectric. A message is handed to
 * EbiFirebaseMessagingService as a topic intent, and the notifications recorded by the
 * NotificationManager shadow are read back. Each test goes to the bookshelf, stores an account,
 * opens settings from the menu and taps the notification_setting checkbox. That order is needed,
 * because a message is only shown while the setting is on.
 */
package jp.zensatec.ebireader.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;

/** Push messages: the setting, a message arriving, the notification and the list of messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	AppRunner runner;

	@Before
	public void setUp() {
		AppRunner.server();
		runner = new AppRunner();
	}

	/** A topic message as the push service hands it to the app. */
	private void push(String body) {
		// The "from" extra names the topic and "gcm.n.body" carries the text the notification
		// shows.
		Intent message = new Intent(runner.app, EbiFirebaseMessagingService.class)
				.putExtra("from", "/topics/all").putExtra("gcm.n.body", body);
		// Creates the service and delivers the intent with flags 0 and start ID 1. The short run
		// afterwards lets posted work finish before counting.
		Robolectric.buildService(EbiFirebaseMessagingService.class, message).create().startCommand(0, 1);
		runner.run(100);
	}

	private List<Notification> shown() {
		// The shadow keeps every notification posted, so earlier ones remain in the list.
		NotificationManager nm = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** A user's tap on the entry with that key in a settings screen. */
	private Preference clickPreference(PreferenceActivity a, String key) {
		// Finds the entry by key through the list adapter and clicks the row view the adapter
		// builds. It returns the Preference so its state can be checked, or throws AssertionError
		// when no shown entry has that key.
		ListView list = a.getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
				runner.run(200);
				return (Preference) ad.getItem(i);
			}
		}
		throw new AssertionError(key + " not shown");
	}

	/** Logged in, as login stores the account (the notification entries are shown only then). */
	private void loggedIn(String email) {
		AppRunner.server().addAccount(email, "secret1");
		// Stores the account with a fixed digest string and a password length of 7, without any
		// login request.
		jp.zensatec.ebireader.prefs.SettingsMain.updateAccountInfo(runner.app, email, "00cafd126182e8a9e7c01bb2f0dfd00496be724f", 7, null);
	}

	/** Settings: notifications off then on (subscribes); a message arrives, its notification opens the bookshelf; off again drops messages. */
	@Test
	public void pushAndSetting() {
		Activity shelf = runner.toShelf();
		loggedIn("push.reader@example.com");
		runner.click(shelf, R.id.menu_setting);
		PrefsMainActivity prefs = runner.runUntil(PrefsMainActivity.class, 10000);
		CheckBoxPreference setting = (CheckBoxPreference) clickPreference(prefs, "notification_setting");
		// The first tap leaves the setting unchecked, and the push that follows must show nothing.
		assertTrue(!setting.isChecked());
		push("not for an unsubscribed device");
		assertEquals(0, shown().size());
		clickPreference(prefs, "notification_setting");
		assertTrue(setting.isChecked());
		push("Volume 2 is out");
		assertEquals(1, shown().size());
		Notification n = shown().get(0);
		assertEquals("Volume 2 is out", n.extras.getString(Notification.EXTRA_TEXT));
		try {
			// Sending the content intent stands for a tap. Its checked exception is rethrown as an
			// AssertionError.
			n.contentIntent.send(); // the user taps it
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertNotNull(runner.runUntil(BookshelfActivity.class, 10000));

		clickPreference(prefs, "notification_setting");
		push("not for an unsubscribed device");
		// With the setting off again, the message is dropped, and the only notification is still
		// the earlier one.
		assertEquals("Volume 2 is out", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	/** The notification list shows the messages that arrived, newest first. */
	@Test
	public void notificationList() {
		Activity shelf = runner.toShelf();
		loggedIn("list.reader@example.com");
		runner.click(shelf, R.id.menu_setting);
		PrefsMainActivity prefs = runner.runUntil(PrefsMainActivity.class, 10000);
		// Two taps end with the setting on, as in pushAndSetting, so both messages below are kept.
		clickPreference(prefs, "notification_setting");
		clickPreference(prefs, "notification_setting");
		push("First message");
		push("Second message");
		clickPreference(prefs, "notification_help");
		PrefsNotificationActivity list = (PrefsNotificationActivity) runner.current();
		ListView lv = (ListView) list.findViewById(R.id.list_view);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// Row 0 holds the later message, so the list is newest first.
		assertEquals("Second message", ((TextView) row.findViewById(R.id.notification_message_textview)).getText().toString());
		runner.screenshot(list.getWindow().getDecorView(), "notification-list");
	}
}
