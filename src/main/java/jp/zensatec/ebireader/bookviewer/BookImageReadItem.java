/*
 * Holds one pending page request for a BookImage. read and blockread both call threadSetPage with
 * the stored page and size, and draw is only carried along with the request.
 */
package jp.zensatec.ebireader.bookviewer;

public class BookImageReadItem {

    public BookImageReadItem(BookImage bi, int p, int s, boolean dr){
    	bookImage = bi;
    	page = p;
    	size = s;
    	draw = dr;
    }

    public void read(){
    	bookImage.threadSetPage(page, size);
    	return;
    }

    public void blockread()throws BookreadException{
    	bookImage.threadSetPage(page, size);
    	return;
    }

    public BookImage bookImage;
    public int page, size;
    public boolean draw;
}
