package jp.co.welrirel.android.xmdf2;

/**
 * 引数チェッククラス
 */
public class ArgumentCheck {
	/** 符号無しshort型最小値 */
	public static final int UNSIGNED_SHORT_MIN = 0;
	/** 符号無しshort型最大値 */
	public static final int UNSIGNED_SHORT_MAX = 65535;
	/** 符号無しlong型最小値 */
	public static final long UNSIGNED_LONG_MIN = 0L;
	/** 符号無しlong型最大値 */
	public static final long UNSIGNED_LONG_MAX = 4294967295L;

	/** ArgumentCheckインスタンス */
	private static ArgumentCheck mInstance = null;
	
	/** エラーメッセージ */
	private static final String ERR_MESSAGE = "Out of Bound !";

	/**
	 * 一つの引数のチェック（符号無しshort型）
	 * 
	 * @param minvalue
	 *            指定値（最小値）
	 * @param maxvalue
	 *            指定値（最大値）
	 * @param checkvalue
	 *            チェック値
	 * @throws IllegalArgumentException
	 *             正常値範囲外エラー
	 */
	public void check(int minvalue, int maxvalue, int checkvalue)
			throws IllegalArgumentException {
			// Both bounds are inclusive: check(0, 65535, 65535) passes and 65536 throws.
			if ((checkvalue < minvalue) || (checkvalue > maxvalue)) {
				throw new IllegalArgumentException(ERR_MESSAGE);
			}
	}

	/**
	 * 一つの引数のチェック（符号無しshort型配列）
	 * 
	 * @param minvalue
	 *            指定値（最小値）
	 * @param maxvalue
	 *            指定値（最大値）
	 * @param checkvalue
	 *            チェック値配列
	 * @throws IllegalArgumentException
	 *             正常値範囲外エラー
	 */
	public void check(int minvalue, int maxvalue, int[] checkvalue)
			throws IllegalArgumentException {
		// An empty array passes. A null array throws NullPointerException rather than
		// IllegalArgumentException.
		int size = checkvalue.length;
		for (int i = 0; i != size; i++) {
			if (checkvalue[i] < minvalue || checkvalue[i] > maxvalue) {
				throw new IllegalArgumentException(ERR_MESSAGE);
			}
		}
	}

