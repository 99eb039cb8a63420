package jp.zensatec.ebireader.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ぶっく通辞書ファイル
 */
public class EBookECBook implements BaseColumns{
	/** テーブル名 */
	public static final String TABLE = "ecbooks";

	/** コンテント URI */
	public static final Uri CONTENT_URI = Uri.parse("content://jp.zensatec.ebireader/" + TABLE);

	/** コンテント TYPE */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zensatec.ecbook";
	/** コンテント ITEM TYPE */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zensatec.ecbook";

	/** 書籍ID */
	public static final String BOOK_ID = "bookID";
	/** 時間 */
	public static final String TIME = "time";
	/** 目次情報 */
	public static final String CONTENTS = "contents";
}
