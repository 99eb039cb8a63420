/*
 * Converts between strings, bytes and lowercase hex, and hashes input with a named MessageDigest
 * algorithm, returning the digest as hex.
 */
package jp.zensatec.libebook.book.util;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest
{
  public static final String KEY_MD5 = "MD5";
  public static final String KEY_SHA = "SHA";

  public static String HexBin(String in)
  {
    return byte2HexString(in.getBytes());
  }

  public static byte[] Str2Bin(String in)
    throws IllegalArgumentException
  {
    // Each pair of hex digits becomes one byte, e.g. "0aff" gives {0x0a, 0xff}; a non-hex pair
    // throws NumberFormatException.
    if (in.length() % 2 == 1) {
      throw new IllegalArgumentException("length of input string is odd");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    for (int i = 0; i < in.length(); i += 2)
    {
      String s = in.substring(i, i + 2);

      out.write(Integer.parseInt(s, 16));
    }

    return out.toByteArray();
  }

  public static String byte2HexString(byte[] b)
  {
    StringBuffer res = new StringBuffer();

    for (int i = 0; i < b.length; i++) {
      // Masking with 0xFF turns negative bytes into 80..ff, and values below 16 get a leading
      // zero, so every byte yields exactly two digits.
      res.append((b[i] & 0xFF) < 16 ? "0" + Integer.toHexString(b[i] & 0xFF) : Integer.toHexString(b[i] & 0xFF));
    }

    return res.toString();
  }

  public static String hash(String in, String key) throws NoSuchAlgorithmException {
    if (in == null) {
      throw new IllegalArgumentException("input str is null");
    }
    return hash(in.getBytes(), key);
  }

  public static String hash(byte[] in, String key) throws NoSuchAlgorithmException {
    // Empty input is rejected as well as null; key is the algorithm name, such as KEY_MD5.
    if ((in == null) || (in.length == 0)) {
      throw new IllegalArgumentException("input bytes is null");
    }
    MessageDigest md = MessageDigest.getInstance(key);
    byte[] ret = md.digest(in);

    return byte2HexString(ret);
  }
}
