package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.text.TextUtils;

/** Settings for the account, the device and startup */
public class SettingsMain extends SettingsBase {

	/**
	 * The account keys, as older versions named them in the default preferences, so
	 * convertPreferences carries a stored account over unchanged.
	 */
	private static final String KEY_ACCOUNT = "account";

	/** The secret: the password's SHA hex, as sent to trunkConnect (RegisterAccount). */
	private static final String KEY_SECRET = "password";

	private static final String KEY_SECRET_LEN = "pass_len";

	private static final String KEY_NICK_NAME = "nick_name";

	/** Account information */
	public static class AccInfo {
		public String account;

		/** the password's SHA hex */
		public String secret;

		public String nickName;

		/** length of the password as typed, for the masked field */
		public int secretLen;
	}

	private SettingsMain(Context c) {
		super(c);
	}

	/** Get main setting */
	public static SettingsMain get(Context c) {
		return new SettingsMain(c);
	}

	/** The stored account, or null when no account is set. */
	public static AccInfo getAccountInfo(Context c) {
		SettingsMain s = get(c);
		String account = s.getString(KEY_ACCOUNT, null);
		if (TextUtils.isEmpty(account)) return null;
		AccInfo info = new AccInfo();
		info.account = account;
		info.secret = s.getString(KEY_SECRET, null);
		info.secretLen = s.getInt(KEY_SECRET_LEN, 0);
		info.nickName = s.getString(KEY_NICK_NAME, null);
		return info;
	}

	/** true when both an account and its secret are stored. */
	public static boolean checkAccount(Context c) {
		AccInfo info = getAccountInfo(c);
		return info != null && !TextUtils.isEmpty(info.secret);
	}

	/** Stores the account; null account, secret and nickName remove them (logout). */
	public static void updateAccountInfo(Context c, String account, String secret, int secretLen,
			String nickName) {
		edit(c).putString(KEY_ACCOUNT, account)
				.putString(KEY_SECRET, secret)
				.putInt(KEY_SECRET_LEN, secretLen)
				.putString(KEY_NICK_NAME, nickName);
	}
}
