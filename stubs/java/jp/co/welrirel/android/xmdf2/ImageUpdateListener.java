// Stand-in for the vendor's XMDF viewer engine (absent here): only the members the project uses.
package jp.co.welrirel.android.xmdf2;

/**
 * 画面更新通知リスナ. The engine calls start before it draws a page and completed after.
 */
public interface ImageUpdateListener {

	/** 描画開始. */
	public int start();

	/** 描画完了. */
	public int completed();
}
