package com.telledex.androidlib.crypt;

/**
 * The same code as jp.zensatec.libebook.book.util.DES: encryptDotNet, decryptDotNet and the rest
 * are inherited.
 */
public class DES extends jp.zensatec.libebook.book.util.DES {
}
