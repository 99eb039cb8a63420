package jp.co.welrirel.android.xmdf2;

/**
 * Ltx 字間情報
 *
 */
public class LtxCharPitchDataInfo {
}
