/*
 * Tracks which pages of an EBook have been fetched and downloads missing pages one at a time as
 * HTTP byte ranges. Each page's state is a flag in mReadPageFlag. readPmag restores these flags
 * from a one-byte-per-page file, writePmag saves them back, and readPage sets a flag only after
 * the page's bytes are stored. Bytes go either into the book file at the page's offset or, when
 * bookmask is true, into a separate ".page" file opened in the constructor, so close() must be
 * called once downloading ends. If the primary URL fails, readPage retries the alternate URL and
 * keeps using it for later pages.
 */
package jp.zensatec.ebireader.net;

import android.util.Log;
import android.util.SparseBooleanArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.libebook.book.EBook;

public class PageData {
	
	private static final String LOG_TAG = "PageData";

	private EBook           mEbook;
	private String          mDownloadURL;
	private String          mAlternateURL;
	private Boolean         mUsePageFile;
	/**
	 * Opened only in page-file mode, and shared by every readPage call until close().
	 */
	private RandomAccessFile mRaFile = null;//file is opened at constructor and closed at close();
	/**
	 * Page index to downloaded flag; missing keys read as false.
	 */
	private SparseBooleanArray mReadPageFlag;

	public PageData(EBook eb, String durl, boolean bookmask) throws IOException
	{
		this(eb, durl, null, bookmask);
	}
	
	public PageData(EBook eb, String durl, String alternate, boolean bookmask) throws IOException
	{
		mEbook = eb;
		mDownloadURL = durl;
		mAlternateURL = alternate;
		mUsePageFile = bookmask;
		mReadPageFlag = new SparseBooleanArray(eb.totalPage);
		
		if(bookmask) {
			// The page file sits beside the book file with ".part" swapped for ".page"; mode "rws"
			// creates it if absent and writes content and metadata synchronously.
			String pagefile = eb.mPath.replace(".part", ".page"); 
			mRaFile = new RandomAccessFile(pagefile, "rws");
		}

		if(Build.VERBOSE)Log.d(LOG_TAG,"download="+mDownloadURL+" , pages="+eb.totalPage );
	}

	public boolean isDownloadDone()
	{
		// True only when every index from 0 to totalPage-1 is flagged, so a book with zero pages
		// counts as done.
		for(int i=0; i<mEbook.totalPage; i++) {
			if(!isPageAvailable(i)) return false;
		}
		return true;
	}
	public void close() throws IOException
	{
		// Book-file mode opens and closes its handle inside each readPage call, so only page-file
		// mode has a handle to release here.
		if(mUsePageFile && mRaFile!=null) {
			mRaFile.close();
		}
	}
	public boolean isPageAvailable(int page)
	{
		return mReadPageFlag.get(page);
	}
	public String getDownloadURI()
	{
		return mDownloadURL;
	}

