/*
 * Holds the string keys, a few stored values and defaults, and one length limit used with the
 * app's preferences file, and opens that file by name. The constants are only names. A value is
 * found only if the same string is used to write it and to read it. Renaming a constant is
 * harmless, but changing its string leaves entries saved under the old string unread.
 * getPreferences, the only method, picks the open mode from the platform level.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.util.Support;

/**
 * Every member is static and no instance state is kept. The constants are compile-time constants,
 * so code that uses them gets their values copied in and must be rebuilt if a value changes here.
 */
public class MyPreferences {

	/**
	 * Keys with either prefix are plain strings. If two constants had equal strings, they would
	 * read and write one entry, so a new key needs a string not already listed.
	 */
	public static final String KEY_ACCESS_NETWORK = "access_network";
	public static final String KEY_UPLOAD_ALL = "upload_all";
	public static final String KEY_DB_UPDATED = "db_updated";
	public static final String KEY_APP_VERSION = "app_version";
	public static final String KEY_COPY_LOCAL_FOLDER = "copy_local_folder";
	public static final String KEY_TOGGLE_PAGE_GUIDE = "toggle_page_guide";
	public static final String KEY_SYNC_CONDITION = "sync_condition";
	public static final String KEY_NETWORK_STATUS = "network_status";

	public static final String KEY_REGISTER_DEVICE = "register_device";
	public static final String KEY_REGISTER_ACCOUNT = "register_account";
	public static final String KEY_SET_DEVICE_NAME = "set_device_name";
	public static final String KEY_CLEAR_DB = "clear_db";
	public static final String KEY_RESET = "reset_to_default";
	public static final String KEY_SYNC_TRUNK = "sync_trunk";
	/**
	 * The identifier spells SUPORT while its stored string is info_support. Code must use the
	 * constant rather than retype the string from the name.
	 */
	public static final String KEY_INFO_SUPORT = "info_support";


	/**
	 * KEY_VIEWER_WAKE stores under viewer_wakelock and KEY_WAKELOCK under wakelock. These are two
	 * separate entries, so writing one does not change the other.
	 */
	public static final String KEY_VIEWER_WAKE = "viewer_wakelock";
	public static final String KEY_USE_VOLUME_KEY = "volume_key";
	public static final String KEY_TAP_AREA = "tap_area";
	public static final String KEY_IMAGE_VIEW = "image_view";
	public static final String KEY_TAP_MODE_CHANGE = "tap_mode_change";
    public static final String KEY_WAKELOCK = "wakelock";
    public static final String KEY_VERBOSE = "verbose";
    public static final String KEY_VERBOSE_JNI = "verbose_jni";
    /**
     * The stored string is page_cache_prefs, not the page_cache the identifier suggests.
     */
    public static final String KEY_PAGE_CACHE = "page_cache_prefs";
    public static final String KEY_TIME_DIFF = "time_diff";
    public static final String KEY_ACCEPT_EULA = "accept_eula";
    public static final String KEY_NEED_EULA = "need_eula";
    public static final String KEY_HIDE_STATUS_BAR = "hide_status_bar";
	public static final String KEY_MENU_DISPLAY_TIME = "menu_display_time";
	public static final String KEY_FORCE_CLOUD_SYNC = "force_cloud_sync";
	/**
	 * These two are values, not keys: the strings tap and flick that are stored or compared. A
	 * check against them must use these constants to stay in step with what was written.
	 */
	public static final String VALUE_TAP_AREA_TAP = "tap";
	public static final String VALUE_TAP_AREA_FLICK = "flick";
    public static final String KEY_DEFAULT_SHOP = "default_shop";
    public static final String KEY_BOOKSHELF_VIEW_MODE = "bookshelf_view_mode";
    public static final String KEY_BOOKSHELF_AUTHOR_MODE = "bookshelf_author_mode";
    public static final String KEY_BOOKSHELF_SERIES_MODE = "bookshelf_series_mode";
	public static final String KEY_BOOKSHELF_OFFLINE_MODE = "bookshelf_offline_mode";
	public static final String KEY_BOOKSHELF_DISPLAY_ICON = "bookshelf_display_icon";
	/**
	 * This is a default, not a key: the false to pass as the fallback when reading
	 * KEY_BOOKSHELF_DISPLAY_ICON, so every reader of an absent entry gets the same result.
	 */
	public static final boolean DEFAULT_BOOKSHELF_DISPLAY_ICON = false;
	public static final String KEY_BOOKSHELF_SHOW_BACKGROUND = "bookshelf_show_background";
	/**
	 * The fallback for KEY_BOOKSHELF_SHOW_BACKGROUND is true, the opposite of the one above, so an
	 * absent entry reads as true.
	 */
	public static final boolean DEFAULT_BOOKSHELF_SHOW_BACKGROUND = true;
	public static final String KEY_BOOKSHELF_LOCKED_FOLDER_DISPLAY = "bookshelf_locked_folder_display";
	public static final String KEY_AUTO_FINISH_STAMP = "auto_finish_stamp";
	public static final String KEY_TEST_TOOLS = "test_tools";
	public static final String KEY_USE_FILTER = "use_filter";
	public static final String KEY_SELECTED_SHOP = "shop_select";
	public static final String KEY_SHOP_GUIDED = "shop_guided";
	public static final String KEY_SHOP_DEALDERID = "dealerid_select";
	public static final String KEY_RECENT_BUY_DAYS = "bookshelf_recent_buy_days";
	public static final String KEY_DOWNLOAD_NOTICE = "download_notice";
	public static final String KEY_PLAIN_PASSWORD = "plain_password";
	public static final String IKEY_HIDE_MESSAGE = "hide_message";
	public static final String IKEY_HIDE_2NDPAGE_MESSAGE = "hide_2ndpage_message";

