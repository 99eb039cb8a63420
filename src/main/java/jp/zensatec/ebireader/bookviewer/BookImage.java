/*
 * Holds one decoded book page for the viewer: readPage fetches the page bitmap from an EBook,
 * converts it for the GL renderer, and stores it with the page number and the page's link
 * rectangles. Valid page numbers run from 0 to totalPages+addPages-1; the first totalPages come
 * from the book itself and the rest from added pages. For preview or partial books, the page data
 * is first requested from the reader's downloader. Results go to the Callbacks passed in, with
 * errors posted through a Handler. In thumbnail mode, readPage only hands the bitmap to the
 * listener. ReadItem marks a page as requested and later reads it or cancels the request.
 */
package jp.zensatec.ebireader.bookviewer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.viewer.ViewerBase;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EBookJump;

public class BookImage {
    private static final String LOG_TAG = "BookImage";

    private static final int THUMBNAIL_SAMPLE_SIZE = 1;
    private static final int IMAGE_SAMPLE_SIZE = 1;

    /**
     * Number of times the downloader is asked for one page before the read is reported as an
     * error.
     */
    private static final int MAX_PAGE_REQUEST = 3;

    public interface Callbacks {
        void onReadPageEnd(BookImage image, int pageNumber, boolean success);
        void onReadPageError(BookImage image, int pageNumber, boolean onPartial);
        void onReadPageImpossible(BookImage image, int pageNumber);
    }
    private Callbacks callback = null;
    private ViewerBase.ThumbnailListener thumbListener = null;

    private EBook eBook;
    private boolean isLeftStich = false;
    private int totalPages = 0;
    private int addPages = 0;
    private boolean isEbipre = false;

    public BookImage prev;
    public BookImage next;

    public int id = 0;
    public int thumbViewId = 0;
    /**
     * The page currently held, or -1 when there is none; requestPage is the page last asked for,
     * which can differ while a read is pending.
     */
    private int pageNumber = -1;
    private EBookJump[] jumpTable = null;
    private Bitmap pageImage = null;
    private BookImageRenderer mRenderer = null;
    private int requestPage = -1;

    /**
     * Decode timing statistics, shared by every instance and reset by setBook; the minimum starts
     * at one day in milliseconds so that the first sample replaces it.
     */
    private static int decodeMin = 60 * 60 * 24 * 1000;
    private static int decodeMax = 0;
    private static int decodeTotal = 0;
    private static int decodeCount = 0;

    /**
     * Created on the thread that constructs this object, so posted error callbacks run on that
     * thread's looper, not inside readPage.
     */
    private Handler readErrorHandler = new Handler();

    private BookViewActivity reader;

    public BookImage(BookViewActivity activity, BookImageView bookView, BookImageRenderer renderer){
        reader = activity;
        callback = bookView;
        mRenderer = renderer;
    }

    public void setBook(EBook book, int pages, int addPage, boolean ebipre, boolean left_stich){
        eBook       = book;
        totalPages  = pages;
        addPages    = addPage;
        isEbipre    = ebipre;
        isLeftStich = left_stich;

        decodeMin = 60 * 60 * 24 * 1000;
        decodeMax = 0;
        decodeTotal = 0;
        decodeCount = 0;
    }

    /**
     * Setting a listener switches readPage into thumbnail mode; it replaces the book but leaves
     * the page counts unchanged.
     */
    public void setThumbnailListener(EBook book, int thumbId, ViewerBase.ThumbnailListener listener){
        eBook       = book;
        thumbViewId = thumbId;
        thumbListener = listener;
    }

