/*
 * Holds one row of the BOOK_EXTRA_STATE table, the book key and its download state, built from a
 * query cursor by from(). Equality and hashing use only the uri, so two objects with different
 * states for the same key compare equal. isDownloadCompleted reports whether the state is 3, the
 * value the manager writes when a download finishes.
 */
package jp.zensatec.ebireader.db;

import android.database.Cursor;

import jp.zensatec.ebireader.Build;

//SQliteテーブルBOOK_EXTRA_STATE（URI,状態） :状態（０：不明、１：ダウンロード中、３：完了）

public class BookExtraData {
	/** EBI Uri**/
	String uri;
	/** ダウンロード状態 **/
	int state;
	
	protected BookExtraData(){
		
	}

	public boolean isDownloadCompleted() {
		// 3 matches STATE_DOWNLOAD_FIINISHED in the manager, so states 0 (unknown) and 1 (in
		// progress) both give false.
		return state ==  3;
	}

	public String getUri() {
		return uri;
	}

	
	@Override
	public boolean equals(Object o){
		if(this == o){
			return true;
		}
		if(o == null || getClass() != o.getClass() ){
			return false;
		}
		BookExtraData that = (BookExtraData)o;
		if(uri != null ? !uri.equals(that.uri) : that.uri != null){
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode(){
		return uri != null ? uri.hashCode() : 0;
	}
	
	/**
	 * Reads the current row by column name, so the caller must have moved the cursor onto a row
	 * first. Any exception while reading gives null rather than a half-filled object.
	 */
	public static BookExtraData from(Cursor cursor){
		try{
			BookExtraData data = new BookExtraData();
			data.uri = cursor.getString(cursor.getColumnIndex(BookExtraDataManager.DB_KEY)); 
			data.state = cursor.getInt(cursor.getColumnIndex(BookExtraDataManager.DB_VALUE_DOWNLOAD_STATE));
			return data;
		}catch(Exception e){
			if(Build.VERBOSE) e.printStackTrace();
			return null;
		}			
	}
}
