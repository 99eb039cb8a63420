/*
 * Builds a device environment ID from device properties and a stored per-install secret, and keeps
 * that secret and a history list in private app files, checked by hashes. The constructor takes a
 * 48-character secret (32 UUID hex characters, 12 time characters, 4 tag characters) and combines
 * it with manufacturer, OS, serial, product, version and model fields into four fixed-width
 * segments, which getEnvID joins. genSecret reads the secret through readUUID and, when no stored
 * record passes its check, creates one and writes it with saveUUID. saveUUID hands off to
 * altSaveUUID when the file's modification time cannot hold the creation time. Every stored record
 * places its payload between the first 18 characters and the rest of a hash of key plus payload,
 * which readUUID and readHistory split off and test with checkHash.
 */
package jp.zensatec.ebireader.book;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.telledex.androidlib.crypt.Digest;
import com.telledex.androidlib.util.AndroidInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.util.UniqueID;

/**
 * <pre>
 *   EnvIDを生成するためのクラス
 *
 *   使い方例
 *   EnvID2 envID2 = new EnvID2(secret, deviceId, mac, serno, version);
 *   String[] id = envID2.getEnvIDs();
 *   String id2  = envID2.getEnvID();
 *
 * </pre>
 *
 */
public class EnvID2 {
	
	private static final String LOG_TAG = "EnvID2";
	/**
	 * Field widths in characters. Each generator pads its output past its width, so the substring
	 * calls on these widths in the constructor do not throw.
	 */
	private static final int OS_VER_LEN = 10;
	private static final int MODEL_LEN = 14;
	private static final int RDR_NAME_LEN = 14;
	private static final int VER_LEN = 16;
	private static final int MANUFA_LEN = 34;
	private static final int PROD_LEN = 36;
	private static final int PREFIX_LEN = 18;
	private static final int UUID_LEN = 32;
	private static final int GENTIME_LEN = 12;
	private static final int MAC_LEN = 12;
	
	/**
	 * Fifty zeros, so genPadString can return any width up to 50 even when it is given null.
	 */
	private static final String PAD0 = "00000000000000000000000000000000000000000000000000";
	/**
	 * Thirty-two '^' fillers, so genPadSpaceString can return any width up to 32 from null or
	 * short text.
	 */
	private final String PAD_SPACE = "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^";
	private static final String MAC_MASK = "";
	/**
	 * Twelve zeros, the same width as a bare hex MAC address, used when no usable address is
	 * given.
	 */
	private static final String DEFAULT_MAC = "000000000000";

	public static final String ENVID_VER = "4.0";
	/**
	 * Prefixes that mark files written by altSaveUUID. readUUID branches on them and treats a
	 * record without a prefix as the layout saveUUID writes.
	 */
	private static final String VAR1_PREFIX = "$01$";
	private static final String VAR2_PREFIX = "$02$";
	
	private static final String DELIM_DEVICE = "08";
	private static final String DELIM_PHONE = "07";

	private static final String UNIQUE_FILENAME2 = "";
	private static final String HISTORY_FILE = "";

	/**
	 * Holds the four segments in order. The constructor sets it to null when the secret is
	 * rejected, and then both getters return null.
	 */
	private String[] mEnvID = new String[4];

