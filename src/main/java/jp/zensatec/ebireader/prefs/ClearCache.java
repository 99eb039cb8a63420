/*
 * Deletes, on a background thread, the entries directly inside the remote_thumbnail folder of the
 * app cache directory; it does not descend into subfolders.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import jp.zensatec.ebireader.Build;

public class ClearCache extends AsyncTask<Void, Void, Void> {

	Context context;
	
	public ClearCache(Context context) {
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		File tmpFolder = new File(this.context.getCacheDir(),"remote_thumbnail");
		File[] tmpFiles = tmpFolder.listFiles();
		// the folder may not exist yet
		if (tmpFiles == null) {
			return null;
		}
		for (File tmpFile: tmpFiles) {
			try {
				// delete() reports failure by returning false, which is not checked, so an entry
				// that cannot be removed is left in place.
				tmpFile.delete();
			} catch (Exception e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}
		return null;
	}

}
