/*
 * Holds one book entry for the bookshelf as public fields. A subset of them round-trips through a
 * Bundle: the Bundle constructor reads the same ARG keys that toBundle writes. Fields from
 * localCount onward are not carried, so they keep their defaults after a round trip.
 */
package jp.zensatec.ebireader.bookshelf;

import android.os.Bundle;

public class ListItemBook {
	/**
	 * Each key must match between the Bundle constructor and toBundle, or a value written by one
	 * is not found by the other.
	 */
	private static final String ARG_FLAGS = "flag";
	private static final String ARG_IS_LOCAL = "isLocal";
	private static final String ARG_EXPIRE_TIME = "expireTime";
	private static final String ARG_TITLE = "title";
	private static final String ARG_SPINE = "spine";
	private static final String ARG_THUMBNAIL = "thumbnail";
	private static final String ARG_AUTHOR = "author";
	private static final String ARG_READ = "readDone";
	private static final String ARG_BOOKMARK = "bookmark";
	private static final String ARG_BOOKID = "bookId";
	private static final String ARG_NODOWNLOAD = "noDownload";
	private static final String ARG_FOLDER = "mFolder";
	private static final String ARG_PUBLISHER = "publisher";
	private static final String ARG_BOOKSKU = "bookSKU";
	private static final String ARG_PURCHASE = "purchase";
	private static final String ARG_SAMPLESKU = "sampleSKU";

	public String title;
	public String bookID;
	public String author;
	public String thumbnail;
	public String spineURL;
	public boolean bookmark;
	public boolean readDone;
	public int folder;
	public boolean noDownload;
	public int flags;
	public String publisher;
	public boolean isLocal;
	public String expireTime;
	/**
	 * Defaults to true only for the no-argument constructor. The Bundle constructor overwrites it,
	 * and a missing key there gives false.
	 */
	public boolean purchase = true;
	public String bookSKU;
	public String sampleSKU;

	/**
	 * This field and those below it are absent from the Bundle keys, so they are not copied
	 * through a Bundle.
	 */
	public int localCount;

	public String bookInfo;

	public int currentPage;

	public int totalPage;

	public int titleId;
	public String volumeTitle;
	public int volumeCount;

	public int authorId;
	public String authorTitle;
	public int authorSeriesCount;
	public int authorVolumeCount;

	public String seriesID;

	public ListItemBook() {
	}

	/**
	 * Any missing key yields the Bundle default: null for strings, 0 for ints, false for booleans.
	 */
	public ListItemBook(Bundle bundle) {
		bookID = bundle.getString(ARG_BOOKID);
		title = bundle.getString(ARG_TITLE);
		author = bundle.getString(ARG_AUTHOR);
		thumbnail = bundle.getString(ARG_THUMBNAIL);
		spineURL = bundle.getString(ARG_SPINE);
		bookmark = bundle.getBoolean(ARG_BOOKMARK);
		readDone = bundle.getBoolean(ARG_READ);
		folder = bundle.getInt(ARG_FOLDER);
		noDownload = bundle.getBoolean(ARG_NODOWNLOAD);
		flags = bundle.getInt(ARG_FLAGS);
		publisher = bundle.getString(ARG_PUBLISHER);
		isLocal = bundle.getBoolean(ARG_IS_LOCAL);
		expireTime = bundle.getString(ARG_EXPIRE_TIME);
		purchase = bundle.getBoolean(ARG_PURCHASE);
		bookSKU = bundle.getString(ARG_BOOKSKU);
		sampleSKU = bundle.getString(ARG_SAMPLESKU);
	}

	/**
	 * Package-private. It writes every field that the Bundle constructor reads, under the same
	 * keys.
	 */
	Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_BOOKID, bookID);
		bundle.putString(ARG_TITLE, title);
		bundle.putString(ARG_AUTHOR, author);
		bundle.putString(ARG_THUMBNAIL, thumbnail);
		bundle.putString(ARG_SPINE, spineURL);
		bundle.putBoolean(ARG_BOOKMARK, bookmark);
		bundle.putBoolean(ARG_READ, readDone);
		bundle.putInt(ARG_FOLDER, folder);
		bundle.putInt(ARG_FOLDER, folder);
		bundle.putBoolean(ARG_NODOWNLOAD, noDownload);
		bundle.putInt(ARG_FLAGS, flags);
		bundle.putString(ARG_PUBLISHER, publisher);
		bundle.putBoolean(ARG_IS_LOCAL, isLocal);
		bundle.putString(ARG_EXPIRE_TIME, expireTime);
		bundle.putBoolean(ARG_PURCHASE, purchase);
		bundle.putString(ARG_BOOKSKU, bookSKU);
		bundle.putString(ARG_SAMPLESKU, sampleSKU);
		return bundle;
	}
}