	/**
	 * Returns how many pages the file marks as downloaded; returns 0 and leaves the flags
	 * untouched if neither candidate file exists, its length differs from totalPage, or a short
	 * read occurs.
	 */
	public int readPmag(String ebooklocalpath) throws IOException
	{
		int count=0;
		// For "/d/book.ebix" the first candidate is "/d/book.pmag"; the ".ebix" replacement below
		// is tried only when that file is missing.
		int index = ebooklocalpath.lastIndexOf(".");
		String p = ebooklocalpath.substring(0, index) + ".pmag";
		File f = new File(p);
		if(!f.exists()) {
			p = ebooklocalpath.replace(".ebix", ".pmag");
			f = new File(p);
			if(!f.exists()) return count;
		}

		int sz = (int) f.length();
		if(Build.VERBOSE)Log.d(LOG_TAG,"readPmag: pmag= "+p + " len=" + sz+" "+mEbook.totalPage);
		// The file holds one byte per page, so any other length does not describe this book.
		if(sz!=mEbook.totalPage) return count;

		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			byte[] buffer = new byte[sz];
			int rsize=0;
			int r = 0;
			// A single read may return fewer bytes than requested, so the loop keeps filling the
			// buffer until it is full or the stream ends.
			while( (r = is.read(buffer, rsize, buffer.length - rsize)) > 0 ) {
				rsize += r;
			}
			if(Build.VERBOSE)Log.d(LOG_TAG,"readPmag: read bytes="+rsize);
			if(rsize!=mEbook.totalPage) {
				count=0;
			} else {
				for(int i=0;i<rsize;i++) {
					// Only the byte value 1 marks a downloaded page, and false is stored
					// explicitly, so earlier flags are overwritten.
					boolean b = buffer[i]==1;
					mReadPageFlag.put(i, b);
					if(b) count++;
				}
			}
		} finally {
			Utils.close(is);
		}
		return count;
	}
	public void writePmag(String ebooklocalpath)  throws IOException
	{
		int index = ebooklocalpath.lastIndexOf(".");
		// Uses the same name as readPmag's first candidate, so a later readPmag finds this file.
		String p = ebooklocalpath.substring(0, index) + ".pmag";

		byte [] buf = new byte[mEbook.totalPage];
		int count=0;
		for(int i=0; i<buf.length; i++) {
			if(this.isPageAvailable(i)) {
				count++;
				buf[i]=1;
			} else {
				buf[i]=0;
			}
		}
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(p);
			os.write(buf);
		} finally {
			Utils.close(os);
		}

		if(Build.VERBOSE)Log.d(LOG_TAG,"writePmag: path="+p + " available="+count + " total="+buf.length);
	}
	/**
	 * Returns 0 when the page is already flagged or arrives incomplete, otherwise the byte count
	 * stored.
	 */
	public int readPage(int page) throws IOException
	{
		if(this.isPageAvailable(page)) return 0;
		// pageOffset holds the start and length per page; for example, offset 1000 and length 500
		// request "bytes=1000-1499".
		int offset = mEbook.pageOffset[page][0];
		int sz     = mEbook.pageOffset[page][1];

		byte [] buf = new byte[sz];
		URL uri = null;
		int downloaded=0;

		if(Build.VERBOSE_NET)Log.v(LOG_TAG,"mReadPageFlag="+page+"  off="+offset+"  len="+sz);

		uri = new URL(mDownloadURL);		
		HttpURLConnection conn = null;
		Proxy proxy = null;
		// A proxy is used only in verbose builds that set the test host property, and that proxy
		// also serves the alternate request.
		if(Build.VERBOSE && Build.getTestProperty("test.http.proxy.host")!=null) {
			proxy = new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(
					Build.getTestProperty("test.http.proxy.host"),
					Integer.parseInt(Build.getTestProperty("test.http.proxy.port"))
				)
			);
		}
		
		try {
			if(proxy!=null) {
				conn= (HttpURLConnection)uri.openConnection(proxy);
			} else {
				conn= (HttpURLConnection)uri.openConnection();
			}

			if(conn!=null) {
				conn.setRequestProperty("Range","bytes="+offset+"-"+(offset+sz-1));
				conn.connect();
				// A 206 response holds exactly the range. A plain 200 holds the whole file, so it
				// is accepted only when the page starts at byte 0 and the first sz bytes are the
				// page.
				if((conn.getResponseCode()==200 && offset==0) || conn.getResponseCode()==206) {
					InputStream is=null;
					try {
						is = conn.getInputStream();
						int r=0;
						while( (r = is.read(buf, downloaded, buf.length - downloaded)) > 0 ) {
							downloaded += r;
						}
						if(Build.VERBOSE_NET)Log.v(LOG_TAG,"downloaded="+downloaded);
						
					} finally {
						Utils.close(is);
					}
				} else {
					// unexpected response: fall back to the alternate URL if there is one
					conn.disconnect();
					conn =null;
				}
			} else {
				conn =null;
			}
		} catch(IOException e) {
			if(Build.VERBOSE)e.printStackTrace();
			if(conn!=null) conn.disconnect();
			// With no alternate URL, a connection or read error propagates to the caller.
			if(mAlternateURL==null) throw e;
			conn =null;
		}
		if(conn!=null) conn.disconnect();
		
		// conn is null here only after a non-accepted response or a caught error; a successful
		// read leaves it non-null and skips the retry.
		if(conn==null && mAlternateURL!=null) {
			if(Build.VERBOSE)Log.d(LOG_TAG,"try altURI: "+mAlternateURL);
			// Discards any partial bytes from the failed attempt so the retry fills the buffer
			// from the start.
			downloaded=0;

			URL alturi = new URL(mAlternateURL);
			HttpURLConnection altconn=null;
			try {
				if(proxy!=null) {
					altconn= (HttpURLConnection)alturi.openConnection(proxy);
				} else {
					altconn= (HttpURLConnection)alturi.openConnection();
				}
				if(altconn!=null) {
					altconn.setRequestProperty("Range","bytes="+offset+"-"+(offset+sz-1));
					altconn.connect();
				}

				if((altconn.getResponseCode()==200 && offset==0) || altconn.getResponseCode()==206) {
					InputStream is=null;
					try {
						is = altconn.getInputStream();
						int r=0;
						while( (r = is.read(buf, downloaded, buf.length - downloaded)) > 0 ) {
							downloaded += r;
						}
						if(Build.VERBOSE)Log.v(LOG_TAG,"downloaded="+downloaded);

					} finally {
						Utils.close(is);
					}
					// Later pages go straight to the alternate URL, and getDownloadURI reports it.
					mDownloadURL = mAlternateURL;
				} else {
					throw new IOException("Unknown response: "+altconn.getResponseCode());
				}
			} catch(IOException e) {
				if(Build.VERBOSE)e.printStackTrace();
				if(altconn!=null) altconn.disconnect();
				throw e;
			}
			if(altconn!=null) {
				altconn.disconnect();
			}

		}
		
		// Nothing or only part of the page was received, so the page stays unflagged and will be requested again.
		if(downloaded==0 || downloaded<sz) return 0;
		
		if(!mUsePageFile) {//write to epart
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(mEbook.mPath, "rws");
				raf.seek((long)offset);
				raf.write(buf);
			} finally {
				Utils.close(raf);
			}
		} else {
			// Writes at the page's offset, so the page file mirrors the book layout.
			mRaFile.seek(offset);
			mRaFile.write(buf);
		}
		// Set only after the write succeeds, so a failed write leaves the page to be requested
		// again.
		mReadPageFlag.put(page,true);
		return downloaded;
	}
}
