/*
 * Records user actions as Firebase Analytics SELECT_CONTENT events, using the string constants
 * below as content types and item IDs. A caller passes an activity and two strings. The matching
 * logEvent overload reads that activity's mFirebaseAnalytics field, puts both strings into a
 * Bundle and hands it to Analytics. Nothing is kept between calls. A null activity, a missing
 * Analytics instance, a null string, a plain Activity that is not an ActivityBase, or an Exception
 * from the library each end the call silently, so logging does not throw to the screen that
 * reports it.
 */
package jp.zensatec.ebireader.util;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.prefs.PreferenceActivityBase;

/**
 * Holds only static constants and static methods. The string values, not the field names, are what
 * reach Analytics. A field can be renamed freely, but changing a value makes new events report
 * under a different ID from older ones.
 */
public class FirebaseSupport {

  // 兼用(ActionBar)
  static public final String BOOKSHELF_HEADER_HELP = "header_help";                   // ヘルプ
  /**
   * Each constant is a plain string with no checks applied. logEvent accepts it as either
   * argument, so the role a constant plays depends on which parameter the caller passes it in.
   */
  static public final String BOOKSHELF_HEADER_SHOP = "header_shop";                   // ストア

  // 左端メニュー
  static public final String BOOKSHELF_MENU_NEW_FOLDER = "left_menu_new_folder";           // フォルダ作成
  /**
   * Side-menu values use the "left_menu_" prefix, which keeps them apart from the top-right menu
   * values below that use "up_menu_".
   */
  static public final String BOOKSHELF_MENU_CURRENTLY_READING = "left_menu_currently_reading"; // 続き(フォルダ)

  // メイン表示切り替え
  static public final String BOOKSHELF_VIEW_START = "bookshelf_view_start";           // トップ画面
  static public final String BOOKSHELF_VIEW_CONTINUED = "bookshelf_view_continued";   // 続き画面
  static public final String BOOKSHELF_VIEW_BUY = "bookshelf_view_buy";               // 購入済表示
  static public final String BOOKSHELF_VIEW_DOWNLOAD = "bookshelf_view_download";     // ダウンロード済み表示
  static public final String BOOKSHELF_VIEW_UPLOAD = "bookshelf_view_upload";         // アップロード予約表示
  static public final String BOOKSHELF_VIEW_INFO = "bookshelf_view_info";             // お知らせ

  // 本棚右上部
  static public final String BOOKSHELF_MENU_SERIES_MODE = "up_menu_series_mode";                  // シリーズモード
  /**
   * BOOKSHELF_MENU_LOCAL_ONLY and BOOKSHELF_MENU_SERIES_MODE describe the same options as
   * SETTING_LOCAL_ONLY and SETTING_SERIES further down. Their values differ ("up_menu_" versus
   * "setting_menu_"), so the same option changed from the bookshelf menu and from the settings
   * screen gives different item IDs.
   */
  static public final String BOOKSHELF_MENU_LOCAL_ONLY = "up_menu_local_only";                    // ローカルのみ
  static public final String BOOKSHELF_MENU_REFRESH = "up_menu_refresh";                          // 更新
  static public final String BOOKSHELF_MENU_SORT = "up_menu_sort";                                // 並び順
  static public final String BOOKSHELF_MENU_ARRANGE = "up_menu_arrange";                          // 整理
  static public final String BOOKSHELF_MENU_SEARCH = "up_menu_search";                            // 検索
  static public final String BOOKSHELF_MENU_BOOKSHELF_SETTING = "up_menu_bookshelf_setting";      // 本棚設定
  static public final String BOOKSHELF_MENU_SORT_ORDER = "up_menu_sort_order";                    // ソート順設定
  static public final String BOOKSHELF_MENU_VIEW_MODE = "up_menu_view_mode";                      // 表示設定

  // 本棚設定
  static public final String BOOKSHELF_FILTER_UNREAD_BOOK = "filter_unread_book";     // 未読本
  static public final String BOOKSHELF_FILTER_READ_BOOK = "filter_read_book";         // 既読本
  static public final String BOOKSHELF_FILTER_RECENT_BUY = "filter_recent_buy";       // 最近購入した本
  static public final String BOOKSHELF_FILTER_RECENT_READ = "filter_recent_read";     // 最近読んだ本
  static public final String BOOKSHELF_FILTER_DOWNLOADED_BOOK = "filter_downloaded_books";// ダウンロード済み本
  static public final String BOOKSHELF_FILTER_DOWNLOAD_READY = "filter_download_ready"; // ダウンロード待ち本
  static public final String BOOKSHELF_FILTER_NEW = "filter_new_DL";                 // 新着本
  static public final String BOOKSHELF_FILTER_HONTSUKU = "filter_hontsuku";           // 本つくで作った本
  static public final String BOOKSHELF_FILTER_SAMPLE_BOOK = "filter_sample_book";     // サンプル本
  static public final String BOOKSHELF_FILTER_FREEBOOK = "filter_freebook";           // 無料本
  static public final String BOOKSHELF_FILTER_ALL = "filter_all";                     // すべての本

