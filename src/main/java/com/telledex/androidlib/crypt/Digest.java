package com.telledex.androidlib.crypt;

import java.security.NoSuchAlgorithmException;

/**
 * The same code as jp.zensatec.libebook.book.util.Digest: hash, HexBin, Str2Bin and
 * byte2HexString are inherited.
 */
public class Digest extends jp.zensatec.libebook.book.util.Digest {

	/**
	 * As the inherited hash, but an empty algorithm name means MD5: book/EnvID2 passes "" and
	 * splits the result as a 32-digit hash (PREFIX_LEN + 114..128).
	 */
	public static String hash(byte[] in, String key) throws NoSuchAlgorithmException {
		return jp.zensatec.libebook.book.util.Digest.hash(in, key.length() == 0 ? KEY_MD5 : key);
	}
}
