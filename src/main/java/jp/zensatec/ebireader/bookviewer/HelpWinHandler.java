/*
 * Lets HelpWin call back to its owner about display changes, page jumps and page-load
 * cancellation.
 */
package jp.zensatec.ebireader.bookviewer;

public interface HelpWinHandler {
	public void changeDisplayHandler(int mode);		// helpWinが表示を変更した場合の処理
	public void pageSetHandler(int page);			// ページをセットする。
	public void pageReadWaitHandler();				// ヘルプを閉じる前の読み込み待ち処理
	public void pageCancelHandler();
}