    public void readPage(int number, boolean success) throws OutOfMemoryError{
        long start = System.currentTimeMillis();

        // Thumbnail mode changes no page state and calls no Callbacks; a null bitmap and any
        // exception or OutOfMemoryError are dropped silently.
        if(thumbListener != null){
            if(Build.VERBOSE_READER){
                Log.d(LOG_TAG, "thumbRead");
            }

            try{
                if(eBook == null){
                    return;
                }

                if(Build.VERBOSE_READER){
                    Log.d(LOG_TAG, "page[" + number + "]");
                }

                Bitmap bmp = eBook.getPageImage(number, THUMBNAIL_SAMPLE_SIZE);

                if(Build.VERBOSE_READER){
                    Log.d(LOG_TAG, "bmp[" + bmp+ "]");
                }

                if(bmp != null){
                    thumbListener.onReadEnd(number, bmp);
                }
            }catch(OutOfMemoryError e){
                if(Build.VERBOSE){
                    e.printStackTrace();
                }
            }catch(Exception e){
                if(Build.VERBOSE){
                    e.printStackTrace();
                }
            }

            return;
        }

        // The held page already matches, so completion is reported without decoding again.
        if(pageNumber == number){
            if(callback != null){
                callback.onReadPageEnd(this, pageNumber, success);
            }
            return;
        }

        if(Build.VERBOSE_READER){
            Log.d(LOG_TAG, "readPage: " + number + " id=" + id + " " + pageNumber);
        }

        // Out-of-range numbers report completion with the current pageNumber, not the number asked
        // for; with 10 pages and 2 added pages, number 12 takes this branch. After reset, both
        // counts are 0, so every number does.
        if(number < 0 || totalPages+addPages <= number){
            if(callback != null){
                callback.onReadPageEnd(this, pageNumber, success);
            }
            return;
        }

        // Only book pages, not added pages, go through the downloader, and only for preview or
        // partial books while a downloader exists.
        if(number < totalPages &&
                (isEbipre || (eBook != null && eBook.isPartial())) && reader.sEBIDownload != null){
            int result = 0;
            try{
                for(int i = 0; i < MAX_PAGE_REQUEST; i++){
                    if(reader.sEBIDownload == null){
                        break;
                    }

                    if(isEbipre){
                        result = reader.sEBIDownload.requestPrePage(number);
                    }else{
                        result = reader.sEBIDownload.readPage(number);
                    }

                    if(Build.VERBOSE_READER){
                        Log.d(LOG_TAG, "readPartialPage: " + result + " " + i);
                    }

                    // A non-negative result means the data is available; if the downloader
                    // disappears mid-loop, result keeps the value from the last try.
                    if(0 <= result){
                        break;
                    }
                }

                if(result < 0){
                    // ページデータ不明
                    readErrorRequest(number, true);
                    return;
                }
            }catch(Exception e){
                if(Build.VERBOSE){
                    e.printStackTrace();
                }
                readErrorRequest(number, true);
                return;
            }
        }

        Bitmap bmp = null;
        EBookJump[] jump = null;

        try{
            if(number < totalPages){
                long millis = System.currentTimeMillis();
                OutOfMemoryError oom = null;

                try{
                    if(eBook == null){
                        return;
                    }

                    bmp = eBook.getPageImage(number, IMAGE_SAMPLE_SIZE);

                    if(Build.VERBOSE_READER){
                        int msec = (int)(System.currentTimeMillis() - millis);

                        decodeMin = Math.min(decodeMin, msec);
                        decodeMax = Math.max(decodeMax, msec);
                        decodeTotal += msec;
                        decodeCount ++;

                        Log.d(LOG_TAG, "decode msec[" + msec + "]ms");
                        Log.d(LOG_TAG, "decode msec min[" + decodeMin + "] - max[" + decodeMax + "]");
                        Log.d(LOG_TAG, "decode msec total[" + decodeTotal + "] / count[" + decodeCount + "] = avr[" + (decodeTotal / decodeCount) + "]ms");
                    }

                    if(Build.VERBOSE_READER && bmp != null){
                        int[] page = eBook.getImageSize(number);
                        Log.d(LOG_TAG, "getPageImage: " +
                                bmp.getWidth() + " " + bmp.getHeight() + " getImageSize: " + page[0] + " " + page[1]);
                    }
                }catch(OutOfMemoryError o){
                    // Kept so that the finally block can rethrow it if the retry there also yields
                    // no bitmap.
                    oom = o;
                    throw o;
                }finally{
                    // Retry the decode once after a GC when the first attempt gave no image
                    if(bmp == null){
                        System.gc();

                        if(eBook == null){
                            return;
                        }

                        millis = System.currentTimeMillis();

                        bmp = eBook.getPageImage(number, IMAGE_SAMPLE_SIZE);

                        if(Build.VERBOSE_READER){
                            int msec = (int)(System.currentTimeMillis() - millis);

                            decodeMin = Math.min(decodeMin, msec);
                            decodeMax = Math.max(decodeMax, msec);
                            decodeTotal += (int)(System.currentTimeMillis() - millis);
                            decodeCount ++;

                            Log.d(LOG_TAG, "decode msec[" + msec + "]ms");
                            Log.d(LOG_TAG, "decode msec min[" + decodeMin + "] - max[" + decodeMax + "]");
                            Log.d(LOG_TAG, "decode msec avr[" + (decodeTotal / decodeCount) + "]ms");
                        }

                        if(bmp == null){
                            if(Build.VERBOSE){
                                Log.d(LOG_TAG, "ERROR getPageImage:" + number);
                            }
                            if(oom != null){
                                throw oom;
                            }
                            // A second failed decode is reported as impossible, not as a read
                            // error, unless the first attempt ran out of memory.
                            readImpossibleRequest(number);
                            return;
                        }
                    }
                }

                jump = eBook.getPageJump(number);
            }else if(0 < addPages && number < totalPages +addPages){
                int addIndex = number - totalPages;
                if(eBook == null){
                    return;
                }

                bmp = eBook.getAddPage(addIndex, IMAGE_SAMPLE_SIZE);

                jump = eBook.getAddJump(addIndex);
            }

            if(eBook == null){
                return;
            }

            // The added-page path has no retry, so a null bitmap there goes straight to a read
            // error.
            if(bmp == null){
                // ページデータ不明
                readErrorRequest(number, false);
                return;
            }

            // In sample books, built with this flag on, a page whose links include an external
            // target gets its bitmap replaced by the reader's alternate image; externalPage only
            // records that one was found.
            if(BuildConfig.REPLACE_LINK_PAGE){
                if(jump != null && reader.isSampleBook()){
                    int externalPage = -1;

                    for(EBookJump jumpLink : jump){
                        if(reader.isLinkExternal(jumpLink.mNumber)){
                            externalPage = jumpLink.mNumber;
                            break;
                        }
                    }

                    if(externalPage != -1){
                        bmp = reader.alternateLinkJump(eBook, bmp, jump);
                    }
                }
            }

            // Locked together with clearPage so that pageNumber, jumpTable and pageImage are
            // always seen as one set; the source bitmap is recycled only after createBitmapForGL
            // has produced pageImage.
            synchronized (this){
                pageNumber  = number;
                jumpTable   = jump;

                pageImage = BookImageRenderer.createBitmapForGL(bmp);

                bmp.recycle();
            }

            // The renderer is handed the image outside the lock, keyed by the page number just
            // stored.
            mRenderer.setPageImage(pageNumber, pageImage);
        }catch(OutOfMemoryError e){
            // OutOfMemoryError
            throw e;
        }catch(Exception e){
            if(Build.VERBOSE){
                e.printStackTrace();
            }
            readErrorRequest(number, false);
            return;
        }

        if(Build.VERBOSE_READER){
            long end = System.currentTimeMillis();
            Log.d(LOG_TAG, "readPage: " + (end - start) + " ms");
        }

        // success is the caller's flag passed through unchanged, not the outcome of this decode.
        if(callback != null){
            callback.onReadPageEnd(this, pageNumber, success);
        }
    }

