package jp.zensatec.ebireader;

/**
 * フレーバー設定 (original)。
 */
public final class BuildConfig {
	/** 試し読み(無料)書籍をフォルダ3で扱う。false ならフォルダ3はプリインストール書籍 */
	public static Boolean FREEBOOK = Boolean.FALSE;
	/** 書店(ディーラー)選択を使う */
	public static boolean BtoB = false;
	/** EnvID2 (secret 4.0) による端末IDと書籍キーの確認を使う */
	public static boolean USE_NEW_ENV = true;
	/** アプリ内ブラウザの書店 (dealer 30301) を使う */
	public static boolean INAPP_WEB = true;
	/** プッシュ通知を使う */
	public static boolean PUSH_ENABLE = true;
	/** 試し読み本で外部リンクを含むリンクページの画像を差し替える */
	public static boolean REPLACE_LINK_PAGE = false;
	/** ビューアの画面キャプチャを禁止する (FLAG_SECURE) */
	public static boolean SECURE_WINDOW = false;
	/** アプリ内書店へ自動ログインする */
	public static boolean ECSHOP_LOGIN = true;
}
