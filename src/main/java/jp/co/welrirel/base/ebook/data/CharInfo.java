package jp.co.welrirel.base.ebook.data;

/**
 * 描画した文字の情報.
 */
public interface CharInfo {
}
