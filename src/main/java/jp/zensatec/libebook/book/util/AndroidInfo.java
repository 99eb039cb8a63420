package jp.zensatec.libebook.book.util;

import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Names of the device, from android.os.Build; they go into the env IDs as they are. */
public class AndroidInfo
{
  public static String getManufacturer()
  {
    return Build.MANUFACTURER;
  }

  public static String getProduct()
  {
    return Build.PRODUCT;
  }

  public static String getModel()
  {
    return Build.MODEL;
  }

  public static String getBrand()
  {
    return Build.BRAND;
  }

  /**
   * len hex digits that stand in for a missing device name (EnvID4). They come from the build
   * fingerprint, so one device always gets the same digits.
   */
  public static String genMagic(int len)
  {
    byte[] md5;
    try {
      md5 = MessageDigest.getInstance(Digest.KEY_MD5).digest((Build.FINGERPRINT + Build.DEVICE).getBytes());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    String hex = Digest.byte2HexString(md5).toUpperCase();
    StringBuilder sb = new StringBuilder(len);
    while (sb.length() < len)
      sb.append(hex);
    return sb.substring(0, len);
  }
}
