/*
 * Opens an EBIJA book file given either as a plain path or as a path under "/assets/". It first
 * checks the 256-byte header signature in Java, then hands the file, or the asset's descriptor
 * range, to the native "ebook2" library through setAsset and open. After a successful open,
 * getHeader fills the header fields, total page count, flip direction and page index. getPage,
 * getScroop, getThumbnail and getJump then read from the open book. closeBook closes the native
 * side, releases the asset descriptor and recycles the cached bitmaps.
 */
package jp.zensatec.ebireader.book;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telledex.androidlib.io.ByteBufferInputStream;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class EBook {

    /**
     * checkHeader needs all 256 bytes from a single read call; a file or read shorter than that
     * fails.
     */
    private static final int HEADER_LEN = 256;
    /**
     * Matched only as a prefix of the first 16 header bytes, decoded as ISO-8859-1.
     */
    private static final String EBIJA_TAG = "EBIJA2.00";

    private String LOG_TAG;

    // peer
    private int peerHandle;
    private int peerBufHandle;
    /**
     * Set to 1 or 0 from jni_verbose; in Java it gates the debug and error logging in getHeader,
     * getPage and prepareThumbs.
     */
    private int peerVerbose;  // peer is verbose?
    private int peerProfile;

    // settings
    private String mPath;
    private String mKey;
    private boolean mVerbose;

    // file descriptor for asset(package) file
    private String ANDROID_ASSETS = "/assets/";
    /**
     * Non-null only for "/assets/" paths, from the constructor until closeBook, or until the
     * failed-open cleanup.
     */
    private AssetFileDescriptor assetFd;

    // Book Index
    private int[] mPageIndex = null;

    // header information
    public String tcBookName;
    public String tcBookNameK;
    public String tcSeriesName;
    public String tcSeriesNameK;
    public String tcWriterName;
    public String tcWriterNameK;
    public String tcPublisherName;
    public String tcPublisherNameK;
    public String tcBookClassID;
    public String tcBookDate;
    public String tcLanguage;
    public String tcISBN;
    public String tcRedistID;
    public String tcBookID;
    public String tcBookInfo;
    /**
     * getHeader only checks the first character: 'L' sets Stich true, anything else leaves it
     * false, and an empty string makes charAt throw.
     */
    private String tcStich;  // L:for left-flip
    /**
     * Parsed with Integer.parseInt in getHeader, so a non-numeric value makes opening fail.
     */
    private String tcTotalPage;

    // other information
    public int totalPage;    // real total page number
    public boolean Stich = false;  // true:left-flip, false:right-flip

    /**
     * Selectors passed to getSubImage by prepareThumbs, one per cached bitmap.
     */
    private static int IMAGE_TYPE_SCROOP = 0;
    private static int IMAGE_TYPE_THUMBNAIL = 1;

    // bitmaps
    private Bitmap scroop = null;
    private Bitmap thumbnail = null;

    // chapters
    public EBookChapter[] chapters = null;

    //*** loading jni
    static {
        ByteBuffer.allocate(0);
        System.loadLibrary("ebook2");
    }

    /**
     * Must be called before open; plain file paths pass null with zero offset and length.
     */
    private native void setAsset(FileDescriptor assetFd,long offset,long length);
    private native int open(String path,String key);
    private native void close();
    private native void getHeaderInfo();
    private native int[] getEBIndex();
    /**
     * May return null, which getPage treats as a failed page.
     */
    private native ByteBuffer getImage(int pagenum);
    private native byte[] getSubImage(int imageType);
    public native EBookJump[] getJump(int pagenum);

    ///////////////////////////////////////////////////////////////////////////////////////
    //constructor
    public EBook(Context context,String path,String key, boolean verbose,boolean jni_verbose) throws Exception {

        LOG_TAG = this.getClass().getSimpleName();
        totalPage = 0;

        mPath = path;
        mKey = key;
        mVerbose = verbose;
        peerVerbose = (jni_verbose) ? 1 : 0;
        peerProfile = (jni_verbose) ? 1 : 0;

        // The signature check opens and closes its own stream, so a non-EBIJA file is rejected
        // before any native call or asset descriptor is opened; any failure is rewrapped as a
        // plain Exception.
        try{
            checkHeader(context);
        }catch(Exception e){
            if(mVerbose) {
                Log.e(LOG_TAG,"error on signature check: path=" + mPath);
                e.printStackTrace();
            }
            throw new Exception("EBIJA signature check failed: " + e.toString());
        }

        // peer handle for file descriptor on assets
        assetFd = null;

        if(mPath.startsWith(ANDROID_ASSETS)){
            AssetManager asset = context.getAssets();
            // Example: "/assets/books/a.ebi" gives the asset name "books/a.ebi".
            String assetFileName = mPath.substring(ANDROID_ASSETS.length());
            if(mVerbose) Log.d(LOG_TAG,"open assets: [" + assetFileName + "]");
            // The descriptor stays open for the book's lifetime and is released in closeBook,
            // or here if the book cannot be opened.
            assetFd = asset.openFd(assetFileName);
            // The asset may sit inside the package file, so the native side gets the start offset
            // and length rather than a bare path.
            setAsset(assetFd.getFileDescriptor() ,assetFd.getStartOffset(), assetFd.getLength());
        }else{
            setAsset(null ,0, 0);
        }

        try{
            int result;
            result = open(mPath,mKey);
            // Any non-zero result is treated as an error code and included in the message.
            if(result != 0 ){
                if(mVerbose) Log.e(LOG_TAG,"error on opening book file");
                throw new Exception("Error opening EBIJA file:" + mPath + ",err=" + result);
            }

            // getHeader can throw too, for example on a bad page count, so it sits inside the try
            // block that closes the asset descriptor.
            getHeader();
        }catch(Exception e){
            if(assetFd != null){
                try {
                    assetFd.close();
                } catch (IOException ce) {
                    if(mVerbose) ce.printStackTrace();
                }
                assetFd = null;
            }
            throw e;
        }

        if(peerVerbose == 1) Log.d(LOG_TAG,"open ok: peer=0x" + Integer.toHexString(peerHandle) + ", peerHandle=0x" + Integer.toHexString(peerBufHandle));
    }

    public void closeBook(){
        if(peerVerbose == 1) Log.d(LOG_TAG,"close: " + mPath);
        // The native close runs before the asset descriptor it was reading from is closed.
        close();

        if(assetFd != null){
            try {
                assetFd.close();
            } catch (IOException e) {
                if(mVerbose) e.printStackTrace();
            }
        }

        // Recycling frees the cached pixel memory, and nulling the fields means a later getScroop
        // or getThumbnail will decode again.
        if(scroop!=null){
            scroop.recycle();
            scroop = null;
        }
        if(thumbnail!=null){
            thumbnail.recycle();
            thumbnail = null;
        }
    }

    private void getHeader() throws Exception{
        // read header information
        getHeaderInfo();
        // Example: a header value "120" gives totalPage 120.
        totalPage = Integer.parseInt(tcTotalPage);
        if(tcStich.charAt(0)=='L') Stich = true;

        // index for each page
        mPageIndex = getEBIndex();

        if(peerVerbose == 1) Log.d(LOG_TAG,"getHeader OK:BookName=" + tcBookName);
    }


    /**
     * Returns 0 when there is no index, when pagenum is negative, or when a lookup throws. A page
     * past the end clamps to the last entry: with 10 entries, pagenum 12 reads mPageIndex[9].
     */
    public int getIndex(int pagenum) {
        int n = 0;

        try {
            if (mPageIndex != null && pagenum >= 0) {
                if (pagenum >= mPageIndex.length) {
                    n = mPageIndex[mPageIndex.length - 1]; // should not happen
                } else {
                    n = mPageIndex[pagenum]; // may throw exception
                }
            }

        }catch(Exception ex){
            if(mVerbose) ex.printStackTrace();
        }
        return(n);
    }
    // get Page number from index (totalPage if no page matches)
    public int getPageIndex(int index) {
        // Stays 0 when no index has been loaded.
        int page = 0;

        if(mPageIndex!=null){
            page = totalPage;
            // Linear search for the first page whose index entry is at least the given index.
            // Example: entries {0, 5, 9} with totalPage 3 give page 2 for index 6 and page 3
            // (totalPage) for index 10.
            for(int i=0;i<totalPage;i++) {
                if(index <= mPageIndex[i]) {
                    page = i;
                    break;
                }
            }
        }
        return page;
    }

    /**
     * Asset paths are read through AssetManager with ACCESS_BUFFER; other paths are read from the
     * file system through a buffered stream.
     */
    private void checkHeader(Context context) throws FileNotFoundException, IOException {

        InputStream ins;
        if(mPath.startsWith(ANDROID_ASSETS)){
            AssetManager assets = context.getAssets();
            String assetsFileName = mPath.substring(ANDROID_ASSETS.length());
            if(mVerbose) Log.d(LOG_TAG, "open assets: [" + assetsFileName + "]");
            ins = assets.open(assetsFileName,AssetManager.ACCESS_BUFFER);
        }else{
            ins = new BufferedInputStream(new FileInputStream(mPath));
        }

        byte[] header = new byte[HEADER_LEN];
        int count = ins.read(header,0,HEADER_LEN);
        ins.close();
        if(count < HEADER_LEN){
            if(mVerbose) Log.e(LOG_TAG, "Error on checkHeader: couldn't read");
            throw new IOException("Failed to read header bytes");
        }

        // check signature[0..15]
        String sig = new String(header,0,16,"ISO-8859-1");
        if(mVerbose) Log.d(LOG_TAG,"Signature: [" + sig + "]");

        // Only the tag prefix is compared, so the remaining bytes of the 16-byte field may hold
        // anything.
        if(!sig.startsWith(EBIJA_TAG)){
            if(mVerbose) Log.e(LOG_TAG, "Error on checkHeader: signature not found");
            throw new IOException("No Signature found on book file");
        }

        if(mVerbose) Log.d(LOG_TAG,"checkHeader: OK to check header");
    }

    /**
     * Multi-line dump of the path and header fields for logging; chapter lines appear only when
     * chapters is set, with each name decoded through getName.
     */
    @Override
    public String toString(){

        StringBuffer tmp = new StringBuffer();

        tmp.append("BookFile:[");
        tmp.append(mPath);
        tmp.append("]");

        tmp.append("\ntcBookName:[");
        tmp.append(tcBookName);
        tmp.append("]");
        tmp.append("\ntcBookNameK:[");
        tmp.append(tcBookNameK);
        tmp.append("]");
        tmp.append("\ntcSeriesName:[");
        tmp.append(tcSeriesName);
        tmp.append("]");
        tmp.append("\ntcSeriesNameK:[");
        tmp.append(tcSeriesNameK);
        tmp.append("]");
        tmp.append("\ntcWriterName:[");
        tmp.append(tcWriterName);
        tmp.append("]");
        tmp.append("\ntcWriterNameK:[");
        tmp.append(tcWriterNameK);
        tmp.append("]");
        tmp.append("\ntcPublisherName:[");
        tmp.append(tcPublisherName);
        tmp.append("]");
        tmp.append("\ntcPublisherNameK:[");
        tmp.append(tcPublisherNameK);
        tmp.append("]");
        tmp.append("\ntcBookClassID:[");
        tmp.append(tcBookClassID);
        tmp.append("]");
        tmp.append("\ntcBookDate:[");
        tmp.append(tcBookDate);
        tmp.append("]");
        tmp.append("\ntcLanguage:[");
        tmp.append(tcLanguage);
        tmp.append("]");
        tmp.append("\ntcISBN:[");
        tmp.append(tcISBN);
        tmp.append("]");
        tmp.append("\ntcRedistID:[");
        tmp.append(tcRedistID);
        tmp.append("]");
        tmp.append("\ntcBookID:[");
        tmp.append(tcBookID);
        tmp.append("]");
        tmp.append("\nStich:[");
        tmp.append(Stich);
        tmp.append("]");
        tmp.append("\nBookInfo:[");
        tmp.append(tcBookInfo);
        tmp.append("]");

        if(chapters != null){
            for(EBookChapter chapter : chapters) {
                tmp.append("\nChapter:[");
                tmp.append(chapter.mIndex);
                tmp.append(":");
                tmp.append(chapter.getName());
                tmp.append("]");
            }
        }

        return tmp.toString();
    }


    /**
     * Synchronized so only one page decode runs at a time on this book. num is accepted from 0 to
     * totalPage inclusive, and samplesize becomes inSampleSize: 2 decodes at half width and
     * height. Any Exception or OutOfMemoryError gives null.
     */
    public synchronized Bitmap getPage(int num, int samplesize){
        Bitmap bitmap = null;
        if(num < 0 || num > totalPage ) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = samplesize;

            ByteBuffer bbuf = getImage(num);
            if(bbuf == null){
                if(peerVerbose == 1) Log.e(LOG_TAG,"getPage: error getting bitmap on native");
                return null;
            }
            // Wraps the buffer so BitmapFactory can decode it as a stream.
            ByteBufferInputStream bin = new ByteBufferInputStream(bbuf);
            if(peerVerbose == 1) Log.d(LOG_TAG,"getPage:bin len=" + bin.available());

            bitmap = BitmapFactory.decodeStream(bin, null, options);

            bin.close();
            if(peerVerbose == 1) Log.d(LOG_TAG, String.format("returning BMP %d x %d (Density:%d)", bitmap.getWidth(), bitmap.getHeight(), bitmap.getDensity()));
        }catch(Exception e){
            bitmap = null;
        }catch(OutOfMemoryError e){
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Returns null when the native side gives no bytes for the requested type.
     */
    private Bitmap prepareThumbs(int image_type_thumbnail){
        Bitmap bmp = null;
        byte[] imgArr = null;

        imgArr = getSubImage(image_type_thumbnail);
        if(imgArr != null){
            if(peerVerbose == 1) Log.d(LOG_TAG,"getThumbs:len=" + imgArr.length);
            bmp = BitmapFactory.decodeByteArray(imgArr, 0, imgArr.length,null);
            if(peerVerbose == 1) Log.d(LOG_TAG,"getThumbs:bmp " + "" + bmp.getWidth() + " x " + bmp.getHeight());
            imgArr = null;
        }
        return bmp;
    }

    /**
     * Cached after the first non-null result; a null result is requested again on the next call.
     */
    public Bitmap getScroop(){
        if(scroop == null){
            scroop = prepareThumbs(IMAGE_TYPE_SCROOP);
        }
        return scroop;
    }

    public Bitmap getThumbnail(){
        if(thumbnail == null){
            thumbnail = prepareThumbs(IMAGE_TYPE_THUMBNAIL);
        }
        return thumbnail;
    }

}
