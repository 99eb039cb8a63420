package jp.co.welrirel.android.xmdf2;

import android.graphics.Rect;

/**
 * 複合ファイル書式対応コンテンツ閲覧API<br>
 * イベント実行情報クラス<br>
 *
 */
public class EventExecInfo {
	
	/** イベント無し */
	public static final int XMDF_EVENT_KIND_NONE = 0;
	
	/** イベント実行 */
	public static final int XMDF_EVENT_EXEC = 0x01;

	/** 別画画像またはアニメ表示 */
	public static final int XMDF_EVENT_OTHERDISP = 0x02;

	/** 画像 */
	public static final int XMDF_EVENT_IMAGE = 0x04;

	/** アニメ */
	public static final int XMDF_EVENT_ANIM = 0x08;

	/** 別画ではないが全画面表示する画像 */
	public static final int XMDF_EVENT_MASK = 0x10;

	/** 音再生 */
	public static final int XMDF_EVENT_PLAYSOUND = 0x20;

	/** ムービー再生 */
	public static final int XMDF_EVENT_PLAYMOVIE = 0x40;

	/** アニメ再生 */
	public static final int XMDF_EVENT_PLAYANIM = 0x80;

	/** 文字入力枠 */
	public static final int XMDF_EVENT_EDITBOX = 0x100;

	/** リンクジャンプ枠 */
	public static final int XMDF_EVENT_LINKJUMP = 0x200;

	/** ＵＲＬ再生 */
	public static final int XMDF_EVENT_URL = 0x400;

	/** 電話再生 */
	public static final int XMDF_EVENT_TEL = 0x800;

	/** メール再生 */
	public static final int XMDF_EVENT_MAILTO = 0x1000;

	/** 印刷許可 */
	public static final int XMDF_EVENT_PRINTPERMIT = 0x2000;

	/** コピー許可 */
	public static final int XMDF_EVENT_COPYPERMIT = 0x4000;

	/** コピー単体のみ */
	public static final int XMDF_EVENT_CPINDEVONLY = 0x8000;

	/** 文字選択可イベント有り */
	public static final int XMDF_EVENT_CHARSELECT	=	0x00010000;
	
	/** 指定時間間隔でタイマーコールバックを行うイベント有り */
	public static final int XMDF_EVENT_TIMERPROC	=	0x00000258;

	/** イメージ展開処理を行ったことを通知するイベント */
	public static final int XMDF_EVENT_DECODEIMAGE_CALLBACK = 0x00000259;
	
	
	/** 入力種別なし */
	public static final int XE_KEYINPUT_TYPE_NONE = 0;
	
	/** 平仮名 */
	public static final int XE_KEYINPUT_TYPE_HIRAGANA = 1;
	
	/** アルファベット */
	public static final int XE_KEYINPUT_TYPE_ALPHABET = 2;
	
	/**  数字 */
	public static final int XE_KEYINPUT_TYPE_NUMBER = 4;
	
	/**  漢字 */
	public static final int XE_KEYINPUT_TYPE_KANJI = 8;

	/** 最大オフセット値 */
	public static final long MAX_OFFSET = 0XFFFFFFFFl;
	
	/** イベント実行種別 */
	private long eventExecType;
	
	/** リンクタグ内容 */
	private String contentsString;
	
	/** 文字入力枠の入力種別 */
	private short inputType;
	
	/** イベント発動時のトリガー文字列 */
	private String eventTriggerString;

	/** 文字選択開始フローインデックス */
	private long charSelFlowIndex = 0;

	/** 文字選択開始ブロック中のオフセット位置 */
	private long charSelStartOffset = MAX_OFFSET;

	/** 文字選択終了ブロック中のオフセット終了位置 */
	private long charSelEndOffset = MAX_OFFSET;

	/** 先頭文字の全フロー中のバイトオフセット数 */
	private long charSelMaxCopyLen = 0;

	/** 先頭文字のＸＹ座標 */
	private Rect charSelStartCharRect = null;

	/** 終端文字のＸＹ座標 */
	private Rect charSelEndCharRect = null;
	
