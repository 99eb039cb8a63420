/*
 * Defines the SQLite "books" table and the content URIs and MIME types under which it is exposed.
 * Each column is listed once in COLUMNS with its SQL type, and a static block turns that list into
 * the CREATE TABLE statement and into an identity projection map. Later static blocks add computed
 * columns (counts, aggregates, a folders join column) to that map and then derive a second map
 * that qualifies plain names with the table name for joined queries. Java runs these static blocks
 * and field initializers in textual order, so their order is significant.
 */
package jp.zensatec.ebireader.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * 書籍DBテーブル定義クラス
 */
public class EBookBook implements BaseColumns {

	/**
	 * Table name shared by the CREATE TABLE and index statements, the content URI and the
	 * qualified names in the join projection map; changing it changes all of them.
	 */
	public static final String TABLE = "books";
	public static final String INDEX_URI_PATH = "book_index";

	/**
	 * All URIs share the authority "jp.zensatec.ebireader"; only this one and CONTENT_INDEX_URI
	 * are built from constants, the rest use fixed paths.
	 */
	public static final Uri    CONTENT_URI = Uri.parse("content://jp.zensatec.ebireader/" + TABLE);
	public static final Uri    CONTENT_DATABASE_URI = Uri.parse("content://jp.zensatec.ebireader/database");
	public static final Uri    PREIN_CONTENT_URI = Uri.parse("content://jp.zensatec.ebireader/preinstall");
	public static final Uri    BULK_UPSERT_URI = Uri.parse("content://jp.zensatec.ebireader/bulk_upsert");
	public static final Uri    CONTENT_INDEX_URI = Uri.parse("content://jp.zensatec.ebireader/" + INDEX_URI_PATH);

	/**
	 * Standard Android cursor MIME pair: the "dir" type describes a set of books, the "item" type
	 * a single row.
	 */
	public static final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.zensatec.book";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zensatec.book";

	public static final String FILE_NAME      = "fileName";			// データ保存ファイル名
	public static final String BOOK_NAME       	  = "bookName";			// 書名
	public static final String BOOK_NAME_K     	  = "bookNameK";		// 書名(カナ)
	public static final String WRITER        	  = "writer";			// 著者名
	public static final String WRITER_K        	  = "writerK";			// 著者名（カナ）
	public static final String PUBLISHER          = "publisher";		// 出版社名
	public static final String PUBLISHER_K        = "publisherK";		// 出版社名（カナ）
	public static final String BOOK_ID            = "bookId";			// 書籍ID
	public static final String TOTAL_PAGE         = "totalPage";		// 全ページ数
	public static final String STICH        	  = "stich";			// 綴じ
	public static final String BOOK_INFO       	  = "bookInfo";			// 書籍詳細情報
	public static final String VOLUME_TITLE       = "volumeTitle";		// 巻タイトル
	public static final String VOLUME             = "volume";			// 巻数
	public static final String TITLE_ID          = "titleID";			// タイトルID
	public static final String VOLUME_INDEX       = "volumeIndex";		// 巻インデックス
	public static final String AUTHOR_ID          = "authorID";			// 著者ID
	public static final String PUBLISHER_ID       = "publisherID";		// 出版社ID
	public static final String CURRENT_PAGE       = "currentPage";		// 現在ページ
	public static final String BODY_FORMAT        = "bodyFormat";		// 本文形式
	public static final String BOOKMARK           = "bookMark";		// ブックマーク
	public static final String READ_MARK          = "readMark";		// 現在の状態を表すフラグ
	public static final String READ_DATE		  = "readDate";	    // 読書日時
	public static final String LINK_RETURN        = "linkReturn";    // リンク先情報
	public static final String FONT_SIZE          = "fontSize";		// フォントサイズ
	public static final String CURRENT_P2B        = "currentP2B";    // 現在ページ（２分類法）
	public static final String BM_P2B              = "bmP2B";			// ブックマーク（２分類法）
	public static final String MARKER              = "markers";		// マーカ
	public static final String TEXT_MARKER         = "textMarkers";	// テキストマーカ情報
	public static final String FILE_URI      	  = "fileURI";		// データファイルURI
	public static final String FOLDER      		  = "folder_id";	// フォルダID
	public static final String DOWNLOAD           = "download";	// 書籍ダウンロード処理のステータス
	public static final String FLAGS          	  = "flags";			// サービスステータス
	public static final String LANG_ID    	  = "langId";		// 言語ID
	public static final String IMG           	  = "image";			// サムネイル画像
	public static final String SPINE_URL       = "spineURL";		// 背表紙URL
	public static final String CONDITION       = "condition";		// 書籍の状態（Cloud SPECIFIC)
	public static final String BBDATE        = "bbDate";		// 本棚追加日時Unix時間（Cloud SPECIFIC)
	public static final String DOWNLOAD_DATE   = "downloadDate";	// ダウンロード日時（Cloud SPECIFIC)
	public static final String TOUCH_DATE   = "touchDate";	// 最終アクセス日時（Cloud SPECIFIC)
	public static final String UPDATE_TIME  = "updateDate";	// 子テーブル更新日時（Cloud SPECIFIC)

