package jp.co.welrirel.android.xmdf2;

/**
 * 複合ファイル書式対応コンテンツ閲覧API<br>
 * 栞アクセス用情報格納クラス<br>
 *
 */
public class BookMark{

	/** ブロック番号最大値 XMDF_BOOKMARK_MAX_BLOCKNO */
	public static final int MAX_BLOCK_NO = 65535;
	
	/** 見出し語ID XMDF_BOOKMARK_MAX_QRDICWORD*/
	public static final int MAX_WORD_ID = 65535;
	
	/** ブロック中の文字ID XMDF_BOOKMARK_MAX_BLOCKOFFSET  */
	public static final long MAX_OFFSET = 4294967295L;
	
	/** 小口切り取りオフセット最小値 */
	public static final int SEC_CLIPPING_OFFSET_MIN = -1;

	/** フローID（コンテンツの巻位置） */
	private long flowID = 0;

	/** 先頭1文字IDオフセット */
	private long charID = 0;

	/** 見出し語ID (辞書のみ) */
	private int wordID = MAX_WORD_ID;

	/** ブロック番号 */
	private int blockNo = MAX_BLOCK_NO;

	/** ブロック中のバイト数 */
	private long offset = MAX_OFFSET;

	/** 栞文字列 */
	private String sioriString = null;

	/** フロント情報開始位置 */
	private short secDirStartPos = 0;
	
	/** 小口切り取りオフセット */
	private short secClippingOffset = -1;

	/** 小口の先頭文字列 */
	private String topString = null;

	/** 見出し語（複合辞書のみ） */
	private String wordString = null;
	
	/** 書籍ID(FILPファイル＋書籍ID） */
	private String contentsName = null;

	/** パスワード（複合辞書のみ） */
	private String contentsPassword = null;

	/** 全フロー数 */
	private long flowIndex = 0;
	
	/** パラメータ情報（複合辞書のみ） */
	private String paramString = null;

	/** コンストラクタ */
	public BookMark(){
	}