	/**
	 * The stored string sessionID is camel case, unlike the lower snake case of the other keys. It
	 * must be matched exactly, since keys are case-sensitive.
	 */
	public static final String KEY_TRUNK_SESSION = "sessionID";

	/**
	 * This is a limit of 30, not a preference key, although it sits with the device name keys.
	 */
	public static final int DEVICE_NAME_MAX_LEN = 30;
	public static final String IKEY_NICK_NAME = "nick_name";
	public static final String IKEY_WIFI_MAC = "wifi_mac";
	public static final String IKEY_PASSWORD = "password";
	public static final String IKEY_PASSLEN = "pass_len";
	public static final String IKEY_TAG_COLOR = "tag_color";
	/**
	 * IKEY_DEVICE_NAME is stored as my_device, and IKEY_VERSION_CODE further down is stored as
	 * saved_version. The file holds the strings, not the identifiers.
	 */
	public static final String IKEY_DEVICE_NAME = "my_device";
	public static final String IKEY_ACCOUNT = "account";
	public static final String IKEY_CURRENT_BOOK_ID = "current_book_id";
	public static final String IKEY_FOLDER_LOCK_FLAG = "folder_lock_flag";
	public static final String IKEY_FOLDER_LOCK_PASSWORD = "folder_lock_password";
	public static final String IKEY_PORTRAIT_ZOOM="portrait_zoom";
	public static final String IKEY_LANDSCAPE_ZOOM="landscape_zoom";
	public static final String IKEY_4STEP_FLOWMODE="zoom4_flowmode";
	public static final String IKEY_PORTRAIT_EXPAND_ZOOM="portrait_rate_zoom";
	public static final String IKEY_LANDSCAPE_EXPAND_ZOOM="landscape_rate_zoom";
	/**
	 * The strings ending in _gl are entries separate from portrait_rate_zoom and
	 * landscape_rate_zoom above, although the identifiers look alike.
	 */
	public static final String IKEY_ZOOM_PORTRAIT_NORMAL="portrait_rate_normal_gl";
	public static final String IKEY_ZOOM_PORTRAIT_4STEP="portrait_rate_zoom4_gl";
	public static final String IKEY_ZOOM_LANDSCAPE_NORMAL="landscape_rate_normal_gl";
	public static final String IKEY_ZOOM_LANDSCAPE_2STEP="landscape_rate_zoom2_gl";
	public static final String IKEY_ZOOM_LANDSCAPE_3STEP="landscape_rate_zoom3_gl";
	public static final String IKEY_BOOKSHELF_SORT_KEY="bookshelf_sort_key";
	public static final String IKEY_BOOKSHELF_SORT_ORDER="bookshelf_sort_order";
	public static final String IKEY_BOOKSHELF_LOCAL_BOOK="bookshelf_local_book";
	public static final String IKEY_BOOKSHELF_LOCAL_FOLDER="bookshelf_local_folder";
	public static final String IKEY_BOOKSHELF_LOCAL_SERIES="bookshelf_local_series";
	public static final String IKEY_BOOKSHELF_TRUNK_BOOK="bookshelf_trunk_book";
	public static final String IKEY_BOOKSHELF_TRUNK_FOLDER="bookshelf_trunk_folder";
	public static final String IKEY_BOOKSHELF_TRUNK_SERIES="bookshelf_trunk_series";
	public static final String IKEY_BOOKSHELF_FILTER_ALL="bookshelf_filter_all";
	public static final String IKEY_BOOKSHELF_FILTER_HONTSUKU="bookshelf_filter_hontsuku";
	public static final String IKEY_BOOKSHELF_FILTER_OFFLINE="bookshelf_filter_offline";
	public static final String IKEY_BOOKSHELF_FILTER_CHECK="bookshelf_filter_check";
	public static final String IKEY_BOOKSHELF_FILTER_UNREAD="bookshelf_filter_unread";
	public static final String IKEY_BOOKSHELF_FILTER_DOWNLOAD="bookshelf_filter_download";
	public static final String IKEY_BOOKSHELF_FILTER_PREINSTALL="bookshelf_filter_preinstall";
	public static final String IKEY_BOOKSHELF_FILTER_RECENT_BUY="bookshelf_filter_recent_buy";
	public static final String IKEY_BOOKSHELF_FILTER_RECENT_DOWNLOAD="bookshelf_filter_recent_download";
	public static final String IKEY_BOOKSHELF_FILTER_RECENT_READ = "bookshelf_filter_recent_read";
	public static final String IKEY_BOOKSHELF_FILTER_READ = "bookshelf_filter_read";
	public static final String IKEY_BOOKSHELF_FILTER_SAMPLE = "bookshelf_filter_sample";
	public static final String IKEY_XMDF_MARKER_DISPLAY="xmdf_marker_display";
	public static final String IKEY_XMDF_MARKER_EDIT="xmdf_marker_edit";
	public static final String IKEY_XMDF_MARKER_ARGB="xmdf_marker_argb";
	public static final String IKEY_XMDF_TEXT_COLOR="xmdf_text_color";
	public static final String IKEY_XMDF_LINE_PITCH="xmdf_line_pitch";
	public static final String IKEY_XMDF_CHAR_PITCH="xmdf_char_pitch";
	public static final String IKEY_XMDF_PAGE_MARGIN="xmdf_page_margin";
	public static final String IKEY_MOJI_CHAR_SIZE="moji_char_size";
	public static final String IKEY_VERSION_CODE = "saved_version";
	public static final String IKEY_SYNC_TIME = "sync_time";
	public static final String IKEY_SNS_DEVICEID = "sns_deviceid";
	public static final String IKEY_SNS_TOKEN = "sns_token";
	public static final String IKEY_BOOKMARK_RSRC = "bookmark_rsrc";
	public static final String IKEY_NORMAL_ORIENTATION="normal_orientation";
	public static final String IKEY_CURRENT_SAVEDEVICE_NAME = "current_savedevice_name";
	public static final String IKEY_CURRENT_SAVEDEVICE_PATH = "current_savedevice_path";
	public static final String IKEY_NOTIFICATION_SETTING = "notification_setting";
	public static final String IKEY_NOTIFICATION_INIT = "notification_init";
	public static final String IKEY_NOTIFICATION_UPDATE = "notification_update";
	public static final String IKEY_GCM_ID = "gcm_id";
	public static final String IKEY_GCM_APP_VERSION = "gcm_app_version";
	public static final String IKEY_LOGIN_TYPE = "login_type";
	public static final String IKEY_SKIP_GUIDANCE = "skip_guidance"; // SkipGuidance
	public static final String IKEY_DISPLAY_TITLE = "display_title";
	public static final String IKEY_DISPLAY_PAGE = "display_page";
	public static final String IKEY_DISPLAY_PORTRAIT = "portrait_current_zoom";
	public static final String IKEY_DISPLAY_LANDSCAPE = "landscape_current_zoom";
	public static final String IKEY_SKIP_USER_NOTICE = "skip_user_notice";
	/**
	 * IKEY_SKIP_NEW_TRANSFER is stored as skip_new_app.
	 */
	public static final String IKEY_SKIP_NEW_TRANSFER = "skip_new_app";
	public static final String IKEY_ROTATELOCK = "rotate_lock";
	public static final String IKEY_SHOP_sum = "shop_sum";
	public static final String IKEY_REGISTRATION_ID = "registration_id";
	public static final String IKEY_ECSHOP_PASSCODE = "ecshop_passcode";
	public static final String IKEY_SHOP_PASSCODE = "shop_passcode";
	public static final String IKEY_MAINTENANCE_HISTORY = "maintenance_history";
	public static final String IKEY_AFFIL = "affil_id";
	public static final String IKEY_COMPLETE_NUM = "complete_num";

	/**
	 * Opens jp.zensatec.ebireader_preferences with MODE_MULTI_PROCESS when Support.getAPIVersion()
	 * is 11 or more, and with MODE_PRIVATE otherwise. The platform caches one instance per file
	 * name, so repeated calls share it. In multi-process mode, a later call reloads the file if
	 * another process changed it. PreferenceActivityBase opens the same name directly, so both
	 * reach the same data.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("jp.zensatec.ebireader_preferences", Support.getAPIVersion() >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
	}
}