  // 整理メニュー
  static public final String BOOKSHELF_ARRANGE_DOWNLOAD = "arrange_download";         // ダウンロード
  static public final String BOOKSHELF_ARRANGE_UPLOAD = "arrange_upload";             // アップロード
  static public final String BOOKSHELF_ARRANGE_MOVE = "arrange_move";                 // 移動
  static public final String BOOKSHELF_ARRANGE_DELETE = "arrange_delete";             // 削除 

  // フォルダ
  static public final String BOOKSHELF_SKIN = "bookshelf_skin";                       // シェルフスキン確定
  static public final String BOOKSHELF_SHOW_ECBOOK = "unpurchased_books";             // 未購入表示
  static public final String BOOKSHELF_EDIT_FOLDER_LOCK = "edit_folder_lock";         // フォルダをロックする

  // フォルダロック
  static public final String SETTING_FOLDER_LOCK = "folder_lock_setting";             // ロック設定
  static public final String SETTING_FOLDER_LOCK_VIEW = "folder_lock_view";           // ロックできる

  // 端末本棚設定
  static public final String SETTING_RECENT_BUY_DAYS = "recent_buy_setting";          // 最近購入した本の設定 
  static public final String SETTING_CACHE_SETTING = "cache_setting";                 // キャッシュ設定
  static public final String SETTING_CACHE_CLEAR = "cache_clear";                     // キャッシュ解除
  static public final String SETTING_LOCAL_ONLY = "setting_menu_local_only";                       // ローカルのみ
  static public final String SETTING_SERIES = "setting_menu_series_mode";                          // シリーズモード
  static public final String SETTING_PUSH = "push";


  // SNS
  static public final String SETTING_Y_LOGIN = "ylogin";                              // Yahoo! JAPAN IDでログイン画面へ
  static public final String SETTING_SNS = "sns_view";                                // SNS用設定


  // 閲覧中の本設定
  static public final String SETTING_DOUBLE_TAP = "double_tap_mode";                  // ダブルタップ設定 
  static public final String SETTING_ICON_VIEW = "icon_view";                         // メインのみアイコン
  static public final String SETTING_VOLUME_KEY = "vol_page_forward";                 // 音量ボタンのページ送り設定
  static public final String SETTING_AUTO_FORWARD = "auto_forward_setting";           // 自動進行設定 
  static public final String SETTING_CONDITION = "condition";                         // 実行条件 
  static public final String SETTING_CONDITION_DIALOG = "condition_dialog";           // 実行条件ダイアログ
  static public final String SETTING_BOOKMARK = "bookmark_change";                    // しおり変更


  // 設定メニューの設定
  static public final String SETTING_SHOP = "shop_select";                            // ストア選択
  static public final String SETTING_LOGIN = "login";                                 // ログイン
  static public final String SETTING_LOGOUT = "logout";                               // ログアウト
  static public final String SETTING_EVALUATION = "evaluation_dialog";                // アプリを評価する
  static public final String SETTING_SAVE = "save_setting";                           // 設定を保存
  static public final String SETTING_WEB = "web";                                     // WEBサイト

  // ebiReader
  static public final String EBIREADER_SDCARD_CHECK = "sdcard_check";                 // sdcard確認のダイアログ

  // ヘルプ
  static public final String HELP_HELP = "ebreader_help";                             // ヘルプ
  static public final String HELP_SUPPORT = "support";                                // ご意見・ご要望

  // シリーズ
  static public final String SERIES_DOWNLOAD = "series_download";                     // 一括ダウンロード/予約
  static public final String SERIES_BUY = "series_buy";                               // カートに入れる
  static public final String SERIES_READER = "series_reader";                         // 読む
  static public final String SERIES_SELECT = "series_select_all";                     // すべて選択
  static public final String SERIES_SAMPLE = "series_sample_book";                    // サンプル本

  // ビューア設定
  static public final String VIEWER_BLACK_WHITE = "black_white";                      // 黒地に白
  /**
   * Each viewer option is its own constant rather than one ID plus a value, because logEvent sends
   * only a content type and an item ID. The chosen option therefore has to be carried by which
   * constant is passed.
   */
  static public final String VIEWER_WHITE_BLACK = "white_black";                      // 白地に黒
  static public final String VIEWER_VEIGE_BROWN = "beige_brown";                      // ベージュ地に茶

