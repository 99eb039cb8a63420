package com.telledex.androidlib.crypt;

/**
 * The same code as jp.zensatec.libebook.book.util.Digest: hash, HexBin, Str2Bin and
 * byte2HexString are inherited.
 */
public class Digest extends jp.zensatec.libebook.book.util.Digest {
}
