package jp.co.welrirel.android.xmdf2;

/**
 * Ltx フォントサイズ情報
 *
 */
public class LtxFontSizeInfo {
}