	/** コンストラクタ　引数あり */
	public BookMark(long nFlwid, long nCharid,int nWordid, int nBlockNo,
			long nOffset, String pcSioriStr, short nSecDirStartPos,
			short nSecClippingOffset, String pcTopStr, String pcWordStr,
			String pcContentsName, String pcContentsPwd,long nFlowIndex,
			String pcParamStr)
				throws IllegalArgumentException{
		// All numeric arguments are range-checked before any field is set. String arguments are
		// stored as given, null included.
		try{
			ArgumentCheck check = ArgumentCheck.getInstance();
			// 引数チェック
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN,ArgumentCheck.UNSIGNED_LONG_MAX,nFlwid);
			// Long IDs and offsets must lie in 0 to 4294967295 inclusive.
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN,ArgumentCheck.UNSIGNED_LONG_MAX,nCharid);
			check.check(ArgumentCheck.UNSIGNED_SHORT_MIN,ArgumentCheck.UNSIGNED_SHORT_MAX,nWordid);
			check.check(ArgumentCheck.UNSIGNED_SHORT_MIN,ArgumentCheck.UNSIGNED_SHORT_MAX,nBlockNo);
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN,ArgumentCheck.UNSIGNED_LONG_MAX,nOffset);
			// The short is widened to int, so only negative values can fail here.
			check.check(ArgumentCheck.UNSIGNED_SHORT_MIN,ArgumentCheck.UNSIGNED_SHORT_MAX,nSecDirStartPos);
			// Accepts -1, the same as the field default and SEC_CLIPPING_OFFSET_MIN; anything
			// below -1 throws.
			check.check(BookMark.SEC_CLIPPING_OFFSET_MIN ,ArgumentCheck.UNSIGNED_SHORT_MAX,nSecClippingOffset);
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN,ArgumentCheck.UNSIGNED_LONG_MAX,nFlowIndex);

			// メンバに格納
			flowID			= nFlwid;
			charID			= nCharid;
			wordID			= nWordid;
			blockNo			= nBlockNo;
			offset			= nOffset;
			sioriString		= pcSioriStr;
			secDirStartPos	= nSecDirStartPos;
			secClippingOffset	= nSecClippingOffset;
			topString		= pcTopStr;
			wordString		= pcWordStr;
			contentsName	= pcContentsName;
			contentsPassword=pcContentsPwd;
			flowIndex		=nFlowIndex;
			paramString     =pcParamStr;

		}
		catch (IllegalArgumentException e){
			throw e;
		}
	}

	/**
	 * フローID取得
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @return フローID（コンテンツの巻位置）
	 */
	public long getFlowID(){
		return flowID;
	}

	/**
	 * 先頭1文字IDオフセット取得
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @return 文字持ち番号
	 */
	public long getCharID(){
		return charID;
	}

	/**
	 * 見出し語ID取得
	 * 「指定範囲：０〜６５５３５」
	 * @return 見出し語ID
	 */
	public int getWordID(){		
		// A BookMark made with the no-argument constructor reports 65535 here, from MAX_WORD_ID.
		return wordID;
	}

	/**
	 * ブロック番号取得
	 * 「指定範囲：０〜６５５３５」
	 * @return ブロック番号
	 */
	public int getBlockNo(){		
		// The no-argument constructor leaves this at MAX_BLOCK_NO, 65535.
		return blockNo;
	}

	/**
	 * ブロック中バイト数取得
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @return ブロック中バイト数
	 */
	public long getOffset(){		
		// The no-argument constructor leaves this at MAX_OFFSET, 4294967295.
		return offset;
	}

	/**
	 * 栞文字列取得
	 * 　サイズ２５５バイト以内
	 * @return 栞文字列
	 */
	public String getSioriString(){
		return sioriString;
	}

	/**
	 * フロント情報開始位置 （fsfdir01.mjiniの開始位置）を取得 (通常0:null)
	 * 「指定範囲：０〜６５５３５」
	 * @return フロント情報開始位置
	 */
	public short getSecDirStartPos(){
		return secDirStartPos;
	}

	/**
	 * 小口画面で選択した切り取りのオフセットを取得
	 * 「指定範囲：-１ 〜６５５３５」
	 * @return 小口切り取りオフセット
	 */
	public short getSecClippingOffset(){
		// Defaults to -1 unless set.
		return secClippingOffset;
	}

	/**
	 * 小口の先頭文字列取得
	 * 　サイズ２５５バイト以内
	 * @return 小口の先頭文字列
	 */
	public String getTopString(){
		return topString;
	}

	/**
	 * 単語文字列（複合辞書のみ）取得
	 * 　サイズ２５５バイト以内
	 * @return 単語文字列
	 */
	public String getWordString(){
		return wordString;
	}

	/**
	 * 書籍ID取得
	 * 　最大３０文字
	 * @return 書籍ID
	 */
	public String getContentsName(){
		return contentsName;
	}

	/**
	 * パスワード（複合辞書のみ）取得
	 * 　最大８文字
	 * @return パスワード
	 */
	public String getContentsPassword(){
		return contentsPassword;
	}
	
	/**
	 * 全フロー数取得
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @return 全フロー数
	 */
	public long getFlowIndex(){
		return flowIndex;
	}

	/**
	 * パラメータ情報（複合辞書のみ）取得
	 * 　最大１０２４文字
	 * @return パラメータ情報
	 */
	public String getParamString(){
		return paramString;
	}

	/**
	 * フローID設定
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @param num	フローID（コンテンツの巻位置）
	 * @exception IllegalArgumentException
	 */
	public void setFlowID(long num) throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			// When the check throws, the field keeps its previous value.
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN, ArgumentCheck.UNSIGNED_LONG_MAX,num);
			flowID = num;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}

	/**
	 * 文字ID設定
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @param num 文字番号
	 * @exception IllegalArgumentException
	 */
	public void setCharID(long num) throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN, ArgumentCheck.UNSIGNED_LONG_MAX, num);
			charID = num;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}

	/**
	 * 見出し語ID設定
	 * 「指定範囲：０〜６５５３５」
	 * @param num　見出し語ID
	 * @exception IllegalArgumentException
	 */
	public void setWordID(int num) throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			check.check(ArgumentCheck.UNSIGNED_SHORT_MIN, ArgumentCheck.UNSIGNED_SHORT_MAX,num);
			wordID = num;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}

	/**
	 * ブロック番号設定
	 * 「指定範囲：０〜６５５３５」
	 * @param integer 　ブロック番号
	 * @exception IllegalArgumentException
	 */
	public void setBlockNo(int integer)	throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			check.check(ArgumentCheck.UNSIGNED_SHORT_MIN, ArgumentCheck.UNSIGNED_SHORT_MAX,integer);
			blockNo = integer;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}

	/**
	 * ブロック中バイト数設定
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @param num ブロック中のバイト数
	 * @exception IllegalArgumentException
	 */
	public void setOffset(long num)	throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN, ArgumentCheck.UNSIGNED_LONG_MAX,num);
			offset = num;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}

	/**
	 * 栞文字列設定
	 * 　サイズ２５５バイト以内
	 * @param str　栞文字列
	 */
	public void setSioriString(String str){
		// Stored as given, null included; no length check runs here.
		sioriString = str;
	}

	/**
	 * フロント情報開始位置 （fsfdir01.mjiniの開始位置） 設定 (通常0:null)
	 * 「指定範囲：０〜６５５３５」
	 * @param num フロント情報開始位置
	 * @exception IllegalArgumentException
	 */
	public void setSecDirStartPos(short num) throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			// The short is widened to int, so only a negative value throws.
			check.check(ArgumentCheck.UNSIGNED_SHORT_MIN, ArgumentCheck.UNSIGNED_SHORT_MAX,num);
			secDirStartPos = num;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}
	
	/**
	 * 小口切り取りオフセット設定
	 * 「指定範囲：-１ ～６５５３５」
	 * @param num 小口切り取りオフセット
	 * @exception IllegalArgumentException
	 */
	public void setSecClippingOffset(short num) throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			// -1 is accepted; values below it throw and leave the field unchanged.
			check.check(SEC_CLIPPING_OFFSET_MIN, ArgumentCheck.UNSIGNED_SHORT_MAX,num);
			secClippingOffset = num;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}
	
	/**
	 * 先頭文字列設定
	 * 　サイズ２５５バイト以内
	 * @param str 　先頭文字列
	 */
	public void setTopString(String str){
		topString = str;
	}

	/**
	 * 単語文字列（複合辞書のみ）設定
	 * 　サイズ２５５バイト以内
	 * @param str 　単語文字列
	 */
	public void setWordString(String str){
		wordString = str;
	}

	/**
	 * 書籍ID設定
	 * @param str 　書籍ID
	 */
	public void setContentsName(String str){
		// Stored as given, null included; no length check runs here.
		contentsName = str;
	}

	/**
	 * パスワード（複合辞書のみ）設定
	 * 　最大８文字
	 * @param str 　パスワード
	 */
	public void setContentsPassword(String str){
		contentsPassword = str;
	}
	
	/**
	 * 全フロー数設定
	 * 「指定範囲：０〜４２９４９６７２９５」
	 * @param num 　全フロー数
	 * @exception IllegalArgumentException
	 */
	public void setFlowIndex(long num) throws IllegalArgumentException{
		try {
			// 引数チェック
			ArgumentCheck check = ArgumentCheck.getInstance();
			check.check(ArgumentCheck.UNSIGNED_LONG_MIN, ArgumentCheck.UNSIGNED_LONG_MAX, num);
			flowIndex = num;
		}catch(IllegalArgumentException e){
			throw e;
		}
	}
	
	/**
	 * パラメータ情報（複合辞書のみ）設定
	 * 　最大１０２４文字
	 * @param str 　パラメータ情報
	 */
	public void setParamString(String str){
		paramString = str;
	}
}
