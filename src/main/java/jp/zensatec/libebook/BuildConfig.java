package jp.zensatec.libebook;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIB_NAME = "ebook3";
    public static final String LIB_VERSION = "03.00.20.00";
    public static final String COUNTRY_CODE = "jp";
    public static final String EBI_ANDROID = "ebiAnCe";
    public static final String APPLICATION_ID = "jp.zensatec.libebook";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