	public static final String DOWNLOAD_URI    = "downloadURI";		// ダウンロードURI（Cloud SPECIFIC)
	public static final String DOWNLOAD_EBI_FILE    = "ebiFilename";		// ダウンロード時の保存ファイル名（Cloud SPECIFIC)
	public static final String DOWNLOAD_STATUS  = "downloadStatus";	// ダウンロードステータス（Cloud SPECIFIC)
	public static final String DOWNLOAD_DATA    = "downloadData";		// ダウンロードデータ（Cloud SPECIFIC)
	public static final String DOWNLOAD_LAUNCH    = "launchReader";		// ダウンロード後の本棚ダイレクトオープン（Cloud SPECIFIC)
	public static final String DOWNLOADABLE     = "downloadable";		// ダウンロード可能判定フラグ（Cloud SPECIFIC)
	public static final String ISLOCAL     		= "isLocal";			// ローカルに実体があるか否か判定フラグ
	public static final String RECENT_BUY     	= "recentBuy";							// 最近購入したか否か（Cloud SPECIFIC)
	public static final String DOWNLOAD_ORDER  	= "downloadOrder";						// ダウンロード順
	public static final String FREE_BOOK = "freeBook";							// 試し読みスイッチ　0:無効　1:有効 (CloudSpecific)
	public static final String EXPIRE_TIME = "expireTime";						// 試し読みスイッチにより与えられた貸出期限タイムスタンプ(CloudSpecific)
	public static final String LOGIN_FLAG  = "loginFlag";                  // ログインフラグ (CloudSpecific)
	public static final String AUTOGRAPHED_STATUS     		= "autographedStatus";	// 直筆サイン機能 0:その他 1:購入済み直筆サイン本 2:ダウンロード済み直筆サイン本　（Cloud SPECIFIC)
	public static final String TRASH_FOLDER   	= "trashFolder";			// 非表示フォルダ
	public static final String DB_VER   			= "dbVer";                  // DBバージョン
	public static final String API_ORDER   		= "apiOrder";            	// cloud側の本棚並び順　（新着順等)（CloudSpecific)
	public static final String RSRV1            =  "rsrv1";					// 予備
	/**
	 * Not a stored column: it appears only as a projection key, which resolves to COUNT(*) AS
	 * count.
	 */
	public static final String COUNT         = "count";

	public static final String INDEX_TITLEID = "books_titleID";
	public static final String INDEX_AUTHORID = "books_authorID";
	public static final String INDEX_BOOKID = "books_bookID";
	public static final String INDEX_FOLDERID = "books_folderID";

	/**
	 * bookId is declared TEXT, so this default order is lexical; for example "10" sorts before
	 * "9".
	 */
	public static final String DEFAULT_SORT_ORDER = EBookBook.BOOK_ID;

