/*
 * Holds the preference keys and default values the viewer reads and writes, plus a factory that
 * wraps a Context in a SettingsBase subclass. Keys and defaults pair up by name, e.g.
 * KEY_VIEWER_WAKE with DEFAULT_VIEWER_WAKE. Apart from these static constants, the class adds no
 * state to what SettingsBase holds.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;

import jp.zensatec.ebireader.R;

/** Settings for the viewer */
public class SettingsViewer extends SettingsBase {

	public static final String KEY_PAGE_CACHE = "page_cache_prefs";

	public static final String KEY_VIEWER_WAKE = "viewer_wakelock";

	public static final String KEY_USE_VOLUME_KEY = "volume_key";

	public static final String KEY_AUTO_FORWARD_TIME = "auto_forward_time";

	public static final String KEY_MENU_DISPLAY_TIME = "menu_display_time";

	public static final String KEY_THUMBNAIL_DISPLAY = "thumbnail_display";

	public static final String KEY_TOGGLE_PAGE_GUIDE = "toggle_page_guide";

	public static final String KEY_AUTO_FINISH_STAMP = "auto_finish_stamp";

	public static final String KEY_TAP_AREA = "tap_area";

	/**
	 * These are the two accepted values stored under KEY_TAP_AREA. Compare stored values against
	 * these constants so the written strings and the checks stay identical.
	 */
	public static final String VALUE_TAP_AREA_TAP = "tap";

	public static final String VALUE_TAP_AREA_FLICK = "flick";

	public static final String KEY_TAP_MODE_CHANGE = "tap_mode_change";

	public static final String KEY_HIDE_STATUS_BAR = "hide_status_bar";

	public static final String KEY_IMAGE_VIEW = "image_view";

	public static final String KEY_USE_FILTER = "use_filter";

	public static final boolean DEFAULT_VIEWER_WAKE = true;

	public static final boolean DEFAULT_USE_VOLUME_KEY = true;

	/**
	 * The time and cache defaults are String rather than int, so a reader gets them as text and
	 * must parse the number itself. "5" and "4" are those texts.
	 */
	public static final String DEFAULT_AUTO_FORWARD_TIME = "5";

	public static final String DEFAULT_MENU_DISPLAY_TIME = "5";

	public static final String DEFAULT_PAGE_CACHE = "4";

	public static final boolean DEFAULT_THUMBNAIL_DISPLAY = true;

	public static final boolean DEFAULT_TOGGLE_PAGE_GUIDE = true;

	public static final boolean DEFAULT_AUTO_FINISH_STAMP = true;

	public static final boolean DEFAULT_TAP_MODE_CHANGE = false;

	public static final boolean DEFAULT_HIDE_STATUS_BAR = true;

	public static final boolean DEFAULT_IMAGE_VIEW = true;

	public static final boolean DEFAULT_USE_FILTER = false;

		/**
		 * The constructor is private, so get is the only way to obtain an instance.
		 */
		private SettingsViewer(Context c) {
		super(c);
	}

	/** Get EBIViewer setting */
	public static SettingsViewer get(Context c) {
		// Builds a fresh wrapper on every call. Nothing is cached, so two calls give two distinct
		// objects around the same Context.
		return new SettingsViewer(c);
	}

	public static final String IKEY_XMDF_TEXT_COLOR = "xmdf_text_color";

	public static final String IKEY_TAG_COLOR = "tag_color";

	// Key of current zoom level of EBIReaderView
	public static final String IKEY_DISPLAY_PORTRAIT = "portrait_current_zoom";

	public static final String IKEY_DISPLAY_LANDSCAPE = "landscape_current_zoom";

	// Zoom level list for portrait-mode.
	public static final String IKEY_ZOOM_PORTRAIT_NORMAL = "portrait_rate_normal_gl";

	public static final String IKEY_ZOOM_PORTRAIT_4STEP = "portrait_rate_zoom4_gl";

	// Zoom level list for landscape-mode.
	public static final String IKEY_ZOOM_LANDSCAPE_NORMAL = "landscape_rate_normal_gl";

	public static final String IKEY_ZOOM_LANDSCAPE_2STEP = "landscape_rate_zoom2_gl";

	public static final String IKEY_ZOOM_LANDSCAPE_3STEP = "landscape_rate_zoom3_gl";

	// XMDF representation settings
	public static final String IKEY_XMDF_CHAR_PITCH = "xmdf_char_pitch";

	public static final String IKEY_XMDF_LINE_PITCH = "xmdf_line_pitch";

	public static final String IKEY_XMDF_PAGE_MARGIN = "xmdf_page_margin";

	public static final String IKEY_XMDF_MARKER_ARGB = "xmdf_marker_argb";

	public static final String IKEY_XMDF_MARKER_DISPLAY = "xmdf_marker_display";

	public static final String IKEY_XMDF_MARKER_EDIT = "xmdf_marker_edit";

	public static final String IKEY_COMPLETE_NUM = "complete_num";

	public static final String IKEY_DISPLAY_PAGE = "display_page";

	public static final String IKEY_BOOKMARK_RSRC = "bookmark_rsrc";

	public static final String IKEY_HIDE_2NDPAGE_MESSAGE = "hide_2ndpage_message";

	public static final String IKEY_4STEP_FLOWMODE = "zoom4_flowmode";

	public static final String IKEY_DISPLAY_TITLE = "display_title";
	
	public static final String IKEY_ROTATELOCK = "rotate_lock";

	public static final String IKEY_NORMAL_ORIENTATION = "normal_orientation";

	public static final String IKEY_MOJI_CHAR_SIZE = "moji_char_size";

	public static final boolean DEFAULT_DISPLAY_PAGE = false;

	/**
	 * This is an Android drawable resource id taken from R, not a literal, so its int value is
	 * assigned at build time.
	 */
	public static final int DEFAULT_BOOKMARK_RSRC = R.drawable.bookmark_11;

	public static final boolean DEFAULT_HIDE_2NDPAGE_MESSAGE = false;

	public static final int DEFAULT_4STEP_FLOWMODE = 0;

	public static final boolean DEFAULT_DISPLAY_TITLE = false;
	
	public static final boolean DEFAULT_ROTATELOCK = false;

	public static final int DEFAULT_NORMAL_ORIENTATION = 0;

	/**
	 * These are the defaults for IKEY_DISPLAY_PORTRAIT and IKEY_DISPLAY_LANDSCAPE. Portrait starts
	 * at 0 and landscape at 3, so the two orientations do not share a starting value.
	 */
	public static final int DEFAULT_DISPLAY_PORTRAIT = 0;

	public static final int DEFAULT_DISPLAY_LANDSCAPE = 3;
	
	/**
	 * This is the default for the KEY_SYNC_CONDITION entry declared just below. It is true, so the
	 * option reads as on until a different value is stored.
	 */
	public static final boolean DEFAULT_SYNC_CONDITION = true;

	public static final String KEY_SYNC_CONDITION = "sync_condition";

}
