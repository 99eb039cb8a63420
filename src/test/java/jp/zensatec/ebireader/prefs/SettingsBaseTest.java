/*
 * Tests the one settings store shared by SettingsBase, SettingsViewer, SettingsBookshelf and
 * SettingsMain, using a Robolectric application context. A value written through one class's
 * editor must be readable through another class's get. convertPreferences must copy the old
 * default preferences only once and must not overwrite a value already in the store. Account info
 * must read back field by field after login and be cleared by an update with nulls.
 */
package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings store: db/SettingsProvider behind every Settings* class. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBaseTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** The settings screens never call apply(): each put must be stored and seen by a new instance. */
	@Test
	public void editorWritesThroughAndAnotherInstanceReadsBack() {
		// No apply() or commit() follows these puts, so the reads below pass only if each put is
		// stored as soon as it is called.
		SettingsBase.edit(mContext).putString(SettingsViewer.KEY_PAGE_CACHE, "6")
				.putBoolean(SettingsViewer.KEY_VIEWER_WAKE, false).putInt("bookshelf_recent_buy_days", 7)
				.putLong("sync_time", 1234567890123L);

		// The value is written through SettingsBase but read through SettingsViewer; the default
		// "4" would come back only if the key were missing.
		assertEquals("6", SettingsViewer.get(mContext).getString(SettingsViewer.KEY_PAGE_CACHE, "4"));
		assertFalse(SettingsViewer.get(mContext).getBoolean(SettingsViewer.KEY_VIEWER_WAKE, true));
		assertEquals(7, SettingsBookshelf.get(mContext).getInt("bookshelf_recent_buy_days", 0));
		assertEquals(1234567890123L, SettingsMain.get(mContext).getLong("sync_time", 0));

		// After remove, contains is false and getString falls back to its default, "4".
		SettingsViewer.edit(mContext).remove(SettingsViewer.KEY_PAGE_CACHE);
		assertFalse(SettingsViewer.get(mContext).contains(SettingsViewer.KEY_PAGE_CACHE));
		assertEquals("4", SettingsViewer.get(mContext).getString(SettingsViewer.KEY_PAGE_CACHE, "4"));
	}

	/** Startup moves the old default preferences in once; a value already in the store wins. */
	@Test
	public void convertPreferencesMovesOldValuesOnce() {
		// commit() writes the old default preferences synchronously, so they are in place before
		// the conversion runs.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("wifi_mac", "old").putBoolean("accept_eula", true).commit();
		// A store value for the same key is set first; the conversion must keep "new" and not take
		// "old".
		SettingsMain.edit(mContext).putString("wifi_mac", "new");

		SettingsBase.convertPreferences(mContext);
		assertEquals("new", SettingsMain.get(mContext).getString("wifi_mac", null));
		assertTrue(SettingsMain.get(mContext).getBoolean("accept_eula", false));

		// This key is added after the first conversion, so a second call must not copy it.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("saved_version", "1").commit();
		SettingsBase.convertPreferences(mContext);
		assertFalse(SettingsMain.get(mContext).contains("saved_version"));
	}

	/** Login stores the account; logout (nulls) removes it. */
	@Test
	public void accountInfoRoundTrip() {
		// A fresh store holds no account, so getAccountInfo gives null and checkAccount is false.
		assertNull(SettingsMain.getAccountInfo(mContext));
		assertFalse(SettingsMain.checkAccount(mContext));

		SettingsMain.updateAccountInfo(mContext, "reader@example.com", "5f4dcc3b", 8, "Reader");
		SettingsMain.AccInfo acc = SettingsMain.getAccountInfo(mContext);
		assertEquals("reader@example.com", acc.account);
		assertEquals("5f4dcc3b", acc.secret);
		assertEquals(8, acc.secretLen);
		assertEquals("Reader", acc.nickName);
		assertTrue(SettingsMain.checkAccount(mContext));

		// Nulls and 0 stand for logout and must leave checkAccount false.
		SettingsMain.updateAccountInfo(mContext, null, null, 0, null);
		assertFalse(SettingsMain.checkAccount(mContext));
	}
}
