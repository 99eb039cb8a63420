/*
 * Callbacks reporting, for each page and phase, that a BookImage loaded or failed.
 */
package jp.zensatec.ebireader.bookviewer;

public interface BookImageHandler
{
	void bookImageHandler(BookImage view, int  page , int phase);
	void bookImageErrorHandler(BookImage view, int  page , int phase);
}
