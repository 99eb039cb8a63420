/*
 * Syncs the cloud folder list, then counts the local books in folder 3 and, when there are none,
 * syncs the free books from the cloud. Every exception is swallowed, and a failed count query
 * leaves count at 0, which still leads to a book sync.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.data.CloudBook;
import jp.zensatec.ebireader.data.CloudFolder;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFilter;

public class CheckCloudFunc {
	
	private static final String LOG_TAG = "CheckCloudFunc";
	
	public static void check(final Activity activity){
		try{
			final CloudFolder cloudFolder = new CloudFolder(activity);
			cloudFolder.syncFolders(true);
			int count = 0;
			Cursor cr = null;
			try{
				// The "count" projection is read as one aggregate value from the first row.
				cr = activity.getContentResolver().query(
					EBookBook.CONTENT_URI
					, new String[]{
						"count",
					}
					, "folder_id=3"
					, null
					, null
				);
				if(cr!=null){
					if(cr.moveToNext()){
						count = cr.getInt(0);
						if (Build.VERBOSE) Log.d(LOG_TAG,"DB freebook count="+count);
					}
				}
			}catch(Exception e){}
			finally{
				Utils.close(cr);
			}
			// The book sync runs only while the folder is empty, so once any book is stored later
			// calls skip it.
			if(count == 0){
				final CloudBook books = new CloudBook(activity);
				books.syncBooks(EBookFilter.FILTER_FREEBOOK, true, true);
			}
		}catch(Exception e){}
	}

}
