/*
 * Reconciles the local book table with the server's lists and trims stored book files. synchronize
 * sends the books matching SYNC_EXCLUDE as tab-joined parallel lists to
 * EBITrunkClient.synchronizeIntegration, records the sync time, and deletes the rows the server
 * marks "del". It then does the same for books matching SYNC_HONTSUKU through
 * synchronizePhotobook. Each syncLocalBook pass also clears the ECBook table. With cleanstorage
 * set, files in BOOK_DIR that match no remaining book row are then removed. The stored sync time,
 * in seconds, lets checkAndDeleteAllLocal wipe synced rows once Build.SYNC_TIMEOUT has elapsed
 * without a sync.
 */
package jp.zensatec.ebireader.net;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookECBook;
import jp.zensatec.ebireader.prefs.SettingsMain;

public class TrunkSyncFunc {
	private static final String LOG_TAG = "TrunkSyncFunc";

	/**
	 * Selects downloaded, unflagged rows outside folder 3 whose bookId matches neither pattern;
	 * checkAndDeleteAllLocal deletes by this same clause.
	 */
	public static final String SYNC_EXCLUDE = "(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%')";	
	public static final String SYNC_FREEBOOK = "(folder_id = 3 AND downloadDate <> 0)";
	public static final String SYNC_HONTSUKU = "(downloadDate <> 0  AND bookId LIKE 'JPN-PHB-%')";

	/**
	 * fileName is read only by cleanLocalFiles; the other methods read bookId and trunkID.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		"bookId",
		"fileName",
		"trunkID",

	};

	Context mContext;
	public TrunkSyncFunc(Context c)
	{
		mContext = c;
	}

	public void synchronize(boolean cleanstorage) throws EBITrunkException
	{
		long start = SystemClock.elapsedRealtime();
		if(Build.VERBOSE)Log.d(LOG_TAG,"TrunkSyncFunc starts");

		EBITrunkClient ebiclient = new EBITrunkClient(mContext);
		
		List<Map<String,String>> eebooks = null;
		// Indices 0 to 3 hold ids, statuses, trunk ids and flags; a null result means no rows or a
		// failed query, and then no server call is made.
		List<String>[] localbooks = TrunkSyncFunc.getLocalBooks(mContext);
		if(localbooks!=null) {
			int localCount = localbooks[0].size();
			// Joining keeps position i aligned across all four strings; for example, two books
			// give "A\tB", "XX\tXX", "0\t7" and "0\t0".
			String p_bookid = TextUtils.join("\t",localbooks[0]);
			String p_status = TextUtils.join("\t",localbooks[1]);
			String p_trunkID = TextUtils.join("\t",localbooks[2]);
			String p_flag = TextUtils.join("\t",localbooks[3]);
			eebooks = ebiclient.synchronizeIntegration(localCount, p_bookid, p_trunkID, p_status, p_flag,null);
		}

		//update last sync time even if result is null.
		TrunkSyncFunc.updateSyncTime(mContext,0);
	
		if(eebooks!=null ) {
			TrunkSyncFunc.syncLocalBook(mContext, eebooks);
		}
		
		List<Map<String,String>> phbooks = null;
		List<String> localFreeBooks = TrunkSyncFunc.getLocalPhotoBooks(mContext);
		if(localFreeBooks!=null) {
			// Photo books are sent as a count and tab-joined ids only.
			phbooks = ebiclient.synchronizePhotobook(localFreeBooks.size(),TextUtils.join("\t",localFreeBooks));
		}
		if(phbooks!=null) {
			TrunkSyncFunc.syncLocalBook(mContext, phbooks);
		}
		
		// Runs after the deletions, so files of removed books no longer match any row and are
		// deleted.
		if(cleanstorage) TrunkSyncFunc.this.cleanLocalFiles();
		if(Build.VERBOSE)Log.d(LOG_TAG,"synchronize takes "+(SystemClock.elapsedRealtime()-start) + " ms");

	}

	
	/**
	 * Rows with a null bookId are skipped in every list so the lists stay aligned; status is
	 * always "XX", flag always "0", and a blank trunkID becomes "0". The fifth array slot is null.
	 */
	public static List<String>[] getLocalBooks(Context c)
	{
		List<String> syncvec_id = new ArrayList<String>();
		List<String> syncvec_status = new ArrayList<String>();
		List<String> syncvec_trunkid = new ArrayList<String>();
		List<String> syncvec_flag = new ArrayList<String>();
		Cursor cursor= null;
		try {
			cursor = c.getContentResolver().query(EBookBook.CONTENT_URI, PROJECTION, SYNC_EXCLUDE, null, null);
			// Returning inside try still reaches finally, which closes the cursor.
			if(cursor == null || cursor.getCount() < 1) return null;
			int ididx = cursor.getColumnIndex("bookId");
			int trunkidx = cursor.getColumnIndex("trunkID");
			while(cursor.moveToNext()){
				String id = cursor.getString(ididx);
				String ti = cursor.getString(trunkidx);
				if(id!=null) {
					syncvec_id.add(id);
					syncvec_status.add("XX");
					if(ti==null || ti.length()<1) ti = Integer.toString(0);
					syncvec_trunkid.add(ti);
					syncvec_flag.add("0");
				}
			}
			return new List[]{ syncvec_id, syncvec_status, syncvec_trunkid, syncvec_flag, null}; 
		
		} catch (Exception e2) {
			if(Build.VERBOSE)e2.printStackTrace();
		} finally {
			Utils.close(cursor);
		}
		return null;
	}