    /**
     * Reports the failure later on the handler's thread; callback is checked when the runnable
     * runs, not when it is posted.
     */
    private void readErrorRequest(int page, final boolean onPartial){
        final int pageNum = page;

        readErrorHandler.post(new Runnable() {
            @Override
            public void run() {
                if(callback != null){
                    if(Build.VERBOSE){
                        Log.e(LOG_TAG, "readErrorRequest: page=" + pageNum);
                    }
                    callback.onReadPageError(BookImage.this, pageNum, onPartial);
                }
            }
        });
    }

    private void readImpossibleRequest(int page){
        final int pageNum = page;

        readErrorHandler.post(new Runnable() {
            @Override
            public void run() {
                if(callback != null){
                    if(Build.VERBOSE){
                        Log.e(LOG_TAG, "readImpossibleRequest: page=" + pageNum);
                    }
                    callback.onReadPageImpossible(BookImage.this, pageNum);
                }
            }
        });
    }

    public int getPage(){
        return pageNumber;
    }

    /**
     * Asking for the same page again does nothing. Any in-range new page first clears the held
     * image, which also sets requestPage to -1 before the new value is stored. An out-of-range
     * page is recorded without clearing.
     */
    public void setRequestPage(int page){
        if(requestPage == page){
            return;
        }

        if(0 <= page && page < totalPages + addPages){
            clearPage();
        }

        requestPage = page;
    }

