/*
 * Builds a device environment ID as four 48-character parts, drawn from device build info, a
 * serial or MAC string, the app version and whether lastKNOX is null; getEnvID joins them into 192
 * characters. Each part takes fixed-width slices of values from padHex2, which pads with zeros to
 * a width. Every part ends with "08" when lastKNOX is null and "07" otherwise. The constructor
 * does all the work, and the getters only return the stored parts.
 */
package jp.zensatec.libebook.book;

import java.util.Locale;

import jp.zensatec.libebook.book.util.AndroidInfo;
import jp.zensatec.libebook.book.util.Digest;

/**
 * EnvID生成アルゴリズム。
 */
public class EnvID {

    /** 部分ID */
    private String[] ids;

    /**
     * コンストラクタ。
     * @param lastKNOX nullかどうかで生成されるIDの種別が変わる。
     * @param prodID  serial-number、 または mac address
     * @param appVer apk の versionName (数字4つをドットで区切った形式)
     */
    public EnvID(String lastKNOX, String prodID, String appVer) {
        String oldVersion = "07";
        if (lastKNOX == null) {
            oldVersion = "08";
        }

        ids = new String[4];

        String mac = prodID;
        // Input shorter than 17 characters becomes twelve zeros; longer input keeps only its hex
        // digits, lowercased, so "AA:BB:CC:DD:EE:FF" gives "aabbccddeeff".
        if (mac == null || mac.length() < 17) {
            mac = "000000000000";
        } else {
            StringBuilder macBuilder = new StringBuilder();
            for (int i = 0; i < mac.length(); i++) {
                final char c = mac.charAt(i);
                if (isHexDigit(c)) {
                    macBuilder.append(c);
                }
            }
            mac = macBuilder.toString().toLowerCase(Locale.US);
        }

        // *** part1 ***/
        final String padding = "00000000000000000000000000";
        // Part1 widths are 6 + 12 + 15 + 5 + 8 + 2 = 48, and each substring throws if its source
        // is too short, for example a filtered mac of fewer than 12 hex digits.
        String part1 = manufacturerId().substring(20, 26);
        part1 += mac.substring(0, 12); // MACアドレスかserial

        String devserial = serialOrDefault(lastKNOX);
        part1 += (devserial+padding).substring(0, 15);

        part1 += (padding).substring(0,5);
        part1 += (deviceCodePart(lastKNOX)+padding).substring(0,8);
        part1 += oldVersion;
        ids[0] = part1;

        // *** part2 ***/
        String part2 = productId().substring(0, 26);
        part2 += manufacturerId().substring(0, 20);
        part2 += oldVersion;
        ids[1] = part2;

        // *** part3 ***/
        String part3 = modelId().substring(0, 22);
        part3 += padding.substring(0, 2);

        part3 += brandId().substring(0, 14);
        String VER = Digest.HexBin("1.00");
        part3 += VER.substring(0, 8);
        part3 += oldVersion;
        ids[2] = part3;

        // *** part4 ***/
        String part4 = tagPart(lastKNOX).substring(0, 14);
        part4 += padding.substring(0, 2);
        part4 += versionPart(appVer).substring(0, 16);
        part4 += padding.substring(0, 2);

        part4 += xorSerial(mac).substring(0, 12);
        part4 += oldVersion;
        ids[3] = part4;
    }

    private String manufacturerId() {
        return padHex2(AndroidInfo.getManufacturer(), 26);
    }

    /**
     * Appends Digest.HexBin(s) and then 26 zeros, and keeps the first i characters, so a null s
     * gives i zeros and a longer result is cut to i.
     */
    private String padHex2(String s, int i) {
        final StringBuilder sb = new StringBuilder();
        if (s != null) {
            sb.append(Digest.HexBin(s));
        }
        return (sb.append("00000000000000000000000000").substring(0, i));
    }

    private boolean isHexDigit(char c) {
        if (Character.isDigit(c)) {
            return true; //0x30-0x39
        }
        int d = Character.toLowerCase(c);
        return ('a' <= d && d <= 'f');
    }

    private String productId() {
        return padHex2(AndroidInfo.getProduct(), 26);
    }

    /**
     * A null lastKNOX falls back to the fixed serial literal, and the 26 appended zeros make sure
     * the later 15-character slice always fits.
     */
    private String serialOrDefault(String lastKNOX) {
        String serial = lastKNOX;
        if (serial == null) serial = "eb1000123000456";
        serial += "00000000000000000000000000";
        return serial;
    }

    private String deviceCodePart(String lastKNOX) {
        return padHex2( (lastKNOX == null) ? "Nagoya" : "Osaka" , 8 );
    }

    private String modelId() {
        return padHex2( AndroidInfo.getModel(), 22 );
    }

    private String brandId() {
        return padHex2( AndroidInfo.getBrand(), 22 );
    }

    private String tagPart(String lastKNOX) {
        return padHex2( (lastKNOX == null) ?  "ebiAnTr" : "ebiAnCe" , 16 );
    }

    private String versionPart(String appVer) {
        String[] ss = appVer.split("\\.", 0);
        String v = String.format(Locale.US, "%02d%02d%02d%02d",
                Integer.parseInt(ss[0]), Integer.parseInt(ss[1]),
                Integer.parseInt(ss[2]), Integer.parseInt(ss[3]));
        return padHex2( v, 16);
    }

    private static final String xorKey = "F0F0F0F0F0F0";

    private String xorSerial(String serial) {
        // Parses the filtered mac as hex, XORs it with 0xF0F0F0F0F0F0 and prints twelve lowercase
        // digits: "aabbccddeeff" gives "5a4b3c2d1e0f".
        final long l = Long.parseLong(serial, 16);
        final long x = Long.parseLong(xorKey, 16);
        serial = String.format("%012x", l ^ x);
        return serial;
    }

    /**
     * IDを、単一の文字列で返す。
     * @return 連結されたID
     */
    public String getEnvID() {
        // The parts are joined in order with no separator.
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