	/**
	 * Returns bookIds matching SYNC_HONTSUKU, or null rather than an empty list when nothing
	 * matches or the query fails.
	 */
	public static List<String> getLocalPhotoBooks(Context c)
	{
		Cursor cursor= null;
		try {
			cursor = c.getContentResolver().query(EBookBook.CONTENT_URI, PROJECTION, SYNC_HONTSUKU, null, null);
			if(cursor == null || cursor.getCount() < 1) return null;
			int ididx = cursor.getColumnIndex("bookId");

			List<String> syncvec_phid = new ArrayList<String>();

			while(cursor.moveToNext()){
				String id = cursor.getString(ididx);
				if(id!=null) syncvec_phid.add(id);
			}
			return syncvec_phid;
		
		} catch (Exception e2) {
			if(Build.VERBOSE)e2.printStackTrace();
		} finally {
			Utils.close(cursor);
		}
		return null;
	}
	/**
	 * Same as getLocalPhotoBooks but filtered by SYNC_FREEBOOK.
	 */
	public static List<String> getLocalFreeBooks(Context c)
	{
		Cursor cursor= null;
		try {
			cursor = c.getContentResolver().query(EBookBook.CONTENT_URI, PROJECTION, SYNC_FREEBOOK, null, null);
			if(cursor == null || cursor.getCount() < 1) return null;
			int ididx = cursor.getColumnIndex("bookId");

			List<String> syncvec_phid = new ArrayList<String>();

			while(cursor.moveToNext()){
				String id = cursor.getString(ididx);
				if(id!=null) syncvec_phid.add(id);
			}
			return syncvec_phid;
		
		} catch (Exception e2) {
			if(Build.VERBOSE)e2.printStackTrace();
		} finally {
			Utils.close(cursor);
		}
		return null;
	}