	/**
	 * Each row is {column name, SQL type and constraints}, and row order is the column order in
	 * the generated CREATE TABLE. The UNIQUE on bookId makes a second row with the same bookId
	 * violate the constraint. isLocal and count have no rows here and exist only as computed
	 * projections.
	 */
	public static final String[][] COLUMNS = new String[][] {
		{ _ID,               		"INTEGER PRIMARY KEY AUTOINCREMENT" },
		{ FILE_NAME,         	"TEXT" 								},	// ファイル名
		{ BODY_FORMAT,       	"TEXT"								},	// 本文形式
		{ BOOK_NAME,		    "TEXT" 								},	// 書籍タイトル
		{ BOOK_NAME_K,	 	    "TEXT" 								},	// 書籍タイトル(カナ)
		{ WRITER,		      	"TEXT"								},	// 著者名
		{ WRITER_K,		     	"TEXT"								},	// 著者名(カナ)
		{ PUBLISHER,     	   	"TEXT"								},	// 出版社名
		{ PUBLISHER_K,     	   	"TEXT"								},	// 出版社名(カナ)
		{BOOK_ID,		        "TEXT UNIQUE"						},	// 書籍ID
		{ TOTAL_PAGE, 		      "INTEGER DEFAULT 0" 				},	// 全ページ数
		{ STICH,              	"TEXT"								},	// 綴じ
		{ BOOK_INFO,           	"TEXT"								},	// 書籍詳細情報
		{ VOLUME_TITLE,       	"TEXT"								},	// 巻タイトル
		{ VOLUME,           		"TEXT"								},	// 巻数
		{ TITLE_ID, 		    "INTEGER DEFAULT -1" 				},	// タイトルID
		{ VOLUME_INDEX, 	    "INTEGER DEFAULT 0" 				},	// 巻インデックス
		{ AUTHOR_ID, 		 "INTEGER DEFAULT -1" 					},	// 著者ID
		{ PUBLISHER_ID, 		 "INTEGER DEFAULT -1" 				},	// 出版社ID
		{ CURRENT_PAGE,  		"TEXT"								},	// 現在ページ
		{ BOOKMARK,             "TEXT"								},	// ブックマーク
		{ READ_MARK,            "INTEGER DEFAULT 0" 				},	// 読了フラグ
		{ READ_DATE, "TEXT" },		// 読了日
		{ LINK_RETURN,           "TEXT"								},	// リンク先情報
		{ FONT_SIZE,          "TEXT"								},	// フォントサイズ
		{ CURRENT_P2B,       "TEXT"								},	// 現在ページ（２分類法）
		{ BM_P2B,            "TEXT"								},	// ブックマーク（２分類法）
		{ MARKER,            "TEXT"								},	// マーカ情報
		{ TEXT_MARKER,       "TEXT"								},	// テキストマーカ情報
		{ FILE_URI,            "TEXT"								},	// データファイルURI
		{ FOLDER,     "INTEGER DEFAULT 0" 				},	// フォルダID
		{ DOWNLOAD,             "INTEGER DEFAULT 0" 				},	// 書籍ダウンロード処理のステータス
		{ FLAGS,     		"INTEGER DEFAULT 0" 				},	// サービスフラグ
		{ LANG_ID,		    "TEXT" 								},	// 言語ID
		{ IMG, 				"TEXT" 								},	// サムネイル画像
		{ SPINE_URL,			"TEXT"								},// 背表紙URL
		{ CONDITION,			"TEXT"								},// 書籍の状態（Cloud SPECIFIC)
		{ BBDATE,			    "TEXT"								},// 本棚追加日時unix時間（Cloud SPECIFIC)
		{ DOWNLOAD_DATE,     "INTEGER DEFAULT 0" 				},	// ダウンロード日時（Cloud SPECIFIC)
		{ TOUCH_DATE,       "INTEGER DEFAULT 0" 				},	// 最終アクセス日時（Cloud SPECIFIC)
		{ UPDATE_TIME,      "INTEGER DEFAULT 0" 				},	// 子テーブル更新日時（Cloud SPECIFIC)
		{ DOWNLOAD_URI,			"TEXT"								},// ダウンロードURI（Cloud SPECIFIC)
		{ DOWNLOAD_EBI_FILE,			"TEXT"								},// ダウンロード時の保存ファイル名（Cloud SPECIFIC)
		{ DOWNLOAD_STATUS,     "INTEGER DEFAULT 0" 				},// ダウンロードステータス（Cloud SPECIFIC)
		{ DOWNLOAD_DATA,         "TEXT"								},// ダウンロードデータ（Cloud SPECIFIC)
		{ DOWNLOAD_LAUNCH,          "INTEGER DEFAULT 0" 				},// ダウンロード後の本棚ダイレクトオープン（Cloud SPECIFIC)
		{ DOWNLOADABLE,       "TEXT"								},	// ダウンロード可能判定フラグ（Cloud SPECIFIC)
		{ RECENT_BUY,          "INTEGER DEFAULT 0"				},	// 最近購入したか否か（Cloud SPECIFIC)
		{ DOWNLOAD_ORDER,          "INTEGER DEFAULT 0" 				},	// ダウンロード順
		{ FREE_BOOK,		     "INTEGER DEFAULT 0" 					},	// 試し読みスイッチ　0:無効　1:有効 (CloudSpecific)
		{ EXPIRE_TIME,		     "TEXT" 					},	// 試し読みスイッチにより与えられた貸出期限タイムスタンプ(CloudSpecific)
		{ LOGIN_FLAG,          "TEXT"				},	// ログインフラグ (CloudSpecific)
		{ API_ORDER,          "INTEGER DEFAULT 0"				},	// cloud側の本棚並び順　（新着順等)（CloudSpecific)
		{ AUTOGRAPHED_STATUS,          "INTEGER DEFAULT 0"				},	// 直筆サイン機能 0:その他 1:購入済み直筆サイン本 2:ダウンロード済み直筆サイン本　（Cloud SPECIFIC)
		{ TRASH_FOLDER,          "INTEGER DEFAULT 0"			},	// 非表示フォルダ
		{ DB_VER,          "INTEGER DEFAULT 0"				},	// DBバージョン
		{ RSRV1,          "TEXT" },			// 予備

	};

