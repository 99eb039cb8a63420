/*
 * Lets the user find book files in the book directory that are not in the local database and
 * restore them to their account on the book server. The first button press fetches the ids of
 * nearby devices from the server. ScanBookTask then tries to open every file with this device's
 * id, and with each nearby id if that fails, sorting the files into the recover, failed and free
 * lists. The button then becomes a commit button whose press runs RecoverTask, which sends the
 * recoverable book ids to the server and, on success, deletes the free book files. The tasks share
 * state through the activity's fields. checkBook writes into mScanedBook, which must be set to a
 * fresh map before each call.
 */
package jp.zensatec.ebireader.prefs;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.EnvID;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.libebook.book.EBook;

public class BookScanner extends ActivityBase implements View.OnClickListener {
  /**
   * Result of GetNearByIdTask when the server lists no device ids; any non-zero result there is
   * shown through displayError.
   */
  private static final int NO_ID = 1000;
  public static final String NOTICE = "file:///android_asset/scan_book_help_en.html";
  public static final String NOTICE_JA = "file:///android_asset/scan_book_help.html";
  WebView mWebView;
  /**
   * Books that opened and passed checkBook, to be restored by RecoverTask; rebuilt on each scan.
   */
  List<Map<String, String>> mRecoverBooks;
  /**
   * Map for the file being scanned, filled by checkBook with the keys name, bookid, ebi and
   * langid. The scan loop replaces it for each file and then adds it to one of the lists.
   */
  Map<String, String> mScanedBook;
  List<Map<String, String>> mFailedBooks;
  List<Map<String, String>> mFreeBooks;
  /**
   * False until a scan finds recoverable books; it switches Button01 from scanning to committing
   * the restore.
   */
  private boolean mRecoverCommit = false;
  /**
   * Result codes of checkBook; only CHECK_FAILED leads to a retry with nearby device ids.
   */
  static private final int CHECK_OK = 0;
  static private final int BOOK_EXISTS = 1000;
  static private final int FREE_BOOK = 1001;
  static private final int CHECK_FAILED = 2000; 
  private AsyncTaskBase<Void, Void, Integer> mScanBookTask;
  private AsyncTaskBase<Void, Void, Integer> mRecoverTask;
  private AsyncTaskBase<Void, Void, Integer> mGetNearbyIds;
  /**
   * Device ids from GetNearByIdTask. They stay null when the nearby lookup is skipped, and then
   * failed books get no second attempt.
   */
  private String[] mNearbyEnvIDs;
  
