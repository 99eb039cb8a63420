/*
 * Checked exception carrying the page number and book id of a failed page read; defaults are page
 * 0 and a null id, and no message.
 */
package jp.zensatec.ebireader.bookviewer;

public class PageReadException extends Exception {
	private static final long serialVersionUID = 1L;
	private int page;
	private String bookid;

	public PageReadException() {
		super();
		this.page = 0;
		this.bookid = null;
	}

	public PageReadException(int page, String bookid) {
		super();
		this.page = page;
		this.bookid = bookid;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return this.page;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getBookid() {
		return this.bookid;
	}

}
