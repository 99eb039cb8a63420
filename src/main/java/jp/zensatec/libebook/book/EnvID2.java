/*
 * Builds a second form of environment ID from a 48-character biff string, device build info, a
 * serial or lastKNOX value, prodID and the app version, as four 48-character parts. Each part ends
 * in "08" when lastKNOX is null and "07" otherwise. The parts mix zero-padded hex from padHex2,
 * caret-padded raw text from padRight and slices copied straight from biff. A missing or wrongly
 * sized biff leaves ids null, so getEnvID then returns null.
 */
package jp.zensatec.libebook.book;

import android.os.Build;

import java.util.Locale;

import jp.zensatec.libebook.book.util.AndroidInfo;
import jp.zensatec.libebook.book.util.Digest;

/**
 * EnvID生成アルゴリズム (第2版)。
 */
public class EnvID2 {

    private String[] ids;

    /**
     * コンストラクタ。
     * @param biff 48文字の識別子。null または長さが違う場合はIDを生成しない。
     * @param lastKNOX nullかどうかで生成されるIDの種別が変わる。
     * @param name lastKNOX が null のときに使うシリアル番号
     * @param prodID 16進化してIDに埋め込む文字列
     * @param appVer apk の versionName (数字4つをドットで区切った形式)
     */
    public EnvID2(String biff, String lastKNOX, String name, String prodID, String appVer) {
        String oldVersion = "07";
        if (lastKNOX == null) {
            oldVersion = "08";
        }
        ids = new String[4];

        if (biff == null || biff.length() != 48) {
            ids = null;
            return;
        }
        // The last four characters of biff, positions 44 to 47, enter only part3, through
        // Digest.HexBin; part2 copies positions 0 to 31 and 32 to 43.
        String UUID = biff.substring(biff.length() - 4);

        // *** part1 ***/
        final String padding = "00000000000000000000000000000000000000000000000000";
        // Part1 widths are 34 + 2 + 10 + 2 = 48.
        String part1 = manufacturerPart(lastKNOX, name).substring(0,34);
        part1 += padding.substring(0,2);
        part1 += sdkVersionPart().substring(0,10);
        part1 += oldVersion;
        ids[0] = part1;

        // *** part2 ***/
        String part2 = biff.substring(0, 32); // 32
        part2 += padding.substring(0,2);
        part2 += biff.substring(32,32+12); // 12
        part2 += oldVersion;
        ids[1] = part2;

        // *** part3 ***/
        String part3 = padHex2(prodID,36);  // 36
        part3 += padding.substring(0,2);
        part3 += Digest.HexBin(UUID).substring(0,8);
        part3 += oldVersion;
        ids[2] = part3;

        // *** part4 ***/
        String part4 = productPart(lastKNOX).substring(0,14);  // 14
        part4 += padding.substring(0,2);
        part4 += versionPart(appVer).substring(0,16);  // 16
        part4 += productModelPart().substring(0,14);  // 14
        part4 += oldVersion;
        ids[3] = part4;
    }

    /**
     * Gives 18 hex-padded manufacturer characters followed by either the first 16 characters of
     * zero-padded lastKNOX, or the normalized name plus four zeros; a null or short name makes
     * that 12 + 4 = 16, so the caller's 34-character slice fits exactly.
     */
    private String manufacturerPart(String lastKNOX, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(padHex2(AndroidInfo.getManufacturer(), 18));
        if (lastKNOX != null) {
            sb.append((lastKNOX + "00000000000000000000000000000000000000000000000000").substring(0, 16));
        } else {
            sb.append( normalizeHexSerial( name ));
            sb.append("0000");
        }
        return sb.toString();
    }

    private String productPart(String lastKNOX) {
        // Pads the product with '^' to 10 and keeps 6, so "abc" gives "abc^^^", then adds the hex
        // of a fixed tag and pads or cuts the whole to 14.
        String part = padRight(AndroidInfo.getProduct(),10).substring(0,6);
        part += Digest.HexBin( (lastKNOX!=null) ? "jpCe" : "jpTr");
        return padRight ( part ,14 );
    }

    private String productModelPart() {
        String product = padRight(AndroidInfo.getProduct(),10);
        String model = padRight(AndroidInfo.getModel(),10);
        // Characters 6 to 9 of the padded product plus the padded model: product "abc" and model
        // "X1" give "^^^^X1^^^^^^^^".
        String result = product.substring(6,10) + model;
        return result;
    }

    private String sdkVersionPart() {
        // The SDK level is formatted with at least two digits, so 29 gives "29", and then
        // hex-padded to 10.
        return padHex2(String.format(Locale.ENGLISH, "%02d", Build.VERSION.SDK_INT), 10);
    }

    private String versionPart(String appVer) {
        String[] ss = appVer.split("\\.", 0);
        String v = String.format(Locale.US, "%02d%02d%02d%02d",
                Integer.parseInt(ss[0]), Integer.parseInt(ss[1]),
                Integer.parseInt(ss[2]), Integer.parseInt(ss[3]));
        return padHex2( v, 16);
    }

    private String padHex2(String s, int i) {
        final StringBuilder sb = new StringBuilder();
        if (s != null) {
            sb.append(Digest.HexBin(s));
        }
        return (sb.append("00000000000000000000000000000000000000000000000000").substring(0, i));
    }

    /**
     * Pads with up to 32 carets and keeps i characters, so a null s yields i carets.
     */
    private String padRight(String s, int i) {
        final StringBuilder sb = new StringBuilder();
        if (s != null) {
            sb.append(s);
        }
        return (sb.append("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^").substring(0, i));
    }

    /**
     * Filters like EnvID but in uppercase: "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF", while null or
     * anything under 17 characters gives twelve zeros.
     */
    private String normalizeHexSerial(String prodID) {
        String norm = prodID;
        if (norm == null || norm.length() < 17) {
            norm = "000000000000";
        } else {
            StringBuilder macBuilder = new StringBuilder();
            for (int i = 0; i < norm.length(); i++) {
                final char oc = norm.charAt(i);
                final char c = Character.toUpperCase(oc);
                if (Character.isDigit(c) || ('A' <= c && c <= 'F')) {
                    macBuilder.append(c);
                }
            }
            norm = macBuilder.toString().toUpperCase(Locale.US);
        }
        return norm;
    }

    /**
     * IDを、単一の文字列で返す。
     * @return 連結されたID
     */
    public String getEnvID() {
        // Null when the constructor rejected biff.
        if (ids == null || ids[0] == null ||
                ids[1] == null || ids[2] == null || ids[3] == null)
            return null;
        return ids[0] + ids[1] + ids[2] + ids[3];
    }

    /**
     * 部分ID配列。
     * @return ID配列
     */
    public String[] getEnvIDs() {
        return ids;
    }
}
