package jp.zensatec.libebook.book.util;

import java.io.IOException;

/**
 * Base64 for DES and the app (com.telledex.androidlib.crypt.Base64); android.util.Base64 does the
 * coding.
 */
public class Base64
{
  /** Encodes without line breaks. */
  public static String encodeBytes(byte[] source)
  {
    return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
  }

  /** Decodes s; characters outside the alphabet (line breaks) are skipped. */
  public static byte[] decode(String s) throws IOException
  {
    return decode(s.getBytes());
  }

  /**
   * Decodes Base64 text given as bytes (EBIXMLBookInfo).
   * @throws IOException if the text is cut short or badly padded
   */
  public static byte[] decode(byte[] source) throws IOException
  {
    try {
      return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      throw new IOException("bad Base64: " + e.getMessage());
    }
  }
}
