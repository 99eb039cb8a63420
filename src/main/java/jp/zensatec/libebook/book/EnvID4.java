/*
 * Builds an environment identifier string from a 48-character key, a name, a dotted version and
 * Android device properties. The constructor fills eight fixed-width segments of uppercase hex
 * text, each ending in "DD", through private helpers that mostly funnel into toHexPadded to
 * hex-encode, zero-pad or truncate their input. getEnvID joins the segments in order, and
 * getEnvIDs hands out the array itself; both see a null array when the key was rejected.
 */
package jp.zensatec.libebook.book;

import android.os.Build;

import java.util.Locale;
import java.util.Random;

import jp.zensatec.libebook.book.util.AndroidInfo;
import jp.zensatec.libebook.book.util.Digest;

public class EnvID4
{
  /**
   * Every segment is 48 characters, e.g. segment 3 is 26 + 2 + 16 + 2 + "DD", so the joined id is
   * 8 × 48 = 384 characters.
   */
  private String[] parts = new String[8];

  public EnvID4(String key, String name, String version)
  {
    // A null or wrongly sized key leaves parts null, so getEnvID and getEnvIDs both return null;
    // only the first 44 key characters are used below.
    if ((key == null) || (key.length() != 48))
    {
      this.parts = null;
      return;
    }
    //0:Random id 46hex
    this.parts[0] = (generateRandomId() + "DD");
    //1:key 32hex + key 12hex
    this.parts[1] = (key.substring(0, 32) + "00000000000000000000000000000000000000000000000000".substring(0, 2) + key.substring(32, 44) + "DD");
    //2:name 18bytes
    this.parts[2] = (toHex36(name).substring(0, 36) + "00000000000000000000000000000000000000000000000000".substring(0, 2) + "352E3030" + "DD");
    //3:ebiAnCe 26hex + version 16hex
    this.parts[3] = (getBrandCode().substring(0, 26) + "00000000000000000000000000000000000000000000000000".substring(0, 2) + toHexVersion(version).substring(0, 16) + "00000000000000000000000000000000000000000000000000".substring(0, 2) + "DD");
    //4:Manufacturer 46hex
    this.parts[4] = (getManufacturerCode() + "DD");
    //5:Product 46hex
    this.parts[5] = (getProductCode() + "DD");
    //6:Model 46hex
    this.parts[6] = (getModelCode() + "DD");
    //7:07 + SDK 42hex
    this.parts[7] = ("07" + "00000000000000000000000000000000000000000000000000".substring(0, 2) + getSdkCode() + "DD");
  }

  /**
   * Four rounds of 4 random bytes give 8 hex digits plus "00" each, 40 characters, and six
   * trailing zeros make the 46 the segment needs; the generator is seeded from the clock.
   */
  private String generateRandomId()
  {
    StringBuilder sb = new StringBuilder();
    Random r = new Random(System.currentTimeMillis());
    int i = 0;
    for (; i < 4; i += 1)
    {
      byte[] b = new byte[4];
      r.nextBytes(b);
      sb.append(Digest.byte2HexString(b) + "00");
    }
    sb.append("000000");
    return sb.toString().toUpperCase();
  }

  /**
   * Needs at least three dot-separated integers, else parsing throws: "1.2.3" formats to "010203",
   * whose 6 characters hex-encode to 12 digits, zero-padded to 16.
   */
  private String toHexVersion(String stdVersion)
  {
    String[] sVer = stdVersion.split("\\.", 0);
    return toHexPadded(String.format(Locale.US, "%02d%02d%02d", new Object[] { Integer.valueOf(Integer.parseInt(sVer[0])), Integer.valueOf(Integer.parseInt(sVer[1])), Integer.valueOf(Integer.parseInt(sVer[2])) }), 16);
  }

  /**
   * Hex-encodes the platform-default bytes of s, appends 50 zeros and cuts to len, so long input
   * is truncated and null yields only zeros.
   */
  private String toHexPadded(String s, int len)
  {
    StringBuilder sb = new StringBuilder();
    if (s != null) 
      sb.append(Digest.HexBin(s));
    sb.append("00000000000000000000000000000000000000000000000000");
    return sb.substring(0, len).toUpperCase();
  }

  private String getManufacturerCode()
  {
    String manufacturer = AndroidInfo.getManufacturer();
    if ((manufacturer == null) || (manufacturer.isEmpty())) 
      manufacturer = "ManufacturerName" + AndroidInfo.genMagic(46);
    return toHexPadded(manufacturer, 46);
  }

  private String toHex36(String s)
  {
    return toHexPadded(s, 36);
  }

  private String getSdkCode()
  {
    return toHexPadded(String.format(Locale.ENGLISH, "%02d", new Object[] { Integer.valueOf(Build.VERSION.SDK_INT) }) + "^^" + Build.VERSION.RELEASE, 42);
  }

  private String getBrandCode()
  {
    return toHexPadded("ebiAnCe", 26);
  }

  private String getProductCode()
  {
    String product = AndroidInfo.getProduct();
    if ((product == null) || (product.isEmpty())) 
      product = "ProductName" + AndroidInfo.genMagic(46);
    return toHexPadded(product, 46);
  }

  private String getModelCode()
  {
    String model = AndroidInfo.getModel();
    if ((model == null) || (model.isEmpty())) 
      model = "ModelName" + AndroidInfo.genMagic(46);
    return toHexPadded(model, 46);
  }

  public String getEnvID()
  {
    if ((this.parts == null) || (this.parts[0] == null) || (this.parts[1] == null) || (this.parts[2] == null) || (this.parts[3] == null) || (this.parts[4] == null) || (this.parts[5] == null) || (this.parts[6] == null) || (this.parts[7] == null))
    {
      return null;
    }
    return this.parts[0] + this.parts[1] + this.parts[2] + this.parts[3] + this.parts[4] + this.parts[5] + this.parts[6] + this.parts[7];
  }

  /**
   * Returns the internal array, not a copy, so a caller's changes alter later getEnvID results.
   */
  public String[] getEnvIDs()
  {
    return this.parts;
  }
}
