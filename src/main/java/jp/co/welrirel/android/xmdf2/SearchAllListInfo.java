package jp.co.welrirel.android.xmdf2;

/**
 * 全文検索結果を保持するクラス
 * 
 */
public class SearchAllListInfo {
	
	private String searchedWord;
	private int hitCount;
	private String xmlString;
	private String[] resultString;
	private long[] flowID;
	private int[] blockNo;
	private String[] paramString;
	
	/**
	 * コンストラクタ
	 */
	public SearchAllListInfo(){
	}
	
	/**
	 * コンストラクタ
	 * @param searchedWord 検索した単語
	 * @param hitCount ヒット数
	 * @param xmlString XMLデータ
	 * @param resultString 検索結果リスト
	 * @param flowID フローID配列
	 * @param blockNo ブロック配列
	 * @param paramString charIndex,charCountが連続して格納
	 * @throws IllegalArgumentException
	 */
	public SearchAllListInfo(String searchedWord, int hitCount, String xmlString,
			String[] resultString, long[] flowID, int[] blockNo, String[] paramString) throws IllegalArgumentException{
		try {
			// hitCount must lie in 0..32767. For a non-zero count, each array's length is compared
			// with hitCount, and a null array throws NullPointerException when its length is read.
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// ヒット数が不正かを判断
			mArgCheck.check(0, 32767, hitCount);
			// With a hitCount of 0, no array is examined, so null arrays or arrays of any length
			// are stored as given. The flowID value range (0..0xffffffff) and blockNo range
			// (0..0xffff) are checked only when checkCount returns true for that array.
			if (hitCount != 0) {
				// 検索結果リストにヒット数と同じだけあるか判断
				mArgCheck.checkCount(resultString.length, hitCount);
				// フローID配列にヒット数と同じだけあるか判断
				if(mArgCheck.checkCount(flowID.length, hitCount)) {
					//フローIDの数値が不正かを判断
					mArgCheck.check(0L, 0xffffffffL, flowID);
				}
				// ブロック配列にヒット数と同じだけあるか判断
				if (mArgCheck.checkCount(blockNo.length, hitCount)) {
					//ブロックIDの数値が不正かを判断
					mArgCheck.check(0, 0xffff, blockNo);
				}
				// パラメータ配列にヒット数と同じだけあるか判断
				mArgCheck.checkCount(paramString.length, hitCount);
			}
			this.searchedWord = searchedWord;
			this.hitCount = hitCount;
			this.xmlString = xmlString;
			this.resultString = resultString;
			this.flowID = flowID;
			this.blockNo = blockNo;
			this.paramString = paramString;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
	
	/**
	 * 検索した単語を取得
	 * @return 検索した単語
	 */
	public String getSearchedWord(){
		return searchedWord;
	}
	
	/**
	 * ヒット数を取得
	 * @return ヒット数
	 */
	public int getHitCount(){
		return hitCount;
	}
	
	/**
	 * XMLデータを取得
	 * @return XMLデータ
	 */
	public String getXmlString(){
		return xmlString;
	}
	
	/**
	 * 指定番目にヒットした検索結果を返す
	 * @param i 検索結果のインデックス(0から始まる)
	 * @return 指定番目にヒットした検索結果
	 * @throws IllegalArgumentException
	 */
	public String getHitDataResultString(int i) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			// The index is checked against this array's own length, not hitCount. A null array
			// here throws NullPointerException before the check runs.
			mArgCheck.checkCountFn(this.resultString.length, i);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return resultString[i];
		
	}
	
	/**
	 * 指定番目にヒットした文書のフローIDを返す
	 * @param i 検索結果のインデックス(0から始まる)
	 * @return 指定番目にヒットした文書のフローID
	 * @throws IllegalArgumentException
	 */
	public long getHitDataFlowID(int i) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			mArgCheck.checkCountFn(this.flowID.length, i);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return this.flowID[i];
	}
	
	/**
	 * フローID配列を返す
	 * @return フローID配列
	 */
	public long[] getFlowID() {
		// The stored array itself is returned, not a copy, so writes by the caller change this
		// object's data. getBlockNo behaves the same way.
		return this.flowID;
	}
	
	/**
	 * 指定番目にヒットした文書のブロックNOを返す
	 * @param i 検索結果のインデックス(0から始まる)
	 * @return 指定番目にヒットした文書のブロックNO
	 * @throws IllegalArgumentException
	 */
	public int getHitDataBlockNo(int i) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			mArgCheck.checkCountFn(this.blockNo.length, i);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return this.blockNo[i];
	}
	
	/**
	 * ブロック配列を返す
	 * @return ブロック配列
	 */
	public int[] getBlockNo() {
		return this.blockNo;
	}

	/**
	 * 指定番目にヒットした文書のパラメータ文字列を返す
	 * @param i 検索結果のインデックス(0から始まる)
	 * @return 指定番目にヒットした文書のパラメータ文字列
	 * @throws IllegalArgumentException
	 */
	public String getHitDataParamString(int i) throws IllegalArgumentException {
		try {
			ArgumentCheck mArgCheck = ArgumentCheck.getInstance();
			mArgCheck.checkCountFn(this.paramString.length, i);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return this.paramString[i];
		
	}
}
