/*
 * Callbacks a book image view uses to report read errors, reading state, abort requests,
 * orientation-lock changes and page changes.
 */
package jp.zensatec.ebireader.bookviewer;

public interface BookImageViewHandler {

	void pageReadError(Exception e);

	void pageReading(boolean reading);

	void abortRequest(Exception e);

	void updateOrientationLock(boolean b);

	public abstract void pageChange(int  page);
}
