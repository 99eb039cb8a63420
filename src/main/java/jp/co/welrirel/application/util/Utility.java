/*
 * Converts page offsets between hex strings and longs, and parses date strings by trying fixed
 * patterns in turn. getParseDate passes its pattern list to parseDateWithLeniency and falls back
 * to the current time when the input is null or no pattern matches. LongTostringPageOffset builds
 * 16 leading hex digits and appends the end field through setOffsetEndInfo. stringPageOffsetToLong
 * reads only those 16 digits back.
 */
package jp.co.welrirel.application.util;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    /**
     * Never returns null. The Date created here holds the time of the call and is returned
     * unchanged on null input or after a ParseException.
     */
    public static Date getParseDate(String date) {
        // 日付、パース処理
        Date parse = new Date();

        if (date == null) {
            return parse;
        }

        // None of these patterns ends with "ZZ", so the time-zone branch in parseDateWithLeniency
        // is never taken for them.
        String[] patterns = { "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd  HH:mm:ss", "yyyy年MM月dd日 HH時mm分ss秒" };
        try {
            parse = parseDateWithLeniency(date, null, patterns, true);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parse;
    }

    public static long stringPageOffsetToLong(String offset) {
        try {
            String offsetBegin = offset.substring(0, 16);

            // Only the first 16 characters count, and longValue keeps the low 64 bits, so
            // "ffffffffffffffff" gives -1. Null, non-hex or shorter-than-16 input reaches the
            // catch and yields 0.
            return (new BigInteger(offsetBegin, 16)).longValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * The 16 zero-padded hex digits that stringPageOffsetToLong reads back, followed by the
     * 16-character end field. Example: 16 becomes "0000000000000010" + "00000000FFFFFFFF".
     */
    public static String LongTostringPageOffset(long value) {
        // Negative values print in two's complement, so -1 becomes "ffffffffffffffff", which
        // stringPageOffsetToLong reads back as -1.
        String offset = String.format("%016x", value);

        return setOffsetEndInfo(offset);
    }

    /**
     * ページオフセット情報の終了領域を生成する
     * @param offset ページオフセット
     * @return 終了領域付きページオフセット
     */
    public static String setOffsetEndInfo(String offset) {
        // 終了領域を設定する
        offset += "00000000FFFFFFFF";
        return offset;
    }

    /**
     * 複数のパターンを順に試して日付文字列を解析する
     * @param date 日付文字列
     * @param locale ロケール(nullの場合は既定)
     * @param patterns 解析パターン
     * @param lenient 寛容な解析を行う場合はtrue
     * @return 解析した日付
     * @throws ParseException どのパターンでも解析できない場合
     */
    private static Date parseDateWithLeniency(String date, Locale locale, String[] patterns, boolean lenient) throws ParseException {
        if (date == null || patterns == null) {
            throw new IllegalArgumentException("Date and Patterns must not be null");
        }

        SimpleDateFormat parser;
        if (locale == null) {
            parser = new SimpleDateFormat();
        } else {
            parser = new SimpleDateFormat("", locale);
        }
        parser.setLenient(lenient);

        ParsePosition pos = new ParsePosition(0);
        for (String pattern : patterns) {
            // "ZZ"で終わるパターンはタイムゾーンのコロンを取り除いて解析する
            parser.applyPattern(pattern.endsWith("ZZ") ? pattern.substring(0, pattern.length() - 1) : pattern);
            // Each failed attempt moves the index, so it is reset before the next pattern is
            // tried.
            pos.setIndex(0);

            String target;
            if (pattern.endsWith("ZZ")) {
                target = date.replaceAll("([-+][0-9][0-9]):([0-9][0-9])$", "$1$2");
            } else {
                target = date;
            }

            Date parsed = parser.parse(target, pos);
            // A match must consume the whole string, so a valid date followed by extra text fails
            // this pattern and the loop moves on.
            if (parsed != null && pos.getIndex() == target.length()) {
                return parsed;
            }
        }
        throw new ParseException("Unable to parse the date: " + date, -1);
    }
}