  /**
   * The five font sizes are separate values for the same reason, from VIEWER_FONT_MAX down to
   * VIEWER_FONT_MIN.
   */
  static public final String VIEWER_FONT_MAX = "font_size_max";                       // 極大
  static public final String VIEWER_FONT_BIG = "font_size_big";                       // 大
  static public final String VIEWER_FONT_MID = "font_size_mid";                       // 中
  static public final String VIEWER_FONT_SMALL = "font_size_small";                   // 小
  static public final String VIEWER_FONT_MIN = "font_size_min";                       // 極小

  static public final String VIEWER_VERTICAL = "vertical";                            // 縦
  static public final String VIEWER_HORIZONTAL = "horizontal";                        // 横

  static public final String VIEWER_DISPLAY_TITLE = "display_title";                  // 上部表示
  static public final String VIEWER_DISPLAY_PAGE = "display_page";                    // 下部表示

  static public final String VIEWER_LINE_NARROW = "line_space_narrow";                // 行間：狭い
  static public final String VIEWER_LINE_MID = "line_space_middle";                   // 行間：中
  static public final String VIEWER_LINE_WIDE = "line_space_wide";                    // 行間：広い

  static public final String VIEWER_CHAR_NARROW = "char_space_narrow";                // 文字間：狭い
  static public final String VIEWER_CHAR_MID = "char_space_middle";                   // 文字間：中
  static public final String VIEWER_CHAR_WIDE = "char_space_wide";                    // 文字間：広い

  static public final String VIEWER_MARGIN_NARROW = "margin_narrow";                  // 余白：狭い
  static public final String VIEWER_MARGIN_MID = "margin_middle";                     // 余白：中
  static public final String VIEWER_MARGIN_WIDE = "margin_wide";                      // 余白：広い

  /**
   * Viewer main-menu values start with "menu_" and the ones below start with "submenu_", which
   * keeps the two menu levels distinguishable in the logged IDs.
   */
  static public final String VIEWER_MENU_BOOKMARK = "menu_bookmark";                  // しおり
  static public final String VIEWER_MENU_LINK_BACK = "menu_link_back";                // リンク戻る
  static public final String VIEWER_MENU_SLIDER = "menu_slider";                      // スライダー
  static public final String VIEWER_MENU_AUTO_FORWARD = "menu_auto_forward";          // 自動ページ送り
  static public final String VIEWER_MENU_EXIT = "menu_exit";                          // 本棚に戻る

  static public final String VIEWER_MENU_PAGE_SETTING = "submenu_page_setting";       // ページあたりの設定
  static public final String VIEWER_MENU_PAGE_MOVE = "submenu_page_move";             // ページ移動
  static public final String VIEWER_MENU_VIEW_SPREAD = "submenu_view_spread";         // 見開き
  static public final String VIEWER_MENU_VIEW_SINGLE = "submenu_view_single_page";    // 1ページ表示
  static public final String VIEWER_MENU_VIEW_MODE = "submenu_view_mode";             // 画面モード
  static public final String VIEWER_MENU_VIEW_2STEP = "submenu_view_2step";           // ２段表示
  static public final String VIEWER_MENU_VIEW_3STEP = "submenu_view_3step";           // ３段表示
  static public final String VIEWER_MENU_VIEW_4STEP = "submenu_view_4step";           // ４段表示
  static public final String VIEWER_MENU_BOOK_TAG = "submenu_book_tag";               // 本タグ
  static public final String VIEWER_MENU_MARKER = "submenu_marker";                   // マーカー
  static public final String VIEWER_MENU_HORIZONTAL_SCROLL = "submenu_horizontal_scroll"; // 横スクロール
  static public final String VIEWER_MENU_SEARCH = "submenu_body_search";              // 本文検索
  static public final String VIEWER_MENU_BOOK_SETTING = "submenu_book_setting";       // 本設定
  static public final String VIEWER_MENU_VERTICAL_SCROLL = "submenu_vertical_scroll"; // 縦スクロール

  // Activity
  static public final String CONTENT_SERIES = "viewshelf_a";
  /**
   * These values all end in "_a", which sets them apart from the action values in every other
   * group.
   */
  static public final String CONTENT_BOOKSHLEF = "bookshelf_a";
  static public final String CONTENT_HELP = "help_a";
  static public final String CONTENT_SETTING = "Setting_a";
  static public final String CONTENT_EBIREADER = "ebiReader_a";
  static public final String CONTENT_VIEWER = "bookview_a";

  // Config
  static public final String CONFIG_CAMPAIGN_MODEL = "CAMPAIGN_MODEL";

