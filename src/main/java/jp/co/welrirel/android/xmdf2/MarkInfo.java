package jp.co.welrirel.android.xmdf2;

/**
 * マーク情報の保持クラス
 *
 */
public class MarkInfo {
	
	/**
	 * 4294967295 is the largest unsigned 32-bit value. It is held in a long because a Java int
	 * cannot represent it. Every checked field must lie in 0..MAX_OFFSET.
	 */
	public static final long MAX_OFFSET = 0xffffffffL;
	private long flowID			= 0;
	private long flowIndex	= 0;
	/**
	 * The no-argument constructor leaves both offsets at MAX_OFFSET and the IDs and position rate
	 * at 0 until the setters are called.
	 */
	private long startoffset	= MAX_OFFSET;
	private long endoffset		= MAX_OFFSET;
	private String markString	= null;
	private long markPosRate   = 0;
	private int markColor;
	private long markPermitType = 0;

	/**
	 * コンストラクタ
	 */
	public MarkInfo(){
	}
	
	/**
	 * コンストラクタ
	 * @param flowID 該当の点、線、面が存在するフローのID
	 * @param flowIndex フローの順番
	 * @param startoffset 開始文字オフセット(関数を使用して取得した文字オフセットの値)
	 * @param endoffset 終了文字オフセット(関数を使用して取得した文字オフセットの値)
	 * @param markString マークの文字列(null可)
	 * @param markPosRate マーク位置率
	 * @param markColor マーク色
	 * @param markPermitType 障害物禁則種別
	 * @throws IllegalArgumentException 
	 */
	public MarkInfo(long flowID, long flowIndex, long startoffset, long endoffset, String markString, long markPosRate, int markColor, long markPermitType) throws IllegalArgumentException{			
		try {
			// All five range checks run before any field is written, so a bad argument never
			// leaves a partly filled object.
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// フローIDのチェック
			mArgCheck.check(0L, MAX_OFFSET, flowID);
			// フローIDインデックスのチェック
			mArgCheck.check(0L, MAX_OFFSET, flowIndex);
			// 開始オフセットのチェック
			mArgCheck.check(0L, MAX_OFFSET, startoffset);
			// 終了オフセットのチェック
			mArgCheck.check(0L, MAX_OFFSET, endoffset);
			// マーク位置率のチェック
			mArgCheck.check(0L, MAX_OFFSET, markPosRate);
			// Each offset is checked alone; nothing here requires startoffset <= endoffset. The
			// color and permit type accept any value, and markString may be null.
			this.flowID		= flowID;
			this.flowIndex 	= flowIndex;
			this.startoffset= startoffset;
			this.endoffset	= endoffset;
			this.markString	= markString;
			this.markPosRate = markPosRate;
			this.markColor   = markColor;
			this.markPermitType = markPermitType;
		} catch (IllegalArgumentException e) {
			throw e;
		}		
	}
	
	/**
	 * フローIDを取得
	 * @return フローID
	 */
	public long getFlowID(){
		return this.flowID;
	}
	
	/**
	 * フローインデックスを取得
	 * @return フローインデックス
	 */
	public long getFlowIndex(){
		return this.flowIndex;
	}
	
	/**
	 * 開始文字オフセットを取得
	 * @return 開始文字オフセット
	 */
	public long getStartOffset(){
		return this.startoffset;
	}
	
	/**
	 * 終了文字オフセットを取得
	 * @return 終了文字オフセット
	 */
	public long getEndOffset(){
		return this.endoffset;
	}
	
	/**
	 * マークの文字列を取得
	 * @return マークの文字列
	 */
	public String getMarkString(){
		return this.markString;
	}
	
	/**
	 * マーク位置率を取得
	 * @return マーク位置率
	 */
	public long getMarkPosRate(){
		return this.markPosRate;
	}
	
	/**
	 * マークの色を取得
	 * @return マークの色
	 */
	public int getMarkColor(){
		return this.markColor;
	}
	
	/**
	 * 障害物禁則種別を取得
	 * @return 障害物禁則種別
	 */
	public long getMarkPermitType(){
		return this.markPermitType;
	}
	
	/**
	 * フローIDを設定
	 * @param flowID フローID
	 * @throws IllegalArgumentException 
	 */
	public void setFlowID(long flowID) throws IllegalArgumentException{
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// フローIDのチェック
			mArgCheck.check(0L, MAX_OFFSET, flowID);
			// As in the constructor, the field changes only when the check returns. markPosRate
			// can be set only through the constructor.
			this.flowID	= flowID;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
	
	/**
	 * フローインデックスを設定
	 * @param flowIndex フローインデックス
	 * @throws IllegalArgumentException 
	 */
	public void setFlowIndex(long flowIndex) throws IllegalArgumentException{
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// フローIDインデックスのチェック
			mArgCheck.check(0L, MAX_OFFSET, flowIndex);
			this.flowIndex = flowIndex;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
	
	/**
	 * 開始文字オフセットを設定
	 * @param startoffset 開始文字オフセット
	 * @throws IllegalArgumentException 
	 */
	public void setStartOffset(long startoffset) throws IllegalArgumentException{
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// 開始オフセットのチェック
			mArgCheck.check(0L, MAX_OFFSET, startoffset);
			this.startoffset = startoffset;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
	
	/**
	 * 終了文字オフセットを設定
	 * @param endoffset 終了文字オフセット
	 * @throws IllegalArgumentException 
	 */
	public void setEndOffset(long endoffset) throws IllegalArgumentException{
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// 終了オフセットのチェック
			mArgCheck.check(0L, MAX_OFFSET, endoffset);
			this.endoffset = endoffset;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
	
	/**
	 * マークの文字列を設定
	 * @param markString マークの文字列
	 */
	public void setMarkString(String markString){
		this.markString = markString;
	}
	
	/**
	 * マークの色を設定
	 * @param markColor マークの色
	 */
	public void setMarkColor(int markColor){
		this.markColor = markColor;
	}
	
	/**
	 * 障害物禁則種別を設定
	 * @param markPermitType 障害物禁則種別
	 */
	public void setMarkPermitType(long markPermitType){
		this.markPermitType = markPermitType;
	}
}
