package com.telledex.androidlib.crypt;

/** The same code as jp.zensatec.libebook.book.util.Base64: encodeBytes and decode are inherited. */
public class Base64 extends jp.zensatec.libebook.book.util.Base64 {
}
