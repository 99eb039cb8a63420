package jp.co.welrirel.base.ebook.data;

/**
 * ページのビューポート.
 */
public interface Viewport {
}
