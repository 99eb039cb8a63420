/*
 * Static helpers for the campaign screens: a network check, an HMAC-SHA1 hex digest, RC4
 * encryption and decryption of coupon codes, dp-to-pixel conversion, and accessors over the
 * preferences returned by SettingsCampaign. The preference accessors pair up on three fixed keys:
 * the used-coupon flag, the coupon skip time and the login email. Each is written with apply() and
 * read back with a default when the key is absent. encryptWithRC4 and decryptWithRC4 derive their
 * key the same way, so the output of one is valid input to the other.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telledex.androidlib.crypt.Digest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.prefs.SettingsCampaign;

public class CampaignUtil {
	// 通信用エンコード
	public static final String HTTP_ENCODE = "Shift-JIS";
	// リーダー起動結果(キャンペーン画面のキャンセル)
	public static final int RESULT_CAMPAIGN_CANCELED = Activity.RESULT_FIRST_USER + 1;
	// ハッシュ用アルゴリズム
	private static final String HASH_ALGORITHM = "HmacSHA1";
	// ハッシュ用キー
	private static final String HASH_PHRASE = "YOUR_HASH_PHRASE";
	// RC4用アルゴリズム
	private static final String RC4_ALGORITHM = "RC4";
	// RC4用キー
	private static final String RC4_KEY = "YOUR_RC4_KEY";

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * ユーザー確認用ハッシュの取得
	 *
	 * @param source
	 *      ハッシュ元テキスト
	 * @return ハッシュ
	 */
	public static String getUserCheckHash(String source) throws Exception {
		// Both the key and the source are converted with getBytes() in the platform default
		// charset, so non-ASCII input hashes according to that charset.
		SecretKeySpec secretKey = new SecretKeySpec(HASH_PHRASE.getBytes(), HASH_ALGORITHM);
		Mac mac = Mac.getInstance(HASH_ALGORITHM);
		mac.init(secretKey);
		byte[] digest = mac.doFinal(source.getBytes());
		StringBuilder sb = new StringBuilder();
		// Formatter treats a Byte with %x as unsigned, so -1 prints as "ff". The 20-byte SHA1 MAC
		// therefore becomes a 40-character lowercase hex string.
		for (byte d : digest) {
			sb.append(String.format("%02x", d));
		}
		return sb.toString();
	}

	/**
	 * クーポンコードの暗号化
	 *
	 * @param byteArray
	 *      クーポンコード
	 * @return 暗号文
	 */
	public static byte[] encryptWithRC4(byte[] byteArray) throws Exception {
		// The key bytes are the characters of the String that Digest.hash returns, not raw digest
		// bytes. decryptWithRC4 builds the identical key, so the two calls round-trip.
		final String key = Digest.hash(RC4_KEY, "MD5");
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), RC4_ALGORITHM);
		Cipher cipher = Cipher.getInstance(RC4_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// RC4 is a stream cipher, so the output is the same length as the input.
		return cipher.doFinal(byteArray);
	}

	/**
	 * クーポンコードの復号
	 *
	 * @param cipherText
	 *      暗号文
	 * @return クーポンコード
	 */
	public static String decryptWithRC4(byte[] cipherText) throws Exception {
		final String key = Digest.hash(RC4_KEY, "MD5");
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), RC4_ALGORITHM);
		Cipher cipher = Cipher.getInstance(RC4_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		// The decrypted bytes become a String in the platform default charset.
		return new String(cipher.doFinal(cipherText));
	}

	/**
	 * DpからPxに変換する
	 *
	 * @param dp
	 * @return
	 */
	public static int convertDpToPx(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		// The cast truncates toward zero. For example, 15 dp at density 1.5 gives 22.5, returned
		// as 22.
		return (int) (dp * density);
	}

	/**
	 * クーポン使用済フラグをセット
	 *
	 * @param activity
	 */
	public static void setShowedUsedCouponDialog(Activity activity) {
		SharedPreferences.Editor editor = SettingsCampaign.edit(activity);
		// isCouponUsed reads this same key, defaulting to false until this runs.
		editor.putBoolean("CAMPAIGN_USED_COUPON", true).apply();
	}

	/**
	 * クーポン使用済の確認
	 *
	 * @param activity
	 * @return
	 */
	public static boolean isCouponUsed(Activity activity) {
		SharedPreferences sp = SettingsCampaign.get(activity);
		return sp.getBoolean("CAMPAIGN_USED_COUPON", false);
	}

	/**
	 * クーポン取得スキップ時間をセット
	 *
	 * @param activity
	 * @param time
	 */
	public static void setSkipCouponTime(Activity activity, long time) {
		SharedPreferences.Editor editor = SettingsCampaign.edit(activity);
		editor.putLong("CAMPAIGN_SKIP_COUPON", time).apply();
	}

	/**
	 * クーポン取得スキップ時間の取得
	 *
	 * @param activity
	 * @return
	 */
	public static long getSkipCouponTime(Activity activity) {
		SharedPreferences sp = SettingsCampaign.get(activity);
		// Returns 0 when the key was never set, or after resetSkipCouponTime has removed it.
		return sp.getLong("CAMPAIGN_SKIP_COUPON", 0);
	}

	/**
	 * クーポン取得スキップ時間をリセット
	 *
	 * @param activity
	 */
	public static void resetSkipCouponTime(Activity activity) {
		if (Build.VERBOSE) Log.d("CampaignUtil", "resetSkipCouponTime");
		SharedPreferences.Editor editor = SettingsCampaign.edit(activity);
		// The key is removed, so getSkipCouponTime falls back to its default of 0.
		editor.remove("CAMPAIGN_SKIP_COUPON").apply();
	}

	/**
	 * ログインメールアドレスを保存
	 *
	 * @param activity
	 */
	public static void storeLoginEmail(Activity activity, String email) {
		SharedPreferences.Editor editor = SettingsCampaign.edit(activity);
		editor.putString("CAMPAIGN_LOGIN_EMAIL", email).apply();
	}

	/**
	 * ログインメールアドレスを取得
	 *
	 * @param activity
	 */
	public static String getLoginEmail(Activity activity) {
		SharedPreferences sp = SettingsCampaign.get(activity);
		// Returns null when no email has been stored.
		return sp.getString("CAMPAIGN_LOGIN_EMAIL", null);
	}
}
