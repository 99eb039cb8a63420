// Stand-in for the vendor's XMDF viewer engine (absent here): only the type the project names.
package jp.co.welrirel.android.xmdf2;

/**
 * マルチメディアオブジェクトの再生リクエスト通知リスナ. The project registers none (null); no methods are called.
 */
public interface MediaUpdateListener {
}
