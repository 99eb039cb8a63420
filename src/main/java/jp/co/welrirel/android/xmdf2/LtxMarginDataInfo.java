package jp.co.welrirel.android.xmdf2;

/**
 * Ltx 余白情報
 *
 */
public class LtxMarginDataInfo {
}