	/**
	 * 一つの引数のチェック（符号なしlong型）
	 * 
	 * @param minvalue
	 *            正常値範囲（最小値）
	 * @param maxvalue
	 *            正常値範囲（最大値）
	 * @param checkvalue
	 *            チェック値
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public void check(long minvalue, long maxvalue, long checkvalue)
			throws IllegalArgumentException {
			// Bounds are inclusive; with the class constants the range is 0 to 4294967295, the
			// unsigned 32-bit range.
			if ((checkvalue < minvalue) || (checkvalue > maxvalue)) {
				throw new IllegalArgumentException(ERR_MESSAGE);
			}
	}

	/**
	 * 一つの引数のチェック（符号なしlong型配列）
	 * 
	 * @param minvalue
	 *            正常値範囲（最小値）
	 * @param maxvalue
	 *            正常値範囲（最大値）
	 * @param checkvalue
	 *            チェック値配列
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public void check(long minvalue, long maxvalue, long[] checkvalue)
			throws IllegalArgumentException {
		int size = checkvalue.length;
		for (int i = 0; i != size; i++) {
			if (checkvalue[i] < minvalue || checkvalue[i] > maxvalue) {
				throw new IllegalArgumentException(ERR_MESSAGE);
			}
		}
	}

	/**
	 * 一つの引数のチェック（文字列）
	 * 
	 * @param length
	 *            指定値（短い方の最小文字数値）
	 * @param maxlength
	 *            指定値（長い方の最大文字数）
	 * @param string
	 *            チェック文字列
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public void check(int length, int maxlength, String string)
			throws IllegalArgumentException {
		// Null fails like an out-of-range length. Length counts Java chars, not bytes.
		if (string == null) {
			throw new IllegalArgumentException(ERR_MESSAGE);
		} else {
			int size = string.length();
			if ((size < length) || (size > maxlength)) {
				throw new IllegalArgumentException(ERR_MESSAGE);
			}
		}
	}

	/**
	 * 一つの引数のチェック（コールバックオプション）
	 * 
	 * @param checkvalue
	 *            チェック値
	 * @param sizeof
	 *            チェック値の配列数
	 * @return 常にtrue
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public boolean checkCount(int checkvalue, int sizeof)
			throws IllegalArgumentException {
		// Passes only on exact equality and never returns false.
		if (checkvalue != sizeof){
			throw new IllegalArgumentException(ERR_MESSAGE);
		}
		return true;
	}
	
	/**
	 * 対応付け情報数設定APIの引数チェック
	 * @param count 対応付け情報数
	 * @param sizeof 配列数
	 * @return 常にtrue
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public boolean checkCountFn(int count, int sizeof)
			throws IllegalArgumentException {
		// Passes only when 0 <= sizeof < count. For example, count 5 accepts sizeof 0 to 4.
		if (sizeof < 0){
			throw new IllegalArgumentException(ERR_MESSAGE);
		} else if ((count-1) < sizeof) {
			throw new IllegalArgumentException(ERR_MESSAGE);
		}
		return true;
	}
	
	/**
	 * フラグが指定範囲内かのチェック
	 * 
	 * @param flag
	 *            フラグ値
	 * @param defined
	 *            定義済みの定数群
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public void checkflag(int flag,int[] defined)
			throws IllegalArgumentException {
		// Passes if at least one defined value has all its bits set in flag; extra bits are not
		// rejected. With defined {1, 2}, flag 5 passes and flag 4 throws. An empty defined array
		// always throws.
		boolean ng = true;
		int size = defined.length;
		for (int i = 0; i != size; i++) {
			if ((defined[i] & flag) == defined[i]) {
				// 正常
				ng = false;
			}
		}
		if (ng) {
			throw new IllegalArgumentException(ERR_MESSAGE);
		}
	}

	/**
	 * フラグが指定範囲内かのチェック（複数）
	 * 
	 * @param flag
	 *            フラグ値配列
	 * @param defined
	 *            定義済みの定数群
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public void checkflag(short[] flag,int[] defined)
	throws IllegalArgumentException {
		int sizeofflag = flag.length;
		int sizeofdefined = defined.length;

		// Each element is checked on its own against the same rule; an empty flag array passes.
		for (int i = 0; i != sizeofflag; i++) {
			int j;
			boolean ng = true;
			for (j = 0; j != sizeofdefined; j++) {
				if ((flag[i] & defined[j]) == defined[j]) {
					ng = false;
				}
			}
			if (ng == true){
				throw new IllegalArgumentException(ERR_MESSAGE);
			}
		}
	}

	/**
	 * フラグが定義済みフラグのいずれかと一致するかチェック
	 * 
	 * @param defined
	 *            フラグ値
	 * @param flag
	 *            定義済みの定数群
	 * @throws IllegalArgumentException
	 *             正常値範囲外のエラー
	 */
	public void checkdefineFlag(int defined,int[] flag)
			throws IllegalArgumentException {
		// Requires an exact match, unlike checkflag's bit containment.
		boolean ng = true;
		int size = flag.length;
		for (int i = 0; i != size; i++) {
			if (flag[i] == defined) {
				// 正常
				ng = false;
			}
		}
		if (ng) {
			throw new IllegalArgumentException(ERR_MESSAGE);
		}
	}

	/**
	 * インスタンス取得メソッド
	 * 
	 * @return ArgumentCheckクラスのインスタンス
	 */
	public static ArgumentCheck getInstance() {
		// Created on first use and shared afterwards. The class has no instance fields, so every
		// instance checks alike.
		if (mInstance == null) {
			mInstance = new ArgumentCheck();
		}
		return mInstance;
	}

}