	/**  コンストラクタ */
	public EventExecInfo(long eventExecType, String contentsString, short inputType, String eventTriggerString)
			throws IllegalArgumentException{
		// Only the four constructor arguments are set here. The character-selection fields keep 0,
		// MAX_OFFSET or null until their setters run.
		try
		{
			ArgumentCheck check = ArgumentCheck.getInstance();
			
			// Zero skips the check, because checkflag would reject 0 against these nonzero
			// patterns.
			if(eventExecType != XMDF_EVENT_KIND_NONE) {
				// Only the low 32 bits take part, and one contained pattern suffices. Since 0x259
				// equals 0x200 | 0x40 | 0x10 | 0x08 | 0x01, any value with bit 0x01 passes
				// whatever else it carries.
				check.checkflag((int)eventExecType, new int[] { XMDF_EVENT_EXEC, XMDF_EVENT_OTHERDISP, XMDF_EVENT_IMAGE, XMDF_EVENT_ANIM, XMDF_EVENT_MASK, XMDF_EVENT_PLAYSOUND, XMDF_EVENT_PLAYMOVIE, XMDF_EVENT_PLAYANIM, XMDF_EVENT_EDITBOX, XMDF_EVENT_LINKJUMP, XMDF_EVENT_URL, XMDF_EVENT_TEL, XMDF_EVENT_MAILTO, XMDF_EVENT_PRINTPERMIT, XMDF_EVENT_COPYPERMIT, XMDF_EVENT_CPINDEVONLY, XMDF_EVENT_CHARSELECT, XMDF_EVENT_TIMERPROC, XMDF_EVENT_DECODEIMAGE_CALLBACK });
			}

			// A nonzero input type must contain at least one of the bits 1, 2, 4 or 8.
			if(inputType != 0) {
				check.checkflag(inputType, new int[] { XE_KEYINPUT_TYPE_HIRAGANA, XE_KEYINPUT_TYPE_ALPHABET, XE_KEYINPUT_TYPE_NUMBER, XE_KEYINPUT_TYPE_KANJI });
			}
			
			// メンバに格納
			this.eventExecType = eventExecType;
			this.contentsString = contentsString;
			this.inputType = inputType;
			this.eventTriggerString = eventTriggerString;

		}catch(IllegalArgumentException e){
			throw e;
		}
	}

	/**
	 * イベント発動種別取得
	 * @return イベント発動種別
	 */
	public long getEventExecType(){
		return eventExecType;
	}
	
	/**
	 * リンクタグ内容文字列取得<br>
	 * イベントの種類としては、以下に該当するものが取得されます。<br>
	 * XMDF_EVENT_EXEC<br>
	 * XMDF_EVENT_OTHERDISP<br>
	 * XMDF_EVENT_PLAYSOUND<br>
	 * XMDF_EVENT_PLAYMOVIE<br>
	 * XMDF_EVENT_PLAYANIM<br>
	 * XMDF_EVENT_EDITBOX<br>
	 * XMDF_EVENT_LINKJUMP<br>
	 * XMDF_EVENT_TIMERPROC<br>
	 * XMDF_EVENT_DECODEIMAGE_CALLBACK<br>
	 * 上記以外は、常にnullが返ります。
	 * @return リンクタグ内容文字列
	 */
	public String getContentsString(){
		return contentsString;
	}

	/**
	 * 入力種別取得<br>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_EDITBOX<br>
	 * 上記以外は、常に0が返ります。
	 * @return 入力種別
	 */
	public short getInputType(){
		return inputType;
	}

	/**
	 * イベント発動時のトリガー文字列を取得<br>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_EXEC<br>
	 * XMDF_EVENT_OTHERDISP<br>
	 * XMDF_EVENT_PLAYSOUND<br>
	 * XMDF_EVENT_PLAYMOVIE<br>
	 * XMDF_EVENT_PLAYANIM<br>
	 * XMDF_EVENT_EDITBOX<br>
	 * XMDF_EVENT_LINKJUMP<br>
	 * 上記以外は、常にnullが返ります。
	 * @return イベント発動時のトリガー文字列
	 */
	public String getEventTriggerString(){
		return eventTriggerString;
	}

	/**
	 * 文字選択開始フローインデックス取得<br>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_CHARSELECT<br>
	 * 上記以外は、常に0が返ります。
	 * @return 文字選択開始フローインデックス
	 */
	public long getCharSelFlowIndex() {
		return charSelFlowIndex;
	}
	