	/**
	 * Maps each column name a caller may request to the SQL expression that produces it; table
	 * columns map to themselves, and the computed entries are added in the later static block.
	 */
	static final HashMap<String, String> sProjectionMap = new HashMap<String, String>();

	/* package */static final String CREATE_TABLE;

	static {
		// Builds a comma-separated "name type" list, e.g. "_id INTEGER PRIMARY KEY
		// AUTOINCREMENT,fileName TEXT,...", while registering each name in the projection map in
		// the same pass.
		final StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < COLUMNS.length; i++) {
			sProjectionMap.put(COLUMNS[i][0], COLUMNS[i][0]);
			buffer.append(COLUMNS[i][0] + " " + COLUMNS[i][1]);
			// Skips the separator after the last row so the column list does not end with a
			// trailing comma.
			if (i < COLUMNS.length - 1) {
				buffer.append(",");
			}
		}

		// IF NOT EXISTS makes this a no-op on an existing table, so columns added to COLUMNS later
		// never reach a table created earlier through this statement.
		CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + buffer.toString() + ")";
	}

	/**
	 * The IF NOT EXISTS / IF EXISTS clauses make each create and drop statement safe to run
	 * repeatedly.
	 */
	public static final String CREATE_INDEX_BOOKID_SQL =
			"CREATE INDEX IF NOT " +
					"EXISTS " + INDEX_BOOKID + " ON " + TABLE + "(" + BOOK_ID + ")";

	public static final String DROP_INDEX_BOOKID_SQL =
			"DROP INDEX  IF EXISTS " + INDEX_BOOKID;

	public static final String CREATE_INDEX_TITLEID_SQL =
			"CREATE INDEX IF NOT " +
					"EXISTS " + INDEX_TITLEID + " ON " + TABLE + "(" + TITLE_ID + ")";
	public static final String DROP_INDEX_TITLEID_SQL =
			"DROP INDEX  IF EXISTS " + INDEX_TITLEID;

	public static final String CREATE_INDEX_AUTHORID_SQL =
			"CREATE INDEX IF NOT " +
					"EXISTS " + INDEX_AUTHORID + " ON " + TABLE + "(" + AUTHOR_ID + ")";

	public static final String DROP_INDEX_AUTHORID_SQL =
			"DROP INDEX  IF EXISTS " + INDEX_AUTHORID;

	public static final String CREATE_INDEX_FOLDERID_SQL =
			"CREATE INDEX IF NOT " +
					"EXISTS " + INDEX_FOLDERID + " ON " + TABLE + "(" + FOLDER + ")";

	public static final String DROP_INDEX_FOLDERID_SQL =
			"DROP INDEX  IF EXISTS " + INDEX_FOLDERID;

	/**
	 * Alias keys for computed projection columns; none of them is a stored column of this table.
	 */
	public static final String AUTHOR_SERIES_COUNT = "authorSeriesCount";
	public static final String AUTHOR_VOLUME_COUNT = "authorVolumeCount";
	public static final String AUTHOR_GROUP_ID = "authorGroupID";
	public static final String MIN_INDEX = "minVolumeIndex";
	public static final String SERIES_ID = "seriesID";
	public static final String TRUNK_ID = "trunkID";
	public static final String MAX_BBDATE = "maxBBDate";
	public static final String VOLUME_COUNT = "volumeCount";
	public static final String LOCAL_COUNT = "localCount";
	public static final int FLAG_DOWNLOAD = 1;

	// プリインストール書籍の状態
	public static final int STATE_PREINSTALL = -1;

	// ダウンロードステータス値
	public static final int STATUS_DOWNLOADING = 1;
	/**
	 * The downloadStatus column defaults to 0, a value none of these constants uses.
	 */
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_CANCELED = 3;

	static {
		// VOLUME_COUNT counts non-null titleIDs, and the column default of -1 is non-null, so such
		// rows are still counted. SERIES_ID joins the grouped bookIds into one comma-separated
		// string.
		sProjectionMap.put(COUNT, "COUNT(*) AS " + COUNT);
		sProjectionMap.put(VOLUME_COUNT, "COUNT(" + TITLE_ID + ") AS " + VOLUME_COUNT);
		sProjectionMap.put(SERIES_ID, "GROUP_CONCAT(" + BOOK_ID + ") AS " + SERIES_ID);
		// isLocal is the length of fileURI after null becomes '', so it is 0 for a null or empty
		// URI and positive otherwise. LOCAL_COUNT below counts every non-null fileURI, which
		// includes empty strings.
		sProjectionMap.put(ISLOCAL, "LENGTH(IFNULL(" + FILE_URI + ", '')) AS " + ISLOCAL);
		// Refers to the folders table, so this key only works in a query that joins folders.
		sProjectionMap.put(TRUNK_ID, "folders." + TRUNK_ID + " AS " + TRUNK_ID);
		// These two aggregates have no alias here, so the result column is named after the
		// expression text rather than the key.
		sProjectionMap.put(MIN_INDEX, "MIN(" + VOLUME_INDEX + ")");
		sProjectionMap.put(MAX_BBDATE, "MAX(" + BBDATE + ")");
		sProjectionMap.put(LOCAL_COUNT, "COUNT(" + FILE_URI + ") AS " + LOCAL_COUNT);
		sProjectionMap.put(AUTHOR_VOLUME_COUNT, "COUNT(" + _ID + ") AS " + AUTHOR_VOLUME_COUNT);
		sProjectionMap.put(AUTHOR_SERIES_COUNT, "COUNT(DISTINCT " + TITLE_ID + ") AS " + AUTHOR_SERIES_COUNT);
		// A book with authorID >= 0 keeps its own ID. Otherwise the subquery takes the largest
		// authorID among books with the same titleID. For example, a book with authorID -1 and
		// titleID 7, whose siblings have authorIDs -1 and 12, gets 12. If every sibling has -1,
		// the result stays -1.
		sProjectionMap.put(AUTHOR_GROUP_ID,
			// 著者ID + 巻数 でグルーピングするためのクエリ
				"(CASE WHEN (" + AUTHOR_ID + " >= 0) THEN " + AUTHOR_ID + " ELSE (" +
						"SELECT MAX(books2." + AUTHOR_ID + ") FROM " + TABLE +
						" AS books2 WHERE books2." + TITLE_ID + " = " + TABLE + "." + TITLE_ID +
						" GROUP BY books2." + TITLE_ID +
						") END) AS " + AUTHOR_GROUP_ID);
	}

	/**
	 * Declared after the aggregate block so the copy already holds the computed entries; placing
	 * it above that block would leave them out.
	 */
	static final HashMap<String, String> sJoinProjectionMap = new HashMap<String, String>(sProjectionMap);

	static {
		// Replacing the value of a key that already exists is not a structural change to a
		// HashMap, so these puts do not break the keySet iteration.
		for (final String key : sJoinProjectionMap.keySet()) {
			final String value = sJoinProjectionMap.get(key);
			// Entries that already carry an alias, such as TRUNK_ID or COUNT, are kept unchanged.
			// Plain ones become qualified, e.g. "bookName" becomes "books.bookName AS bookName",
			// to avoid ambiguous names in joins.
			if (!value.contains(" AS ")) {
				sJoinProjectionMap.put(key, EBookBook.TABLE + "." + value + " AS " + value);
			}
		}
		// The aggregate entries without an alias are rewritten here with the table name inside
		// the function and the key as the alias.
		sJoinProjectionMap.put(MIN_INDEX, "MIN(" + EBookBook.TABLE + "." + VOLUME_INDEX + ") AS " + MIN_INDEX);
		sJoinProjectionMap.put(MAX_BBDATE, "MAX(" + EBookBook.TABLE + "." + BBDATE + ") AS " + MAX_BBDATE);
	}

	/**
	 * The three columns offered for user sorting are kana title, kana author and the
	 * bookshelf-added date.
	 */
	public static final String[] SORT_KEYS = new String[] {
		EBookBook.BOOK_NAME_K,
		EBookBook.WRITER_K,
		EBookBook.BBDATE,
	};


}