	/**
	 * <pre>
	 * コンストラクタ
	 * 引数
	 * secret UUID(32) + 生成時刻(12) + バージョン(4) の48文字
	 * deviceId 端末ID（null の場合はMACアドレスを使用）
	 * mac MACアドレス
	 * serno シリアル番号
	 * version バージョン文字列（a.b.c.d 形式）
	 * </pre>
	 */
	public EnvID2(String secret, String deviceId, String mac,
			String serno, String version) {
		
		String suffix = "";
		if (deviceId == null) {
			suffix = "";
		}
		// The secret must be exactly 32 + 12 + 4 = 48 characters. Any other length, or null,
		// produces no ID instead of an exception.
		if(secret==null||secret.length()!=UUID_LEN+GENTIME_LEN+4 ) {
			mEnvID = null;
			return;
		}
		// Takes the last four characters. Segment 2 ends with the first 8 characters of their
		// Digest.HexBin form.
		String tag = secret.substring(secret.length()-4);
		
		// Segment 0 is 34 manufacturer/device characters, then "00", then the first 10 characters
		// of genOSVersion's output.
		mEnvID[0] = (genManufa(deviceId, mac)).substring(0, MANUFA_LEN) + PAD0.substring(0,2)
				+ (genOSVersion()).substring(0, OS_VER_LEN) + suffix;
		// Segment 1 is the 32-character UUID part of the secret, then "00", then the 12 time
		// characters, so 46 characters before suffix.
		mEnvID[1] = (secret.substring(0,UUID_LEN)) + PAD0.substring(0, 2) +
				secret.substring(UUID_LEN,UUID_LEN+GENTIME_LEN) + suffix;
		// Segment 2 is 36 padded serial characters, then "00", then 8 tag characters, so 46
		// characters before suffix.
		mEnvID[2] = genPadString(serno, PROD_LEN) + PAD0.substring(0, 2)
				+ (Digest.HexBin(tag)).substring(0,8) + suffix;
        // Segment 3 is 14 reader-name characters, then "00", then 16 version and 14 model
        // characters, so 46 characters before suffix.
        mEnvID[3] = (genRdrName(deviceId)).substring(0, RDR_NAME_LEN) + PAD0.substring(0, 2)
	    		+ (genVer(version)).substring(0, VER_LEN) + (genModel()).substring(0, MODEL_LEN) + suffix;
	}

	/**
	 * 生成のEnvID文字列の配列を取得
	 * @return EnvID配列（4個）。取得できない場合は null
	 */
	public String[] getEnvIDs(){
		// Returns the field itself, so a caller's change to an element also changes what getEnvID
		// joins.
		return mEnvID;
	}

