package jp.co.welrirel.base.ebook.data;

import java.io.Serializable;

/**
 * フォント情報を表すクラス.
 */
public class FontInfo implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /** ASSET Prefix. */
    public static final String PREFIX_ASSETS = "/android_asset/";

    /** パス. */
    private String mPath = null;
    /** フォントファミリー名. */
    private String mFamilyName = null;

    /**
     * コンストラクタ.
     */
    public FontInfo(final String path) {
        // The family name stays null with this constructor.
        mPath = path;
    }

    /**
     * コンストラクタ.
     */
    public FontInfo(final String path, final String familyName) {
        mPath = path;
        mFamilyName = familyName;
    }

    /**
     * path を取得します。
     * @return path path
     */
    public String getPath() {
        // The path is returned exactly as given. PREFIX_ASSETS is not applied or stripped here.
        return mPath;
    }

    /**
     * font-family name を取得します。
     * @return font-family name
     */
    public String getFamilyName() {
        return mFamilyName;
    }
}
