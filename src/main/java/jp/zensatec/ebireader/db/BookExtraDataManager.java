/*
 * Stores per-book download state and resume data in the SQLite file book_extra.db, which has one
 * table for each. State changes and resume records are wrapped in Runnables and queued on a
 * one-thread executor, so they run in the order they were submitted, off the caller's thread. Each
 * task opens its own Helper and database and closes it when done. State keys are reduced by
 * wrapUri, while resume keys are the address with its query removed. load either runs on the
 * caller's thread or waits up to 30 seconds on the executor, and hasDownload always reads on the
 * caller's thread.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;

public class BookExtraDataManager {
	
	static final String TAG = BookExtraDataManager.class.getSimpleName();
	
	
	static final String DATABASE_FILE_NAME = "book_extra.db";
	
	/** データベースバージョン */
	static final int DATABASE_VERSION = 2;	
	
	static final String TABLE_NAME_EXTRASTATE = "BOOK_EXTRA_STATE";
	static final String TABLE_NAME_RESUME = "BOOK_DOWNLOAD_RESUME";
	
	/** ステート　：不明 */
	static final int STATE_UNKNOWN = 0;
	
	/** ステート　：ダウンロード中 */
	static final int STATE_DOWNLOAD_PROGRESS = 1;
	
	/** ステート　：ダウンロード終了 */
	static final int STATE_DOWNLOAD_FIINISHED = 3;
	
	
	/**
	 * Primary key in both tables: the state table stores the wrapUri result and the resume table
	 * stores the query-stripped address.
	 */
	static final String DB_KEY = "BOOK_URI";
	static final String DB_VALUE_DOWNLOAD_STATE = "DOWNLOAD_STATE";
	static final String DB_VALUE_LOCAL_PATH = "LOCAL_PATH";
	static final String DB_VALUE_CONTENT_LENGTH = "CONTENT_LEN";
	static final String DB_VALUE_DOWNLOAD_LENGTH = "DOWNLOAD_LEN";	
	
	/** データベース作成、アップグレード時使用 */
	public static final String CREATE_STATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EXTRASTATE +
			"(" +
			DB_KEY + " TEXT PRIMARY KEY NOT NULL UNIQUE, " +
			DB_VALUE_DOWNLOAD_STATE + " INTEGER NOT NULL " +
			")";
	
	/**
	 * Lengths default to 0, so a row inserted without them reads back 0 in hasDownload.
	 */
	public static final String CREATE_RESUME_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_RESUME +
			"(" +
			DB_KEY + " TEXT PRIMARY KEY NOT NULL UNIQUE, " +
			DB_VALUE_LOCAL_PATH + " TEXT, " +
			DB_VALUE_CONTENT_LENGTH + " INTEGER DEFAULT 0, " +
			DB_VALUE_DOWNLOAD_LENGTH + " INTEGER DEFAULT 0 " +
			")";

	/**
	 * Suffixes removed by wrapUri and tried in turn by isOldFileExist.
	 */
	private static final String[] LOCAL_FILE_EXISTS = new String[]{".ebi",".ebix",".ebipre"};
	static final String[] LOAD_COLUMNS = new String[]{ DB_KEY,DB_VALUE_DOWNLOAD_STATE};
	static final String[] RESUME_COLUMNS = new String[]{ DB_KEY,DB_VALUE_LOCAL_PATH,DB_VALUE_CONTENT_LENGTH,DB_VALUE_DOWNLOAD_LENGTH};
	
	class ExtraDataCommiter implements Runnable{
		
		int downloadState = STATE_UNKNOWN;
		String bookUri;
										
		public ExtraDataCommiter(int state, String bookUri){
			this.downloadState = state;
			this.bookUri = bookUri;
		}
		
		/**
		 * Upsert: insertOrThrow fails on a primary-key conflict when the key already has a row,
		 * and the update then overwrites that row's state. For example, calling onDownloadStart
		 * and then onDownloadFinished for one book leaves a single row whose state has gone from 1
		 * to 3.
		 */
		private void insertOrUpdate(SQLiteDatabase writable) throws SQLException {
			ContentValues values = new ContentValues();
			values.put(DB_KEY, bookUri.toString());
			values.put(DB_VALUE_DOWNLOAD_STATE, downloadState);
			try{
				writable.insertOrThrow( TABLE_NAME_EXTRASTATE, null, values);
			}catch(SQLException e){
				writable.update( TABLE_NAME_EXTRASTATE, values, DB_KEY + "=?" , new String[]{ bookUri });
			}
		}

		@Override
		public void run() {
			SQLiteDatabase writable = null;
			try{
				try{
					// A new Helper and connection for each task; the finally block closes the
					// connection even when the write fails.
					writable = new Helper(null, DATABASE_VERSION).getWritableDatabase();
					insertOrUpdate(writable);
				}catch(Exception e){
					if(Build.VERBOSE){
						e.printStackTrace();
					}
				}
			}finally{
				Utils.close(writable);
			}
		}
	}
	
	/**
	 * データベースに再開情報を登録
	 */
	class DownloadDataCommiter implements Runnable{
		
		String bookUri;
		ContentValues values = new ContentValues();
										
		public DownloadDataCommiter(String bookUri, String localPath, int contentLength, int downloadLength){
			this.bookUri = bookUri;
			values.put(DB_KEY, bookUri);
			// Columns left out fall back to their defaults on insert and keep their stored values
			// on update. For example, recordDownload(uri, null, 0, 500) on an existing row changes
			// only DOWNLOAD_LEN.
			if(localPath != null)values.put(DB_VALUE_LOCAL_PATH, localPath);
			if(contentLength > 0)values.put(DB_VALUE_CONTENT_LENGTH, contentLength);
			if(downloadLength > 0)values.put(DB_VALUE_DOWNLOAD_LENGTH, downloadLength);
		}
		
		private void insertOrUpdate(SQLiteDatabase writable) throws SQLException {
			try{
				writable.insertOrThrow( TABLE_NAME_RESUME, null, values);
			}catch(SQLException e){
				writable.update( TABLE_NAME_RESUME, values, DB_KEY + "=?" , new String[]{ bookUri });
			}
		}

		@Override
		public void run() {
			SQLiteDatabase writable = null;
			try{
				try{
					writable = new Helper(null, DATABASE_VERSION).getWritableDatabase();
					insertOrUpdate(writable);
				}catch(Exception e){
					if(Build.VERBOSE){
						e.printStackTrace();
					}
				}
			}finally{
				Utils.close(writable);
			}
		}
	}	
	
	
	/**
	 * data stays null when no row matches or the read fails. finished is set in finally so that a
	 * waiting caller can tell the run has ended.
	 */
	class ExtraDataLoader implements Runnable{
		
		String uri;
		BookExtraData data;
		
		boolean finished = false;
												
		public ExtraDataLoader(String uri){
			this.uri = uri;
		}


		@Override
		public void run() {
			SQLiteDatabase readable = null;
			try{
				try{
					readable = new Helper(null, DATABASE_VERSION).getReadableDatabase();
					final Cursor cursor = readable.query(TABLE_NAME_EXTRASTATE, LOAD_COLUMNS,  DB_KEY  + "=?",  new String[]{ uri }, null, null, null);
					if(cursor != null && cursor.moveToFirst()){
						data = BookExtraData.from(cursor);
						cursor.close();
					}else{
						cursor.close();
					}
				} catch(Exception e){
					if(Build.VERBOSE){
						e.printStackTrace();
					}
				}
			}finally{
				Utils.close(readable);
				finished = true;
			}
		}
	}	
	
	class Helper extends SQLiteOpenHelper {
		
        public Helper(SQLiteDatabase.CursorFactory factory, int version) {
			// Uses the outer manager's application context, so every Helper opens the same
			// database file.
			super(BookExtraDataManager.this.context, DATABASE_FILE_NAME, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(CREATE_STATE_TABLE);
        	db.execSQL(CREATE_RESUME_TABLE);
        }

		@Override
        public void onUpgrade(SQLiteDatabase dbobj, int oldVersion, int newVersion) {
        	dbobj.execSQL(CREATE_STATE_TABLE);
        	dbobj.execSQL(CREATE_RESUME_TABLE);
        }

	}	
	
	static private BookExtraDataManager instance;
	
	final Context context;
	
	/** DB処理を順番に実行する単一スレッドのエグゼキュータ */	
	private final Executor taskExecutor;
	
	final String packageName;
	
	protected BookExtraDataManager(Context context){
		// Holding the application context keeps the singleton from retaining a shorter-lived
		// context.
		this.context = context.getApplicationContext();
		// One worker thread and an unbounded queue run tasks strictly one at a time and in
		// submission order. As a result, a state write queued before a queued load is applied
		// before that load reads.
		taskExecutor = new ThreadPoolExecutor(1,1,15000, TimeUnit.MILLISECONDS,new LinkedBlockingQueue());
    	packageName = context.getPackageName();
	}
	
	/**
	 * Reduces a path to the key used in BOOK_EXTRA_STATE. Each suffix is tested once, in list
	 * order, against the already shortened string. Example: "/x/jp.zensatec/abc/def.ebi.part"
	 * loses ".part", then ".ebi". The segment after "/jp.zensatec/" is "abc/def", which has more
	 * than one part, so the uri becomes BOOK_DIR + "/abc" and the key is "abc". Every file under
	 * one subdirectory therefore shares one key.
	 */
	private static String wrapUri(String uri){
		// Asset paths are used as keys unchanged.
		if(uri.startsWith("/assets/")){
			return uri;
		}
		for(String ext : Arrays.asList(".part",".tmp", ".page", ".pmag")){
			if(uri.endsWith(ext)){
				uri = uri.substring(0, uri.length() - ext.length());
			}
		}
		for(String ext : LOCAL_FILE_EXISTS){
			if(uri.endsWith(ext)){
				uri = uri.substring(0, uri.length() - ext.length());
			}
		}
		final String TEST_PATH = "/jp.zensatec/";
		
		String basePath;
		String subDir;
		final int pos = uri.indexOf(TEST_PATH);
		if(pos > 0){
			final int endpos = pos + TEST_PATH.length();
			basePath = Build.BOOK_DIR;
			subDir = uri.substring(endpos);
			String[] paths = subDir.split(File.separator);
			if(paths.length > 1){
				subDir = paths[0];
				uri =  basePath+File.separator+subDir;
			}
		}
		// Without the marker segment, the key is the last path segment; for example,
		// "/sd/books/foo.ebi" becomes "foo".
		final int sl =uri.lastIndexOf(File.separator);
		return uri.substring(sl+1);
	}
	
	/**
	 * True when the path itself, or the path with any of the three suffixes appended, is a regular
	 * file.
	 */
	private boolean isOldFileExist(String uri){
		if(new File(uri).isFile()){
			return true;
		}
		for(String suffix : LOCAL_FILE_EXISTS){
			if(new File(uri+suffix).isFile()){
				return true;
			}
		}
		return false;
	}
	
    public BookExtraData load(String uri, boolean current){
    	uri = wrapUri(uri);
    	// Monitor shared between the caller and the loader; the override notifies it after
    	// super.run, whether or not the run threw.
    	final Object obj = new Object();
    	ExtraDataLoader loader = new ExtraDataLoader(uri){

			@Override
			public void run() {
				try{
					super.run();
				}catch(Exception e){}
				synchronized(obj){
					obj.notifyAll();
				}
			}
    		
    	};
    	
    	// With current set, the read runs on the caller's thread and skips the queue, so it is not
    	// ordered after writes that are still pending.
    	if(current){
    		try{
    			loader.run();
    		}catch(Exception e){
    			return null;
    		}
    	}else{    	
	    	taskExecutor.execute(loader);
	    	synchronized(obj){
	    		try{
	    			// The finished check avoids waiting when the loader is already done. On a
	    			// timeout, loader.data is still null and load returns null.
	    			if(!loader.finished) obj.wait(30000);
	    		}catch(Exception e){}
	    	}
    	}
    	return loader.data;
    }

    
    /**
     * DBに情報がない場合、xxx.ebiが指定のuriから参照されれば取得されたものだと判断する
     * @param uri 取得されているファイルのパス
     * @return 有効なBookExtraDataの有無を返す
     * @throws なし
     */
    public boolean isDownloadCompleted(String uri){
    	final String lookup = uri;
    	uri =wrapUri(uri);
    	if(Build.VERBOSE) Log.d(TAG, "isDownloadCompleted ? :: " + uri + " / " + lookup);
    	// After wrapUri, only asset paths still start with "/assets/".
    	if(uri.startsWith("/assets/")){
    		return true;
    	}
    	// With no stored row, completion falls back to whether a file exists at the original path.
    	// A row in state 0 or 1 gives false even if such a file exists.
    	BookExtraData data =  load(uri,true);
    	if(data == null){
    		if(isOldFileExist(lookup)){
    			return true;
    		}
    		return false;
    	}else{
    		return data.isDownloadCompleted();
    	}
    }
    
        
    public void onDownloadFailed(String uri){
    	final String lookup = uri;
    	uri =wrapUri(uri);
    	if(Build.VERBOSE) Log.d(TAG, "onDownloadFailed :: " + uri + " / " + lookup);
    	// Writes state 0, so a later isDownloadCompleted finds a row and returns false instead of
    	// checking the file.
    	ExtraDataCommiter commiter = new ExtraDataCommiter(STATE_UNKNOWN, uri);
    	taskExecutor.execute(commiter);	
    }
    public void onDownloadStart(String uri){
    	final String lookup = uri;
    	uri =wrapUri(uri);
    	if(Build.VERBOSE) Log.d(TAG, "onDownloadStart :: " + uri + " / " + lookup);
    	ExtraDataCommiter commiter = new ExtraDataCommiter(STATE_DOWNLOAD_PROGRESS, uri);
    	taskExecutor.execute(commiter);
    }
    
    /**
     * ダウンロード終了を通知
     * @param uri
     * @throws なし
     */
    public void onDownloadFinished(String uri){
    	final String lookup = uri;
    	uri =wrapUri(uri);
    	if(Build.VERBOSE) Log.d(TAG, "onDownloadFinished :: " + uri + " / " + lookup);
    	ExtraDataCommiter commiter = new ExtraDataCommiter(STATE_DOWNLOAD_FIINISHED, uri);
    	taskExecutor.execute(commiter);
    }
    
    
    /**
     * データベースに再開情報を登録
     * @param uri
     * @param localPath
     * @param contentLength
     * @param downloadLength
     * @throws なし
     */
    public void recordDownload(String uri, String localPath, int contentLength, int downloadLength){
    	// クエリ部分を除いたアドレスをキーにする
    	if(uri.contains("?")){
    		uri = uri.substring(0,uri.indexOf('?'));
    	}
    	if(Build.VERBOSE) Log.d(TAG, "recordDownload :: " + uri + " / " + localPath +" / " + contentLength +" " + downloadLength);
    	DownloadDataCommiter commiter = new DownloadDataCommiter(uri, localPath ,contentLength, downloadLength);
    	taskExecutor.execute(commiter);    	
		
	}

    /**
     * データベースに存在するDLファイル情報と合致するか確認  
     * @param uri
     * @param localPath
     * @param contentLength
     * @return 合致する場合はダウンロード済みのサイズ、それ以外は0
     * @throws なし
     */
    public int hasDownload(String uri, String localPath, int contentLength){
    	// クエリ部分を除いたアドレスをキーにする
    	if(uri.contains("?")){
    		uri = uri.substring(0,uri.indexOf('?'));
    	}
    	if(Build.VERBOSE)Log.d(TAG, "hasDownload :: " + uri + " / " + localPath +" / " + contentLength);
    	
 		SQLiteDatabase readable = null;
		try{
			// Reads on the caller's thread, not through the executor, so a recordDownload that is
			// still queued may not be visible yet.
			Helper helper = new Helper(null, DATABASE_VERSION);
			String localFile = null;
			File downloadFile = null;
			int downloadLength = 0;
			try{
				readable = helper.getReadableDatabase();
				final Cursor cursor = readable.query(TABLE_NAME_RESUME, RESUME_COLUMNS,  DB_KEY  + "=?",  new String[]{ uri }, null, null, null);

				if(cursor != null && cursor.moveToFirst()){
					localFile = cursor.getString(cursor.getColumnIndex(DB_VALUE_LOCAL_PATH));
					int contentLen = cursor.getInt(cursor.getColumnIndex(DB_VALUE_CONTENT_LENGTH));
					// A different local path or content length, or a stored null path, means the
					// recorded progress belongs to another download, so 0 is returned.
					if(localFile == null || !localFile.equals(localPath) || contentLength != contentLen){
						cursor.close();
						return 0;
					}
					downloadLength = cursor.getInt(cursor.getColumnIndex(DB_VALUE_DOWNLOAD_LENGTH));
					if(Build.VERBOSE) Log.d(TAG, "check downloadFile :: " + localPath + " / " + downloadLength);
					downloadFile = new File(localPath);
					if(downloadFile.exists()){
						if(Build.VERBOSE)Log.d(TAG, "valid file exists: "+downloadLength+" "+downloadFile.length());
						// Resumes only when the recorded length equals the file's actual size.
						// With 500 recorded, a 500-byte file gives 500, while a 600-byte file or a
						// missing file gives 0.
						if(downloadLength == downloadFile.length()){
							cursor.close();
							return downloadLength;
						}
					}
					cursor.close();
					return 0;
				}else{
					if(Build.VERBOSE)Log.d(TAG, "hasDownload: no record matched");
					cursor.close();
					return 0;
				}
				
			} catch(Exception e){
				if(Build.VERBOSE){
					e.printStackTrace();
				}
				return 0;
			}
		}finally{
			Utils.close(readable);
		}
    }
    
	/**
	 * Double-checked lazy creation: only the first caller's context is used, and later contexts
	 * are ignored.
	 */
	public static BookExtraDataManager getInstance(Context context){
		if(instance == null){
			synchronized (BookExtraDataManager.class) {
				if(instance == null){
					instance = new BookExtraDataManager(context);
					
				}
			}
		}
		return instance;
	}
}