	/**
	 * 文字選択開始フローインデックス設定<br>
	 * 文字選択開始フローインデックス値を保持. XMDF_EVENT_CHARSELECT イベント時のみ有効<br>
	 * 値範囲0(0x0) 〜0XFFFFFFFF(0xffffffff)<br>
	 */
	public void setCharSelFlowIndex(long nIndex) {
		// No range check runs here; the value is stored as given.
		charSelFlowIndex = nIndex;
	}
	
	/**
	 * 文字選択開始位置オフセット取得<br>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_CHARSELECT<br>
	 * 上記以外は、常に0XFFFFFFFF（4294967295）が返ります。
	 * @return 文字選択開始位置オフセット
	 */
	public long getCharSelStartOffset() {
		return charSelStartOffset;
	}
	
	/**
	 * 文字選択開始位置のオフセット設定<br>
	 * 文字選択開始位置中のオフセット値を保持 XMDF_EVENT_CHARSELECT イベント時のみ有効<br>
	 * 値範囲0(0x0) 〜0XFFFFFFFF(0xffffffff)<br>
	 */
	public void setCharSelStartOffset(long nOffset) {
		charSelStartOffset = nOffset;
	}

	/**
	 * 文字選択終了位置オフセット取得</BR>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_CHARSELECT<br>
	 * 上記以外は、常に0XFFFFFFFF（4294967295）が返ります。
	 * @return 文字選択終了位置オフセット
	 */
	public long getCharSelEndOffset() {
		return charSelEndOffset;
	}
	
	/**
	 * 文字選択終了位置のオフセット設定<br>
	 * 文字選択終了位置中のオフセット値を保持 XMDF_EVENT_CHARSELECT イベント時のみ有効<br>
	 * 値範囲0(0x0) 〜0XFFFFFFFF(0xffffffff)<br>
	 */
	public void setCharSelEndOffset(long nOffset) {
		charSelEndOffset = nOffset;
	}

	/**
	 * 先頭文字の全フロー中のバイトオフセット数を取得</BR>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_CHARSELECT<br>
	 * 上記以外は、常に0が返ります。
	 * @return 先頭文字の全フロー中のバイトオフセット数
	 */
	public long getCharSelMaxCopyLen() {
		return charSelMaxCopyLen;
	}
	
	/**
	 * 先頭文字の全フロー中のバイトオフセット数設定<br>
	 * 先頭文字の全フロー中のバイトオフセット数を保持 XMDF_EVENT_CHARSELECT イベント時のみ有効<br>
	 * 値範囲0(0x0) 〜0XFFFFFFFF(0xffffffff)<br>
	 */
	public void SetCharSelMaxCopyLen (long nOffset) {
		// Stored as given, without a range check.
		charSelMaxCopyLen = nOffset;
	}

	/**
	 * 先頭文字のＸＹ座標を取得</BR>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_CHARSELECT<br>
	 * 上記以外は、常にnullが返ります。
	 * @return 先頭文字のＸＹ座標
	 */
	public Rect getCharSelStartCharRect() {
		return charSelStartCharRect;
	}
	
	/**
	 * 先頭文字のＸＹ座標設定<br>
	 * 先頭文字のＸＹ座標を保持 XMDF_EVENT_CHARSELECT イベント時のみ有効<br>
	 */
	public void setCharSelStartCharRect (int nLeft, int nTop, int nRight, int nBottom) {
		// Each call builds a new Rect, so a Rect returned earlier is not altered. The coordinates
		// are neither ordered nor validated.
		charSelStartCharRect = new Rect(nLeft,nTop,nRight,nBottom);
	}

	/**
	 * 終端文字のＸＹ座標を取得</BR>
	 * イベントの種類が以下イベントの時に取得可能です。<br>
	 * XMDF_EVENT_CHARSELECT<br>
	 * 上記以外は、常にnullが返ります。
	 * @return 終端文字のＸＹ座標
	 */
	public Rect getCharSelEndCharRect() {
		return charSelEndCharRect;
	}
	
	/**
	 * 終端文字のＸＹ座標設定<br>
	 * 終端文字のＸＹ座標を保持 XMDF_EVENT_CHARSELECT イベント時のみ有効<br>
	 */
	public void setCharSelEndCharRect (int nLeft, int nTop, int nRight, int nBottom) {
		charSelEndCharRect = new Rect(nLeft,nTop,nRight,nBottom);
	}
}