  /**
   * Handed to Utils.displayInfo after a restore; any message it receives closes the activity.
   */
  private Handler hFinishHandler = new Handler() {
    public void handleMessage(Message msg) {
      finish();
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(this, savedInstanceState);
    setContentView(R.layout.book_scanner);
    View button = this.findViewById(R.id.back);
    button.setOnClickListener(this);
    View button1 = findViewById(R.id.Button01);
    button1.setOnClickListener(this);
    Locale current = Locale.getDefault();
    String language = current.getLanguage();
    String noticePage;
    // Any default locale whose language contains ja gets the Japanese help page; all others get
    // the English one.
    if (!language.contains("ja")) {
      noticePage = NOTICE;
    } else {
      noticePage = NOTICE_JA;
    }
    mWebView = (WebView) findViewById(R.id.WebView01);
    mWebView.loadUrl(noticePage);
  }

  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
    case R.id.back:
      finish();
      break;
    case R.id.Button01:
      if (!mRecoverCommit) {
        // scan book id
        SettingsMain.AccInfo acc = SettingsMain.getAccountInfo(this);
        String account = (acc != null) ? acc.account : null;
        // Without an account an error is shown and no task starts.
        if (null == account) {
          // need account
          Utils.displayError(this, R.string.need_account);
          break;
        }
        // A new scan starts only while no scan task is set, and ScanBookTask clears the field in
        // onPostExecute. When the test property test.skip.nearby is 1, the nearby id lookup is
        // skipped and the scan runs at once with only this device's id.
        if (null == mScanBookTask) {
          String skipNearBy = Build.getTestProperties("test.skip.nearby");
          if ("1".equals(skipNearBy)) {
            doScan();
          } else {
            mGetNearbyIds = new GetNearByIdTask();
            mGetNearbyIds.execute();            
          }
        }
      } else {
        // restore 
        if (null == mRecoverTask) {
          mRecoverTask = new RecoverTask();
          mRecoverTask.execute();
        }
      }
      break;
    default:
      break;
    }
  }

  public void doScan() {
    // Also called from GetNearByIdTask.onPostExecute once the nearby ids are stored, so the scan
    // can use them.
    mScanBookTask = new ScanBookTask();
    mScanBookTask.execute();    
  }
  
  private class ScanBookTask extends AsyncTaskBase<Void, Void, Integer> {

    protected void onPreExecute() {
      super.onPreExecute(this,
          BookScanner.this, 
          BookScanner.this.getString(R.string.in_scanning), 
          true, 
          mVerbose);
    }

    protected Integer doInBackground(Void... params) {
     // scan sd card
      mRecoverBooks = new ArrayList<Map<String,String>>();
      mFailedBooks = new ArrayList<Map<String,String>>();
      mFreeBooks = new ArrayList<Map<String,String>>();
      try {
        if (mVerbose) {
          Log.d("scanBooks", "bookDir=" + Build.BOOK_DIR);          
        }
        File dir = new File(Build.BOOK_DIR);
        FilenameFilter filter = new MyFilter();
        // only scan .ebi file
        String[] bookFiles = dir.list(filter);
        if (null != bookFiles) {
          for (String file : bookFiles) {
            // A fresh map per file is needed because checkBook fills mScanedBook and the map
            // object itself is stored in a list.
            mScanedBook = new HashMap<String, String>();
            // This device's id is tried first; nearby ids are only used when it yields
            // CHECK_FAILED.
            EnvID envId = new EnvID(BookScanner.this.getApplication());
            int ret = checkBook(file, envId.getEnvID());
            Log.d("scanBooks", "file=" + file + ",ret=" + ret);
            if (ret == FREE_BOOK) {
              // free book which ends with '-9-B' etc, remove after sync
              mFreeBooks.add(mScanedBook);
            } else if (ret == BOOK_EXISTS) {
              // book in database
              mFailedBooks.add(mScanedBook);
            } else if (ret == CHECK_OK) {
              // need restore to account
              mRecoverBooks.add(mScanedBook);
            } else {
              // ret == 2000, failed
              if (null != mNearbyEnvIDs) {
                // try to decrypt again using nearby envid
                for (String nearbyId : mNearbyEnvIDs) {
                  int check = checkBook(file, nearbyId);
                  if (check == 0) {
                    // restore
                    if (mVerbose) {
                      Log.d("scanBook", 
                        "recover=" + mScanedBook.get("name") + 
                        ",id=" + mScanedBook.get("bookid"));
                    }
                    mRecoverBooks.add(mScanedBook);
                    break;
                  } else {
                    mFailedBooks.add(mScanedBook);
                  }
                }
              } else {
                mFailedBooks.add(mScanedBook);
              }
            }
          }          
        }
      } catch (Exception e) {
        if (mVerbose) {
          e.printStackTrace();          
        }
      }
      return 0;
    }
    
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      findViewById(R.id.ScrollView01).setVisibility(View.VISIBLE);
      mWebView.setVisibility(View.GONE);
      if (mVerbose) {
        Log.d(LOG_TAG, "result=" + result);        
      }
      ((Button)findViewById(R.id.Button01)).setText(R.string.commit);
      // A book id can be recoverable from one file and failed from another. For each recoverable
      // id, the first failed entry with the same id, compared ignoring case, is dropped.
      if ((null != mRecoverBooks) && (mRecoverBooks.size() > 0)) {
        // remove same book id between books can be recover are failed
        for (Map<String, String> book : mRecoverBooks) {
          String rBookID = book.get("bookid");
          if ((null != rBookID) && (rBookID.length() != 0)) {
            for (Map<String, String> fbook : mFailedBooks) {
              String failedID = fbook.get("bookid");
              if ((null != failedID) && (failedID.length() != 0) &&
                  (fbook.get("bookid").equalsIgnoreCase(book.get("bookid")))) {
                // Breaking right after the removal is required, because continuing the for-each
                // over mFailedBooks after remove would throw ConcurrentModificationException.
                mFailedBooks.remove(fbook);
                break;
              }
            }
          }
        }
        StringBuffer books = new StringBuffer();
        books.append(getString(R.string.recover_book));
		for (Map<String, String> map : mRecoverBooks) {
			books.append(map.get("name"));
			books.append("\n");
		}
        ((TextView)findViewById(R.id.TextView01)).setText(books.toString());
        // From now on Button01 runs RecoverTask instead of another scan.
        mRecoverCommit = true;
      } else {
        // disable commit button
        ((TextView)findViewById(R.id.TextView01)).setText(R.string.no_books_to_recover);
        ((Button)findViewById(R.id.Button01)).setEnabled(false);
      }
      // Cleared so the null check in onClick no longer blocks another scan.
      mScanBookTask = null;
    };
  }

  private class RecoverTask extends AsyncTaskBase<Void, Void, Integer> {

    protected void onPreExecute() {
      super.onPreExecute(this, BookScanner.this,
        BookScanner.this.getString(R.string.now_syncing), true, mVerbose);
    }

    protected Integer doInBackground(Void... params) {
      // Builds tab-separated lists in the order of mRecoverBooks, with one XX per book as the
      // language field and the scanned langid unused. For example, book ids A1 and B2 give A1,
      // tab, B2 and XX, tab, XX.
      StringBuffer bookids = new StringBuffer();
      StringBuffer langids = new StringBuffer();
      boolean start = true;
      for (Map<String, String> book : mRecoverBooks) {
        if (!start) {
          bookids.append("\t");
          langids.append("\t");
        }
        bookids.append(book.get("bookid"));
        langids.append("XX");
        start = false;
      }
      if (mVerbose) {
        Log.d(LOG_TAG, "bookid=" + bookids);
        Log.d(LOG_TAG, "langid=" + langids);
      }
      int recover = 0;
      // With no recoverable books nothing is sent and 0 is returned.
      if (mRecoverBooks.size() != 0) {
        String token = null;
        EBIHttpClient client = new EBIHttpClient(BookScanner.this.getApplication(), mVerbose);
        try {
          // Codes 1001 and 1002 from connect do not end the task: the token stays null and the
          // restore below is still tried. Any other code ends the task with handleError's value.
          token = client.connect(false);
        } catch (EBIHttpException ex) {
          if (ex.code == 1001 ||
              ex.code == 1002) {
            // retry
          } else {
            return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);              
          }
        }
        try {
          recover = client.restoreBook(token, mRecoverBooks.size(), bookids.toString(), langids.toString());
        } catch (EBIHttpException ex) {
          // If the restore fails with 1001 or 1002, the client reconnects with connect(true) and
          // sends the restore once more. A failure of either step then ends the task through
          // handleError.
          if (ex.code == 1001 ||
              ex.code == 1002) {
            // retry
          } else {
            return handleError(ex.code, EBIHttpClient.mSynchronizeCommitStatus);              
          }
          try {
            token = client.connect(true);
          } catch (EBIHttpException ex1) {
            return handleError(ex1.code, EBIHttpClient.mTrunkConnectStatus);              
          }
          try {
            recover = client.restoreBook(token, mRecoverBooks.size(), bookids.toString(), langids.toString());
          } catch (EBIHttpException ex1) {
            return handleError(ex1.code, EBIHttpClient.mSynchronizeCommitStatus);              
          }
        }
      }
      // Either the value from restoreBook or 0. onPostExecute treats 0 as success, a negative
      // value as an error for displayError, and a positive value as a failed restore.
      return recover;
    }
    
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      if (mVerbose) {
        Log.d(LOG_TAG, "result=" + result);
      }
      if (result == 0) {
        // sync ok, delete free books
        try {
          // Free book files are deleted only after a successful restore. Each path is the book
          // directory plus the file name saved under ebi, and the boolean returned by delete is
          // ignored.
          for (Map<String, String> book : mFreeBooks) {
            String fname = book.get("ebi");
            String path = Build.BOOK_DIR + File.separator + fname;
            if (mVerbose) {
              Log.d(LOG_TAG, "delete free file: " + path);
            }
            File fbook = new File(path);
            fbook.delete();            
          }
        } catch (Exception ex) {
          if (mVerbose) {
            ex.printStackTrace();            
          }
        }
        Utils.displayInfo(BookScanner.this, R.string.recover_done, hFinishHandler);
      } else if (result < 0) {
        displayError();
      } else {
        // failed to sync
        Utils.displayInfo(BookScanner.this, R.string.failed_to_recover, hFinishHandler);
      }
      // Disabling the button after any result stops another restore from this screen.
      mRecoverTask = null;
      ((Button)findViewById(R.id.Button01)).setEnabled(false);      
    }
  }

  /**
   * 
   * @param file
   * @param id
   * @return 2000(CHECK_FAILED) for failed
   * @return 1000(BOOK_EXISTS) for book in database
   * @return 1001(FREE_BOOK) for free book
   * @return 0(CHECK_OK) for book ok
   */
  private int checkBook(String file, String id) {
    // Starts as CHECK_OK and is changed only by the checks below; any exception while opening or
    // reading the book yields CHECK_FAILED.
    int result = CHECK_OK;
    String path = Build.BOOK_DIR + File.separator + file;
    if (mVerbose) {
      Log.d("scanBooks", "path=" + path + ",id=" + id);
    }
    // check ebi file can be decrypted using envid
    EBook book = null;
    try {
      // Opens the file with the given id; an exception here makes the result CHECK_FAILED through
      // the catch below.
      book = new EBook(this, path, id, 0,
    		  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("verbose", Build.VERBOSE),
    		  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("verbose_jni", false));
      Log.d("scanBooks", "bookID=" + book.tcBookID);
      // The map is filled before the database and page checks, so a book that fails later still
      // carries its name and id for the duplicate removal in ScanBookTask.
      mScanedBook.put("name", book.tcBookName);
      mScanedBook.put("bookid", book.tcBookID);
      mScanedBook.put("ebi", file);
      mScanedBook.put("langid", book.tcLanguage);
      // check book id in db
      Cursor cursor = getContentResolver().query(
        EBookBook.CONTENT_URI, 
        new String[] {"bookId"}, 
        "bookId=?", 
        new String[] {book.tcBookID}, 
        null);
      // Any row with this book id in the content provider marks the book as already present.
      if (cursor.getCount() > 0) {
        Log.d("scanBooks", "book in db: id=" + book.tcBookID);
        result = BOOK_EXISTS;
        cursor.close();
      } else {
        cursor.close();
        // check book id ends with -9-?
        Pattern pat = Pattern.compile("-9-[A-Z]$");
        Matcher match = pat.matcher(book.tcBookID);
        if (match.find()) {
          Log.d("scanBooks", "skip free book");
          result = FREE_BOOK;
        } else {
          // check bmp
          Bitmap bmp = book.getPageImage(book.totalPage - 3, 4);
          if (null != bmp) {
            Log.d("scanBooks", "last bmp=" + bmp.getWidth() + "x" + bmp.getHeight());
          } else {
            Log.d("scanBooks", "no last bmp");
            result = CHECK_FAILED;
            return result;
          }
          bmp = book.getPageImage(3, 4);
          if (null != bmp) {
            Log.d("scanBooks", "first bmp=" + bmp.getWidth() + "x" + bmp.getHeight());
          } else {
            Log.d("scanBooks", "no first bmp");
            result = CHECK_FAILED;
            return result;
          }
          bmp.recycle();
          bmp = book.getPageImage(book.totalPage / 2, 4);
          if (null != bmp) {
            Log.d("scanBooks", "middle bmp=" + bmp.getWidth() + "x" + bmp.getHeight());
          } else {
            result = CHECK_FAILED;
            return result;
          }
          bmp.recycle();
          // Closed here and set to null so the finally block does not close it a second time.
          book.close();
          book = null;
        }
      }
    } catch (Exception e) {
      if (mVerbose) {
        e.printStackTrace();        
      }
      result = CHECK_FAILED;
    } finally {
      if (null != book) {
        try {
          book.close();
        } catch (Exception e) {
          if (mVerbose) {
            e.printStackTrace();
          }
        }
      }
    }
    return result;
  }

  private class MyFilter implements FilenameFilter {
    public boolean accept(File dir, String filename) {
      // Accepts any name containing .ebi anywhere, so book.ebi and book.ebi.tmp both pass.
      if (filename.contains(".ebi")) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Collects the envid of every device in the server's nearby device list into mNearbyEnvIDs, then
   * starts the scan.
   */
  private class GetNearByIdTask extends AsyncTaskBase<Void, Void, Integer> {

    /**
     * show dialog
     */
    protected void onPreExecute() {
      super.onPreExecute(this, 
        BookScanner.this,
        BookScanner.this.getString(R.string.in_connection), 
        true, 
        mVerbose);
    }

    /**
     * connect book server and get nearby device ids
     */
    protected Integer doInBackground(Void... params) {
      EBIHttpClient client = new EBIHttpClient(BookScanner.this.getApplication(), mVerbose);
      String token = null;
      try {
        token = client.connect(false);
      } catch (EBIHttpException ex) {
        // As in RecoverTask, codes 1001 and 1002 let the list request go ahead with a null token.
        // A failed list request with those codes triggers connect(true) and one more try.
        if (ex.code == 1001 || 
            ex.code == 1002) {
          // retry
        } else {
          return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
        }
      }
      List<Map<String, String>> devices;
      try {
        devices = client.getNearByDeviceList(token);
      } catch (EBIHttpException ex) {
        if (ex.code == 1001 || 
            ex.code == 1002) {
          try {
            token = client.connect(true);
          } catch (EBIHttpException ex1) {
            return handleError(ex1.code, EBIHttpClient.mTrunkConnectStatus);
          }
          try {
            devices = client.getNearByDeviceList(token);
          } catch (EBIHttpException ex1) {
            return handleError(ex1.code, EBIHttpClient.mGetDevicelistStatus);
          }
        } else { 
          return handleError(ex.code, EBIHttpClient.mGetDevicelistStatus);
        }
      }
      ArrayList<String> geIDsArrayList = new ArrayList<String>(); 
      if (null != devices) {
        for (Map<String, String> device : devices) {
          String envid = device.get("envid");
          if (mVerbose) {
            Log.d(LOG_TAG, "envid=" + envid);
          }
          // A device without an envid still adds an entry, so the array may hold null.
          geIDsArrayList.add(envid);            
        }
      }
      int result;
      // An empty list gives NO_ID, which ends in displayError rather than a scan without nearby
      // ids.
      if (!geIDsArrayList.isEmpty()) {
        mNearbyEnvIDs = geIDsArrayList.toArray(new String[geIDsArrayList.size()]);            
        result = 0;
      } else {
        result = NO_ID;
      }
      return result;
    }

    /**
     * handle response
     */
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      if (mVerbose) {
        Log.d(LOG_TAG, "result=" + result);
      }
      // Only a result of 0 goes on to the scan; any other value, whether NO_ID or one from
      // handleError, ends in displayError.
      if (result != 0) {
        displayError();            
      } else {
        doScan();
      }
      mGetNearbyIds = null;
    }
  }

}
