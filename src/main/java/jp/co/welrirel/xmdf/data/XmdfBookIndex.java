/*
 * Represents one table-of-contents entry for the BookIndex interface, holding a title, a page
 * hash, a page index and a page offset string. Each setter stores its value as given, and the
 * title and offset stay null until they are set.
 */
package jp.co.welrirel.xmdf.data;

import java.io.Serializable;

import jp.co.welrirel.base.ebook.data.BookIndex;

public class XmdfBookIndex implements BookIndex, Serializable {

	private static final long serialVersionUID = 7048440013795375314L;

	private String mTile;

	private int mPageHash;

	private int mPageIndex;

	private String offset;

	@Override
    public String getPageOffset() {
        return offset;
    }

	public void setOffset(String offset) {
        this.offset= offset;
    }

	@Override
	public int getPageHash() {
		return mPageHash;
	}

    public void setPageHash(int pageHash) {
        mPageHash= pageHash;
    }

	@Override
	public int getPageIndex() {
		return mPageIndex;
	}

	public void setPageIndex(int index) {
		mPageIndex= index;
	}

	@Override
	public String getTitle() {
		return mTile;
	}

	public void setTitle(String title) {
		mTile= title;
	}

}
