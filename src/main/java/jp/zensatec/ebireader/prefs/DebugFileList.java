/*
 * Shows every entry of the files folder under the app data directory, one per line as its name, a
 * tab and its size in bytes.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

public class DebugFileList extends ActivityBase {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(this, savedInstanceState);
    setContentView(R.layout.debug_file_list);
    StringBuffer text = new StringBuffer();
    Log.d(LOG_TAG, "DATA_DIR=" + Build.DATA_DIR);
    File dir = new File(Build.DATA_DIR + "/files/");
    File[] files = dir.listFiles();
    Log.d(LOG_TAG, "files=" + files);
    // listFiles returns null when the directory does not exist
    if (files != null) {
      for (File file : files) {
        // For example, a 4096-byte file a.db gives the line a.db, tab, 4096.
        text.append(file.getName() + "\t" + file.length() + "\n");
      }
    }
    ((TextView)findViewById(R.id.text1)).setText(text);
  }
  
}