	/**
	 * 生成のEnvID文字列を取得
	 * @return 取得できない場合は null
	 */
	public String getEnvID(){
		// 値が正しく生成されていない場合
        if ((mEnvID == null) || (mEnvID[0] == null) || (mEnvID[1] == null) || (mEnvID[2] == null) || (mEnvID[3] == null)) {
            // If any segment is missing, the method returns null instead of a partial ID.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(mEnvID[0]).append(mEnvID[1]).append(mEnvID[2]).append(mEnvID[3]);
        return  sb.toString();
	}

	/**
	 * PAD文字列の生成補助関数
	 */
	private String genPadString(String rawStr, int len) {
		// Appends the Digest.HexBin form of rawStr, then 50 zeros, and cuts to len. For example, 4
		// encoded characters with len 8 give those 4 followed by "0000". Null gives all zeros.
		StringBuffer sb = new StringBuffer();
		if (rawStr != null) {
			sb.append(Digest.HexBin(rawStr));
		}
		return sb.append(PAD0).substring(0, len);
	}
	
	/* 不足分を PAD_SPACE で埋める */
	private String genPadSpaceString(String rawStr, int len) {
		// Unlike genPadString, the text is not encoded. Short text is filled with '^' and long
		// text is cut to len.
		StringBuilder sb = new StringBuilder();
		if(rawStr!=null){
			sb.append(rawStr);
		}
		return sb.append(PAD_SPACE).substring(0,len);
	}

	private String genManufa(String deviceId, String mac) {
        StringBuilder sb = new StringBuilder();
		// The 18-character manufacturer field comes first. The next 16 characters come from
		// deviceId when it is present and from the MAC address otherwise.
		sb.append(genPadString(AndroidInfo.getManufacturer(), 18));
		if(deviceId!=null)
			sb.append( (deviceId+PAD0).substring(0,16) );
		else{
			// Twelve MAC hex digits plus "0000" also fill 16 characters. A longer digit run is cut
			// later when the constructor keeps 34 characters.
			sb.append(genMacAddr(mac));
			sb.append("0000");
		}
		return sb.toString();
	}
	
	private String genOSVersion(){
		return genPadString(String.format("", Support.getAPIVersion()),OS_VER_LEN);
	}	

	private String genRdrName(String deviceId) {
		StringBuilder sb = new StringBuilder();
		// The product name is padded with '^' to 12 characters, and only its first 6 are kept
		// before the appended part and the final padding to 14.
		String body = genPadSpaceString(AndroidInfo.getProduct(),RDR_NAME_LEN-2 );
		sb.append(body.substring(0,6));
		if(deviceId!=null) {
			sb.append(Digest.HexBin(""));
		}else {
			sb.append(Digest.HexBin(""));
		}
		return genPadSpaceString(sb.toString(), RDR_NAME_LEN);
	}

	private String genVer(String version) {
		// version needs at least four dot-separated integer parts. Fewer parts, or a part that is
		// not a number, makes the constructor throw.
		String[] versions=version.split("\\.", 0);
		String body =  String.format(Locale.US,"",Integer.parseInt(versions[0]),
				Integer.parseInt(versions[1]), Integer.parseInt(versions[2]),
				Integer.parseInt(versions[3]));
		return genPadString(body, VER_LEN);
	}

	private String genMacAddr(String mac) {
        // The limit is 12 + 5 = 17 characters, the length of a colon-separated address such as
        // "aa:bb:cc:dd:ee:ff". Anything shorter falls back to DEFAULT_MAC.
        if (mac == null || mac.length() < MAC_LEN + (MAC_LEN / 2 - 1)) {
            return DEFAULT_MAC;
        }
		StringBuffer sb = new StringBuffer();
		// Keeps only the hex digits, in upper case, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
		for(int i = 0; i < mac.length();i++){
			char ch = Character.toUpperCase(mac.charAt(i));
			if ((Character.isDigit(ch)) || (('A' <= ch) && (ch <= 'F'))) {
				sb.append(ch);
			}	
		}
		return sb.toString().toUpperCase(Locale.US) ;
	}

	private String genMacParam(String mac) {
		long m = Long.parseLong( mac, 16);
		long mac_m = Long.parseLong( MAC_MASK, 16);
		return String.format("", (m ^ mac_m));	
	}
	
	private String genModel(){
        // Takes characters 6 to 9 of the product name padded to 10, plus the model padded or cut
        // to 10, which gives 14 characters. A product "abc" adds "^^^^".
        String hfProp = genPadSpaceString(AndroidInfo.getProduct(), 10);
        String modelProp =  genPadSpaceString(AndroidInfo.getModel(), 10);

		StringBuilder modelName = new StringBuilder();
		modelName.append(hfProp.substring(6,10)).append(modelProp);
		return modelName.toString();
	}

	// シークレットをUUIDとして利用する場合に先頭32文字を取り出す
	public static String getUUID32(Context context) {
		// genSecret may create and save a new secret when none is stored. The first 32 characters
		// after any prefix are the UUID hex digits.
		String secret = genSecret(context);
		if(secret.startsWith(VAR1_PREFIX)) {
			secret = secret.substring(VAR1_PREFIX.length());
		}else if(secret.startsWith(VAR2_PREFIX)){
			secret = secret.substring(VAR2_PREFIX.length());
		}
		String uuid32 =  secret.substring(0, UUID_LEN);
		if(Build.VERBOSE)Log.d(LOG_TAG,"getUUID32: "+uuid32);
		return uuid32;
	}
	/**
	 * secretをファイルから読み取る
	 */
	public static String readSecret(Context ctx) {
		// Only reads. Unlike genSecret, it returns null instead of creating a secret when no valid
		// record exists.
		final String key = Digest.HexBin(MAC_MASK)
				.toUpperCase(Locale.US);
		return readUUID(ctx, key);
	}

	public static void clearSecret(Context ctx) {
		try {
			// After the file is deleted, the next genSecret call creates a new secret.
			ctx.deleteFile(UNIQUE_FILENAME2);
		}catch (Exception e) {
			if(Build.VERBOSE)e.printStackTrace();
		}
	}
	/**
	 * secretを生成する（保存済みのものがあればそれを返す）
	 */
	public static String genSecret(Context ctx) {
		final String key = Digest.HexBin(MAC_MASK)
				.toUpperCase(Locale.US);
		String secret = readUUID(ctx, key);
		if(Build.VERBOSE)Log.d(LOG_TAG,"genSecret: stored="+secret);
		if (secret == null){
			// Drops milliseconds so the time stored in the file's modification stamp can equal the
			// time parsed back from the text in readUUID.
			long gentime = (new Date().getTime()/1000)*1000;
			String uuid = UUID.randomUUID().toString();
			StringBuffer sb = new StringBuffer();
			// UUID.toString gives 36 characters with four hyphens. Keeping only the hex characters
			// leaves 32.
			for (int i = 0; i < uuid.length(); i++) {
				char ch = Character.toUpperCase(uuid.charAt(i));
				if ((Character.isDigit(ch)) || (('A' <= ch) && (ch <= 'F'))) {
					sb.append(ch);
				}
			}
			SimpleDateFormat sDateFormat = new SimpleDateFormat("", Locale.US);
			if (!"original".equalsIgnoreCase("original")) {
				sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			// readUUID's prefix-free branch later parses characters 32 to 43 of this value as the
			// creation time.
			secret =  sb.toString() + sDateFormat.format(gentime);
			if(Build.VERBOSE)Log.d(LOG_TAG,"genUUID: "+sb.toString() + "  "+sDateFormat.format(gentime));
			// The result is the saved form with its version tag, altSaveUUID's result, or null if
			// writing failed.
			return saveUUID(ctx, secret, key, gentime);
		}else
			return secret;

	}

	private static String saveUUID(Context ctx, String uuid, String key,
			long gentime) {
		// With a 12-character time part this makes 32 + 12 + 4 = 48 characters, the secret length
		// the constructor accepts.
		String uuidWithVer = uuid + "4.00";
		OutputStream fos = null;
		try {
			String macHash = Digest.hash((key + uuidWithVer).getBytes(), "").toUpperCase(Locale.US);
			if(Build.VERBOSE)Log.d(LOG_TAG,"save hash: "+macHash);
			fos = ctx.openFileOutput(UNIQUE_FILENAME2, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			// The record is 18 hash characters, the 48-character payload, then the rest of the
			// hash. readUUID reads the payload at 18 to 65 and the hash tail at 66 to 79.
			osw.write(macHash.substring(0, PREFIX_LEN) + uuidWithVer
					+ macHash.substring(PREFIX_LEN));
			osw.close();
			// The modification time is set to the creation time. readUUID later accepts the record
			// only if the time in its text matches this stamp.
			File f = ctx.getFileStreamPath(UNIQUE_FILENAME2);
			// 最終更新の日付時間を生成時間に設定
			f.setLastModified(gentime);

			boolean testForcePattern2 = false;
			// In verbose builds, a test property other than "0" forces the alternate save path.
			if (Build.VERBOSE && Build.getTestProperty("test.envid2.ver") != null
					&& !"0".equals(Build.getTestProperty("test.envid2.ver"))) {
				if (Build.VERBOSE)
					Log.d(LOG_TAG,
							"testForced: "
									+ Build.getTestProperty("test.envid2.ver"));
				testForcePattern2 = true;
			}
			// 保存時間と、ファイル保存時間にずれがある場合は、代替手段で保存し直し
			if (f.lastModified() / 1000 != gentime / 1000 || testForcePattern2) {
				if(Build.VERBOSE)Log.d(LOG_TAG,"saveUUID: file lastModified NOT MATCHED "+gentime+" "+f.lastModified());
				ctx.deleteFile(UNIQUE_FILENAME2);
				return altSaveUUID(ctx, uuid, key);
			}else
				return uuidWithVer;
		} catch (Exception e) {
			if(Build.VERBOSE)e.printStackTrace();
			return null;
		}finally{
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e) {
					if(Build.VERBOSE)e.printStackTrace();
				}
			}
		}
	}
	/**
	 * ファイルの更新時刻で生成時刻を保持できない場合の代替保存
	 * AndroidIDが使える場合はAndroidIDでXORして保存する
	 */
	private static String altSaveUUID(Context ctx, String uuid, String key) throws Exception {
		OutputStream fos = null;
		try {
			String androidID = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if(Build.VERBOSE)Log.d(LOG_TAG,"altSaveUUID andridID: "+androidID+" "+androidID.length());
			String testVer = Build.VERBOSE ? Build.getTestProperty("test.envid2.ver") : null;
			String androidIdPrefix =  VAR1_PREFIX;
			String verSuffix = "";

			// A missing or short ANDROID_ID, or test value "2", selects the $02$ layout, which
			// does not use the device's ANDROID_ID.
			if(androidID==null||androidID.length()<16||"2".equals(testVer)) {
				// ファイル書き出し 手段2
				androidIdPrefix = VAR2_PREFIX;
				verSuffix = "";
				androidID = "";
			}
			// The hash is taken over the plain payload. readUUID checks it against key plus the
			// decoded payload.
			String macHash = Digest.hash((key + uuid + verSuffix).getBytes(), "").toUpperCase(Locale.US);
			// XORs the payload bytes with the cycled key bytes and writes each byte as two
			// uppercase hex characters. readUUID expects 96 of them, which is a 48-byte payload.
			String hash2 = xorData((uuid + verSuffix).getBytes(), androidID.getBytes());
			if(Build.VERBOSE)Log.d(LOG_TAG,"altSaveUUID hash: "+hash2+" "+macHash);
			fos = ctx.openFileOutput(UNIQUE_FILENAME2, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(androidIdPrefix+macHash.substring(0, PREFIX_LEN) + hash2+ macHash.substring(PREFIX_LEN));
			osw.close();
			// Returns the plain payload, not the encoded text that was written.
			return uuid + verSuffix;
		} catch (Exception e) {
			if(Build.VERBOSE)e.printStackTrace();
			return null;
		}finally{
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e) {
					if(Build.VERBOSE)e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 保存済みのsecretを読み込み、ハッシュを検証して返す
	 * @return 無効な場合は null
	 */
	private static String readUUID(Context ctx, String key) {
		File f = ctx.getFileStreamPath(UNIQUE_FILENAME2);
		if (f != null && f.exists()) {
			InputStream fin = null;
			BufferedReader br = null;
			try {
				fin = ctx.openFileInput(UNIQUE_FILENAME2);
				br = new BufferedReader(new InputStreamReader(fin));
				String line = br.readLine();
				br.close();
				if(Build.VERBOSE)Log.d(LOG_TAG,"readUUID: "+line+" "+(line!=null?line.length():""));
				// Records shorter than 80 characters are ignored, and the method then returns
				// null.
				if (line.length() >= 80) {
					if (line.startsWith(VAR1_PREFIX) ) {
						// ファイル書き出し 手段1
						String androidID = Settings.Secure.getString(ctx.getContentResolver(),
								Settings.Secure.ANDROID_ID);
						if(Build.VERBOSE)Log.d(LOG_TAG,"androidID: "+androidID+" "+androidID.length());
						// A $01$ record can only be decoded with the same ANDROID_ID. Without it
						// the method returns null, and genSecret then creates a new secret.
						if(androidID==null||androidID.length()<16)
							return null;
						line = line.substring(VAR1_PREFIX.length());

						// After the 4-character prefix, the hash is at characters 0 to 17 and 114
						// to 127, and the encoded payload is at 18 to 113.
						String hash = line.substring(0,PREFIX_LEN)+line.substring(114,128);
						line =	line.substring(PREFIX_LEN,114);
						// The String overload turns the hex text back into bytes with
						// Digest.Str2Bin and XORs them with the same cycled key.
						line = xorData(line,androidID);
						if(Build.VERBOSE)Log.d(LOG_TAG,"store: "+line+" "+hash);

						if (checkHash(key + line,hash)) {
							line = line.substring(0, UUID_LEN)
									+ line.substring(UUID_LEN);
							return line;
						} else {
							return null;
						}
					} else if(line.startsWith(VAR2_PREFIX) ){
						// ファイル書き出し 手段2 android IDは使用せずxorkeyを使用

						String androidID = "";
						line = line.substring(VAR2_PREFIX.length());

						String hash = line.substring(0,PREFIX_LEN)+line.substring(114,128);
						line =	line.substring(PREFIX_LEN,114);
						line = xorData(line,androidID);
						if(Build.VERBOSE)Log.d(LOG_TAG,"store: "+line);

						if (checkHash(key + line,hash)) {
							line = line.substring(0, UUID_LEN)
									+ line.substring(UUID_LEN);
							return line;
						} else {
							return null;
						}
					} else {
						// ファイル書き出し 手段0
						String hash = line.substring(0, PREFIX_LEN)
								+ line.substring(66, 80);
						line = line.substring(PREFIX_LEN, 66);
						if (checkHash(key + line, hash)) {
							SimpleDateFormat fmt2 = new SimpleDateFormat(
									"", Locale.US);
							if (!"original".equalsIgnoreCase("original")) {
								fmt2.setTimeZone(TimeZone
										.getTimeZone("UTC"));
							}
							// Parses the 12 time characters with the same pattern genSecret used
							// to format them, so the result can be compared with the file stamp.
							long calcTime = fmt2.parse(line.substring(UUID_LEN, UUID_LEN + GENTIME_LEN))
									.getTime();
							long fileTime =  f.lastModified();
							if(Build.VERBOSE)Log.d(LOG_TAG,"time: "+calcTime+" "+fileTime);
							if(calcTime == fileTime) {
								// 一致した時点のタイムゾーン差分を保存しておく
								try {
									// The time-zone offset in seconds is recorded only once, at
									// the first exact match.
									if (!SettingsMain.get(ctx).contains("time_diff")) {
										if(Build.VERBOSE)Log.d(LOG_TAG,"save TIME_DIFF");
										Date date = new Date();
										int diff =  TimeZone.getDefault().getOffset(date.getTime())/1000;
										if(Build.VERBOSE)Log.d(LOG_TAG,"calc diff: "+diff);
										SettingsMain.edit(ctx).putInt("time_diff", diff).apply();
									}
								} catch (Exception e) {
									// 保存に失敗しても読み込み結果は返す
								}
								return line;
							} else{
								// 保存済みのタイムゾーン差分を考慮して再確認
								if(Build.VERBOSE)Log.d(LOG_TAG,"genTime not match");
								if (SettingsMain.get(ctx).contains("time_diff")) {
									if(Build.VERBOSE)Log.d(LOG_TAG,"try diff timezone");
									int diff = SettingsMain.get(ctx).getInt("time_diff", 0);
									Date date = new Date();
									// Handles a change of time zone since the offset was recorded.
									// Saved offset 32400 (UTC+9) and current offset 0 give td =
									// 32,400,000 ms, and the local time text parsed now reads 9
									// hours later than the stamp.
									long td = (diff -TimeZone.getDefault().getOffset(date.getTime())/1000)*1000;
									if(calcTime - td == fileTime) 
										return line;
									else{
										// The stale offset is removed so a later exact match can
										// record the current one.
										SettingsMain.edit(ctx).remove("time_diff").apply();
									}
								}
							}
						}
					}

				}
			} catch (Exception e) {
				// Any failure, such as an unreadable line or a time that cannot be parsed, leads
				// to null.
				if(Build.VERBOSE)e.printStackTrace();
			}finally{
				try {
					if (fin != null)
						fin.close();
					if (br != null)
						br.close();
				} catch (Exception e) {
					if(Build.VERBOSE)e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * The key index wraps with i % xor.length, so a short key is reused across the whole input.
	 */
	private static String xorData(byte[] data,byte[] xor) {
		byte[] result = new byte[data.length];
		for(int i=0;i<data.length;i++) {
			result[i] = (byte) (data[i]^xor[i%xor.length]);
		}
		return Digest.byte2HexString(result).toUpperCase();
	}

	private static String xorData(String data,String xor) {
		byte[] strdata = Digest.Str2Bin(data);
		byte[] strxor = xor.getBytes();
		byte[] result = new byte[strdata.length];
		for(int i=0;i<strdata.length;i++) {
			result[i] = (byte) (strdata[i]^strxor[i%strxor.length]);
		}
		return new String(result);
	}
	private static boolean checkHash(String data,String hash) throws NoSuchAlgorithmException {
		// The comparison ignores case because the writers store the hash in upper case.
		if (Digest.hash(data.getBytes(), "").equalsIgnoreCase(
				hash)) {
			if(Build.DEBUG)Log.d(LOG_TAG,"matched");
			return true;
		} else {
			if(Build.VERBOSE)Log.d(LOG_TAG,"invalid hash");
			return false;
		}
	}

	/**
	 * 各データにハッシュを付けて履歴ファイルに保存する
	 * @param ctx
	 * @param list
	 * @param key
	 */
	public static void saveHistory(Context ctx,String[] list,String key) {
		// A null or empty list returns early and leaves any existing history file unchanged.
		if(list==null||list.length==0)return;
		FileOutputStream fos = null;
		
		try {
			// openFileOutput in private mode replaces the whole file, so the file holds only this
			// list.
			fos = ctx.openFileOutput(HISTORY_FILE, Context.MODE_PRIVATE);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			for(String data:list){
				String hash_1 = Digest
				.hash((key + data).getBytes(), "").toUpperCase(Locale.US);
				if (Build.DEBUG)
					Log.d(LOG_TAG, "save hash: " + hash_1);
				// Each entry becomes one line: 18 hash characters, the data, then the rest of the
				// hash.
				writer.write(hash_1.substring(0, PREFIX_LEN) + data+ hash_1.substring(PREFIX_LEN));
				writer.write('\n');
			}
			writer.close();
		}catch (Exception e) {
			if(Build.VERBOSE)e.printStackTrace();

		}finally{
			Utils.close(fos);
		}
	}
	/**
	 * 履歴ファイルを読み込み、ハッシュを検証したデータの配列を返す
	 * 不正なデータがある場合は null
	 */
	public static String[] readHistory(Context ctx,String key) {
		File f = ctx.getFileStreamPath(HISTORY_FILE);
		if (f != null && f.exists()) {
			FileInputStream in = null;
			try {
				ArrayList<String> result = new ArrayList<String>();
				in = ctx.openFileInput(HISTORY_FILE);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						in));
				String line;
				while ((line = br.readLine()) != null) {
					int len = line.length();
					// Lines shorter than 32 characters, 18 plus 14 hash characters, are skipped.
					if (len < 32)
						continue;
					String checksum = line.substring(0, 18)+ line.substring(len-14,  len);
	                line = line.substring(18, len -14);
	                if (checkHash(key + line, checksum)) {
	                    result.add(line);
	                } else { /* invalid data */
	                    if (Build.VERBOSE) Log.d(LOG_TAG, "readHistory: NG = "+line+" "+checksum);
	                    // One bad line discards the whole result, so the method returns null
	                    // instead of a partial list.
	                    result = null;
	                    break;
	                }
				}
				br.close();
				// A file with no valid lines also returns null.
				if (result != null && result.size() > 0)
					return result.toArray(new String[result.size()]);
			}catch (Exception e) {
				if(Build.VERBOSE)e.printStackTrace();
			}finally{
				Utils.close(in);
			}
		}
		return null;
	}
	
	public static String[] getKeyHistory(Context ctx) {
		try {
			String[] history = readHistory(ctx, "");
			ArrayList<String> result = new ArrayList<String>();
			if (history == null || history.length <= 0) {
				if(Build.VERBOSE)Log.d(LOG_TAG, "No history envID");
				return null;
			}
			// 復号結果(一番最初が数)
            int count = 0;
            // The first decrypted entry holds the count of entries that follow. A count larger
            // than the list causes an index error, which is caught and gives null.
            String countStr = UniqueID.decryptRC4(Digest.Str2Bin(history[0]), "PLACEHOLDER_RC4_KEY");
            if (countStr != null) {
                count = Integer.parseInt(countStr);
            }
			for (int j=1; j<=count; j++) {
				String result_history = UniqueID.decryptRC4(Digest.Str2Bin(history[j]), "PLACEHOLDER_RC4_KEY");
				if (Build.DEBUG)Log.d(LOG_TAG, result_history);
				if (result_history == null || result_history.length() <= 0)
					continue;
				// Only entries with exactly three tab-separated fields are used, and the middle
				// field is kept.
				String[] tmpArray = result_history.split("\\t");
                if (tmpArray.length != 3) {
                    continue;
                }
				result.add(tmpArray[1]);
			}
			// Returns null when no entry gave a value.
			if (result.size() > 0)
				return (String[]) result.toArray(new String[result.size()]);
		} catch (Exception e) {
			if (Build.VERBOSE)e.printStackTrace();
		}
		return null;
	}
}