  // 設定
  static public final String SETTING_FILTER = "software_filter";                      // 色のフィルタリング
  static public final String SETTING_SLEEP = "download_sleep";                        // スリープ設定(本棚)

  static public final String SETTING_PAGE_CACHE = "page_cache";                       // ページキャッシュ
  static public final String SETTING_MENU_TIME = "menu_view_time";                    // メニュー表示時間
  static public final String SETTING_SLIDER_THUMB = "slider_thumbnail";               // スライダーサムネ
  static public final String SETTING_ANIMATION = "page_animetion";                    // ページアニメ
  static public final String SETTING_MAGNIFY_VIEW = "Magnifying_view";                // ルーペ
  /**
   * SETTING_SLEEP and SETTING_VIEWER_SLEEP have distinct values, so the bookshelf and reader sleep
   * settings are reported separately.
   */
  static public final String SETTING_VIEWER_SLEEP = "bookview_sleep";                 // スリープ設定(本閲覧)
  static public final String SETTING_IMAGE_VIEW = "image_view";                       // 画像ビューワ
  static public final String SETTING_TURNING = "page_turning";                        // ページめくり
  static public final String SETTING_STATUS_BAR = "hide_status_bar";                  // ステータスバー非表示

  // BOOKMARK-STAMP
  static public final String VIEWER_END_FINISH_STAMP = "end_finish_stamp";                            // 「読了」スタンプ
  /**
   * End-of-book values share the "end_" prefix. VIEWER_END_SHELF_BACK differs from
   * VIEWER_MENU_EXIT, so returning to the bookshelf from the end page and from the viewer menu
   * produce different item IDs.
   */
  static public final String VIEWER_END_TWITTER = "end_twitter";                                      // Twitter
  static public final String VIEWER_END_FACEBOOK = "end_facebook";                                    // Facebook
  static public final String VIEWER_END_START_OVER = "end_start_over";                                // 頭から再読
  static public final String VIEWER_END_SHELF_BACK = "end_shelf_back";                                // 本棚に戻る
  static public final String VIEWER_END_SERIES_NEXT = "end_series_next";                              // 次の本を読む
  static public final String VIEWER_END_LINE = "end_line";                                            // LINE
  static public final String VIEWER_END_UPLOAD = "end_upload";                                        // 宝閣文庫に登録
  static public final String VIEWER_END_SHARE = "end_share";                                          // この本をすすめる

  static public final String VIEWER_END_SERIES_TITLE = "end_series_title";                            // タイトルタップ

  /**
   * Java picks this overload when the argument's static type is PreferenceActivityBase. Its body
   * matches the ActivityBase version; the only difference is which class's mFirebaseAnalytics
   * field it reads.
   */
  static public void logEvent(PreferenceActivityBase activity, String contentType, String itemID) {

    // A missing Analytics instance is handled like a missing activity: the event is dropped rather
    // than queued, so nothing is retried later.
    if (activity == null || activity.mFirebaseAnalytics == null) {
      return;
    }

    // Both strings must be non-null. An event with either one missing is dropped instead of being
    // sent without that parameter.
    if (contentType == null || itemID == null) {
      return;
    }


    // Any Exception from building the bundle or from the Analytics call is swallowed without
    // logging, so a failure here leaves no trace in logcat.
    try {
      Bundle bundle = new Bundle();
      // The strings go into the standard ITEM_ID and CONTENT_TYPE parameters. For example,
      // logEvent(a, CONTENT_VIEWER, VIEWER_MENU_BOOKMARK) sends item ID "menu_bookmark" with
      // content type "bookview_a".
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemID);
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
      activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    } catch (Exception e) {
		}
    return;
  }

  /**
   * The plain-Activity overload below also forwards to this one, so changes here affect both entry
   * points.
   */
  static public void logEvent(ActivityBase activity, String contentType, String itemID) {

    if (activity == null || activity.mFirebaseAnalytics == null) {
      return;
    }

    if (contentType == null || itemID == null) {
      return;
    }


    try {
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemID);
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
      activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    } catch (Exception e) {
		}
    return;
  }

  /**
   * For callers that hold only an Activity. It forwards to the ActivityBase overload when the
   * runtime object is an ActivityBase. Any other activity class logs nothing through this method,
   * even if it has its own Analytics instance.
   */
  static public void logEvent(Activity ac, String contentType, String itemID) {

    if (ac == null) {
      return;
    }

    if (ac instanceof ActivityBase) {
      // The cast changes the static type, so the call resolves to the ActivityBase overload
      // instead of calling this method again.
      logEvent((ActivityBase) ac, contentType, itemID);
    } else {
      return;
    }
  }

}
