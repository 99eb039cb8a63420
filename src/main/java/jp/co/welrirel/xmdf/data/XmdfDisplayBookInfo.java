/*
 * Holds the author, publisher and title strings reported through DisplayBookInfo. Each stays null
 * until its setter runs, and each setter stores its value as given.
 */
package jp.co.welrirel.xmdf.data;

import jp.co.welrirel.base.ebook.data.DisplayBookInfo;

public class XmdfDisplayBookInfo implements DisplayBookInfo {

    private static final long serialVersionUID = 1506975155474091594L;

    private String mAuthor;
    private String mPublisher;
    private String mTitle;

    @Override
    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    @Override
    public String getPublisher() {
        return mPublisher;
    }

    public void setPublisher(String publisher) {
        mPublisher = publisher;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