    public int getRequestPage(){
        return requestPage;
    }

    public void resetRequestPage(){
        if(Build.VERBOSE){
            Log.e(LOG_TAG, "resetRequestPage()");
        }

        // Sets the request back to the held page, so a cancelled read leaves no pending request;
        // this is -1 if nothing is held.
        requestPage = pageNumber;
    }

    public Bitmap getImage(){
        return pageImage;
    }

    public void clearPage(){
        // Must run before pageNumber is set to -1, since the renderer is told which page to drop
        // by its number.
        mRenderer.resetPageImage(pageNumber);

        synchronized (this){
            pageImage   = null;
            pageNumber  = -1;
            jumpTable   = null;

            requestPage = -1;
        }
    }

    public void reset(){
        clearPage();

        // Dropping the book and zeroing both counts makes every later readPage take the
        // out-of-range branch.
        eBook = null;

        totalPages = 0;
        addPages   = 0;
    }

    /**
     * Returns the target page of the first link rectangle, edges included, containing the tap once
     * the renderer maps it into image coordinates; -1 when no image or link table is held, the tap
     * misses the image, or no rectangle matches.
     */
    public int checkJump(int x, int y){
        if(Build.VERBOSE_READER){
            Log.d(LOG_TAG, "checkPageJump: " + x + " " + y + " " + pageNumber + " " + (jumpTable == null ? 0 : jumpTable.length));
        }

        if(pageImage == null || jumpTable == null){
            return -1;
        }

        PointF point = mRenderer.getPointInImage(pageNumber, x, y);

        if(point == null){
            return -1;
        }

        if(Build.VERBOSE){
            Log.d(LOG_TAG, "point(" + point.x + ", " + point.y + ")");
        }

        for(int i = 0; i < jumpTable.length; i++){
            if(Build.VERBOSE_READER){
                Log.d(LOG_TAG, "check: "  +jumpTable[i]);
            }

            int top    = jumpTable[i].mTop;
            int left   = jumpTable[i].mLeft;
            int bottom = jumpTable[i].mBottom;
            int right  = jumpTable[i].mRight;

            int pageNum = jumpTable[i].mNumber;

            if(left <= point.x && point.x <= right &&
                    top <= point.y && point.y <= bottom){
                return pageNum;
            }
        }

        return -1;
    }

    /**
     * One queued page read: constructing it calls setRequestPage at once, which may clear the
     * image currently held, before read() or cancel() is ever called.
     */
    static class ReadItem{
        public BookImage bookImage;
        public int page;
        public boolean isDraw;

        public ReadItem(BookImage image, int num, boolean success){
            bookImage = image;
            page      = num;
            isDraw    = success;

            bookImage.setRequestPage(page);
        }

        /**
         * OutOfMemoryError from readPage propagates to the caller; other failures arrive through
         * the Callbacks.
         */
        public void read() throws OutOfMemoryError{
            bookImage.readPage(page, isDraw);
        }

        public void cancel() {
            if(Build.VERBOSE){
                Log.e(LOG_TAG, "ReadItem#cancel()");
            }

            bookImage.resetRequestPage();
        }
    }
}
