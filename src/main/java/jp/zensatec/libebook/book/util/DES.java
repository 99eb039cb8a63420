/*
 * Static helpers that create Base64-encoded DES keys and encrypt or decrypt byte arrays with them.
 * encrypt and decrypt take such a Base64 key and use the provider's default DES transformation.
 * The DotNet pair instead take a text key, fold its bytes to 8 with foldKey and use that value as
 * both key and IV in CBC mode with PKCS5 padding. Each pair round-trips only when given the same
 * key.
 */
package jp.zensatec.libebook.book.util;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES
{
  /**
   * Algorithm names; the methods below use only the DES name.
   */
  public static final String AES = "AES";
  public static final String BLOWFISH = "Blowfish";
  public static final String DEFAULT = "DES";
  public static final String DES = "DES";
  public static final String DESEDE = "DESede";
  public static final String RC2 = "RC2";
  public static final String RC4 = "RC4";

  private static Key toDesKey(byte[] key)
  {
    return new SecretKeySpec(key, "DES");
  }

  /**
   * Shorter keys are copied and zero-padded; longer ones wrap round, e.g. a 10-byte key folded to
   * 8 XORs byte 8 into index 0 and byte 9 into index 1.
   */
  private static byte[] foldKey(byte[] key, int newLen)
  {
    byte[] newKey = new byte[newLen];
    int i;
    if (key.length <= newKey.length)
    {
      for (i = 0; i < key.length; i += 1)
        newKey[i] = key[i];
    }
    else
    {
      // longer keys are XOR-folded into newLen bytes
      i = 0;
      for (int p = 0; p < key.length; p += 1)
      {
        newKey[i] ^= key[p];
        i += 1;
        if (i >= newKey.length) 
          i = 0;
      }
    }
    return newKey;
  }

  public static String createKey()
    throws NoSuchAlgorithmException, IOException
  {
    return createKey(null);
  }

  public static String createKey(String rand)
    throws NoSuchAlgorithmException, IOException
  {
    SecureRandom sr = null;
    // A supplied Base64 string is decoded and used as the generator's seed; the result is the
    // Base64 of the generated key's encoded bytes.
    if (rand != null)
      sr = new SecureRandom(Base64.decode(rand));
    else
      sr = new SecureRandom();
    KeyGenerator kg = KeyGenerator.getInstance("DES");
    kg.init(sr);

    return Base64.encodeBytes(kg.generateKey().getEncoded());
  }

  public static byte[] decrypt(byte[] encbuf, String base64key)
    throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
  {
    byte[] key = Base64.decode(base64key);
    Key dKey = toDesKey(key);
    Cipher cobj = Cipher.getInstance("DES");
    cobj.init(Cipher.DECRYPT_MODE, dKey);

    return cobj.doFinal(encbuf);
  }

  public static byte[] decryptDotNet(byte[] encbuf, String webKey)
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
  {
    // getBytes uses the platform default charset, so both sides must turn the text into the same
    // bytes.
    byte[] tmp = webKey.getBytes();

    byte[] key = foldKey(tmp, 8);

    SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");
    IvParameterSpec iv = new IvParameterSpec(key);

    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    // Mode 2 is Cipher.DECRYPT_MODE; a mismatched key or corrupted data usually surfaces as
    // BadPaddingException.
    cipher.init(2, skeySpec, iv);

    return cipher.doFinal(encbuf);
  }

  public static byte[] encrypt(byte[] plainbuf, String base64key)
    throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
  {
    byte[] key = null;
    key = Base64.decode(base64key);

    Key dKey = toDesKey(key);

    Cipher cobj = Cipher.getInstance("DES");

    // Mode 1 is Cipher.ENCRYPT_MODE.
    cobj.init(1, dKey);

    return cobj.doFinal(plainbuf);
  }

  public static byte[] encryptDotNet(byte[] plainbuf, String webKey)
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
  {
    byte[] tmp = webKey.getBytes();

    byte[] key = foldKey(tmp, 8);

    SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");

    IvParameterSpec iv = new IvParameterSpec(key);

    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

    cipher.init(1, skeySpec, iv);

    return cipher.doFinal(plainbuf);
  }
}
