package jp.co.welrirel.android.xmdf2;

/**
 * スクロールバー情報の保持クラス
 *
 */
public class ScrollBarInfo {
	
	/** スクロールバーの位置 */
	private int position ;
	
	/** スクロールバー上のボックスの大きさ（スクロールバーに対する割合） */
	private int boxSize ;
	
	/** スクロールバーの大きさ（ピクセルサイズのみ） */
	private int baseSize ;
	
	/** フォーカスの位置 */
	private int focusPosition ;
	
	/**
	 * コンストラクタ
	 * @param position スクロールバーの位置
	 * @param boxSize スクロールバー上のボックスの大きさ（スクロールバーに対する割合）
	 * @param baseSize スクロールバーの大きさ（ピクセルサイズのみ）
	 * @param focusPosition フォーカスの位置
	 */
	public ScrollBarInfo(int position, int boxSize,
			int baseSize, int focusPosition){
		// No value is checked. All four ints are stored exactly as given, including negative or
		// zero sizes, so callers must validate them before drawing with them.
		this.position = position;
		this.boxSize = boxSize;
		this.baseSize = baseSize;
		this.focusPosition = focusPosition;
	}
	
	/**
	 * スクロールバーの位置を取得
	 * @return スクロールバーの位置
	 */
	public int getPosition(){
		return this.position;
	}
	
	/**
	 * スクロールバー上のボックスの大きさ（スクロールバーに対する割合）を取得
	 * @return スクロールバー上のボックスの大きさ（スクロールバーに対する割合）
	 */
	public int getBoxSize(){
		return this.boxSize;
	}
	
	/**
	 * スクロールバーの大きさ（ピクセルサイズのみ）を取得
	 * @return スクロールバーの大きさ（ピクセルサイズのみ）
	 */
	public int getBaseSize(){
		return this.baseSize;
	}
	
	/**
	 * フォーカスの位置を取得
	 * @return フォーカスの位置
	 */
	public int getFocusPosition(){
		return this.focusPosition;
	}
}
