package jp.co.welrirel.android.xmdf2;

/**
 * Ltx 行間情報
 *
 */
public class LtxLinePitchDataInfo {
}
