/*
 * Receives ContextWin's actions for finish marks, bookmarks, orientation lock, page jumps and zoom
 * selection.
 */
package jp.zensatec.ebireader.bookviewer;

public interface ContextWinHandler {
	void addFinishHander();
	void delFinishHander();
	void addBookmarkHander(int page);
	void delBookmarkHander();
	void jumpBookmarkHander();
	void selectOrientationHander(boolean enable);
	void selecPageHander(int page);
	void selectZoomHander(int zoomtype);
}