	/**
	 * Each map's "bookid" and "mode" are read; only mode "del" deletes rows with that bookId, and
	 * other modes are ignored. Returns the total rows deleted. A null list returns 0 without
	 * touching the cache, while an empty list still clears it.
	 */
	public static int syncLocalBook(Context c , List<Map<String,String>> eebooks)
	{
		if(eebooks == null) return 0;
		int delrows =0;		
		for(Map<String,String> m : eebooks ) {
			String bookid = m.get("bookid");
			String mode = m.get("mode");
			if(Build.VERBOSE)Log.d(LOG_TAG,"syncLocalBook: bookid="+bookid + "  mode="+mode);
			if("del".equals(mode)) {
				int delr = c.getContentResolver().delete(EBookBook.CONTENT_URI, "bookId =? ", new String[]{bookid});
				delrows+= delr;
			}
		}
		// always drop the ECBook cache after a sync
		int cacheECBDeleted = c.getContentResolver().delete(EBookECBook.CONTENT_URI, null, null);
		
		if(Build.VERBOSE)Log.d(LOG_TAG,"syncLocalBook: cached ecbook="+cacheECBDeleted);

		return delrows;
	}
	/**
	 * Does nothing while fewer than SYNC_TIMEOUT seconds have passed since the last sync. It also
	 * does nothing when test property "test.sync.nodelete" is "1". Otherwise it deletes every
	 * SYNC_EXCLUDE row and returns the count.
	 */
	public static int checkAndDeleteAllLocal(Context c)
	{
		int timeSync = TrunkSyncFunc.timeSinceSync(c);		
		if(timeSync < Build.SYNC_TIMEOUT) {
			if(Build.VERBOSE)Log.d(LOG_TAG,"syncTime: " +timeSync+" within "+Build.SYNC_TIMEOUT);
			return 0;
		}
		if(Build.VERBOSE)Log.d(LOG_TAG,"checkAndDeleteAll");

		if("1".equals(Build.getTestProperty("test.sync.nodelete"))) return 0;

		int rows = c.getContentResolver().delete(EBookBook.CONTENT_URI,  SYNC_EXCLUDE , null);		
		if(Build.VERBOSE)Log.d(LOG_TAG,"DELETED: "+rows);

		return rows;
	}
	
	/**
	 * Each key is fileName up to its first dot, so "abc.ebix" gives "abc". A BOOK_DIR entry is
	 * kept if it is a directory, its name contains "font" or "tmp", or it contains any key;
	 * everything else is deleted.
	 */
	public void cleanLocalFiles()
	{
		List<String> resp_books = new ArrayList<String>();
		Cursor cursor= null;
		try{
			String order = null;
			String where = "folder_id != 3 AND flags = 0 AND LENGTH(IFNULL(fileURI, '')) > 1";	
			cursor = mContext.getContentResolver().query(EBookBook.CONTENT_URI,PROJECTION,where, null, order);
			// With no matching rows, no files are examined or deleted.
			if(cursor == null || cursor.getCount() < 1) return;
			
			if(Build.VERBOSE)Log.d(LOG_TAG,"cleanLocalFiles: " + cursor.getCount());

			int idx = cursor.getColumnIndex("fileName");
			while(cursor.moveToNext()) {
				String filename = cursor.getString(idx);
				if(filename!=null && filename.length()>0) {
					String key = filename.substring(0,filename.indexOf('.'));
					if(Build.VERBOSE)Log.d(LOG_TAG,"DB fileName="+key);
					resp_books.add(key);
				}
			}
		} finally {
			Utils.close(cursor);
		}

		try {
			if(resp_books.size()>0) {
				File[] files = (new File(Build.BOOK_DIR)).listFiles();
				for(File f: files){
					if(f.isDirectory()) continue;
					if(f.getName().contains("font") || f.getName().contains("tmp")) continue;
					boolean contains = false;
					for(String book: resp_books){
						// Substring matching means key "ab" also keeps "xab.page".
						if(f.getName().contains(book)) {
							contains = true;
						}
					}
					if(Build.VERBOSE)Log.v(LOG_TAG,"cleanLocalFiles: "+f.getName() + " " + contains);
					if(!contains) {
						f.delete();
					}
				
				}
			}
		} catch (Exception e3) {
				if(Build.VERBOSE)e3.printStackTrace();
		}
	
	}
	/**
	 * Returns whole seconds since the stored "sync_time"; with nothing stored, prevSync is 0, the
	 * result is seconds since the epoch, and any timeout check then passes.
	 */
	public static int timeSinceSync(Context c)
	{
		int result=0;
		long now = new Date().getTime() / 1000;
		
		long prevSync = SettingsMain.get(c).getLong("sync_time", 0);
		if(Build.VERBOSE)Log.d(LOG_TAG,"prevSync: "+ prevSync + "  now: "+now);
		result = (int)(now -prevSync);
		return result;
	}
	
	public static void updateSyncTime(Context c, int delay)
	{
		// Stores the current time in seconds plus delay; synchronize passes 0.
		long now = new Date().getTime() / 1000 +delay;
		SettingsMain.edit(c).putLong("sync_time",now).apply();
	}
	
}
