/*
 * Shows a book from the remote catalogue, described by dotted extras in the launching intent, and
 * lets the user queue it for download. onStart fills in the title and author at once and starts
 * BookInfoGetter. That task loads the cover from its URL in the background and asks EBIHttpClient
 * for the page count and description, reconnecting once when a request fails with code 1001 or
 * 1002. mCurrentTask holds the running task so that at most one fetch runs; it is cleared on
 * completion, cancel or destroy. Download adds a row to the EBookDownload provider unless one for
 * the same book id exists, then hands over to DownloadActivity.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookDownload;
import jp.zensatec.ebireader.net.DownloadActivity;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;

public class TrunkBookActivity extends ActivityBase implements View.OnClickListener {
  private ImageView mImage;
  private Bundle bookBundle;
  private String mBookName;
  private String mBookID;
  private String mLangID;
  /**
   * The value "NG" disables the download button and the image click; any other value, null
   * included, allows download.
   */
  private String mDownloadable;
  private String mEBIFilename;
  /**
   * Non-null only while a fetch is pending; onStart and refresh check it so they never start a
   * second task.
   */
  AsyncTaskBase<Void, Void, Integer> mCurrentTask;
  /**
   * Filled by the background task with the server's book fields; onPostExecute reads the pages and
   * info keys.
   */
  Map<String,String> mBook;

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    mCurrentTask = null;
    super.onCreate(this, savedInstanceState);
    Intent intent = getIntent();
    bookBundle = intent.getExtras();
    mBookID = bookBundle.getString(".bookID");
    mLangID = bookBundle.getString(".langID");
    mEBIFilename = bookBundle.getString(".ebifilename");
    mDownloadable = bookBundle.getString(".downloadable");
    
    setContentView(R.layout.trunk_book);
    findViewById(R.id.back).setOnClickListener(this);
    findViewById(R.id.refresh).setOnClickListener(this);

    mImage = (ImageView) findViewById(R.id.book_info_image);
    if(!"NG".equals(mDownloadable)) {
      mImage.setOnClickListener(this);
      findViewById(R.id.download).setOnClickListener(this);
    } else {
      ((Button) findViewById(R.id.download)).setEnabled(false);
    }

    super.prepareMenu(16);
  }
  
  /**
   * Loads a drawable from the given URL on the calling thread. Any exception, such as a bad URL or
   * an unreadable image, yields null, and the stream is closed in every case.
   */
  private Drawable ImageOperations(String imgUrl) {
    Drawable drawable = null;
    InputStream is = null;
    try {
      URL url = new URL(imgUrl);
      is = (InputStream) url.getContent();
      drawable = Drawable.createFromStream(is, "src");
      if(mVerbose && drawable != null)
        Log.d(LOG_TAG, "icon=" + drawable.getMinimumHeight() + "," + drawable.getMinimumWidth());
    } catch (Exception e) {
      if(mVerbose)
        e.printStackTrace();
    } finally {
      Utils.close(is);
    }
    return drawable;
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onStart()
   */
  @Override
  public void onStart() {
    super.onStart();
    mBookName = bookBundle.getString(".title");
    ((TextView) findViewById(R.id.book_info_name)).setText(mBookName);

    String author = bookBundle.getString(".author");
    String info =
        getString(R.string.author) + " " + author;
    ((TextView) findViewById(R.id.book_info_info)).setText(info);

    // Because onPostExecute clears mCurrentTask, each return to the screen after a finished fetch
    // loads the info again.
    if (mCurrentTask == null) {
      mCurrentTask = new BookInfoGetter();
      mCurrentTask.execute();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mCurrentTask != null) {
      // Passing true interrupts the background thread if it is still inside a network call.
      mCurrentTask.cancel(true);
      mCurrentTask = null;
    }
  }
  
  /**
   * Class to connect to server and to get book info
   */
  private class BookInfoGetter extends AsyncTaskBase<Void, Void, Integer> {
    private Drawable mCover;

    @Override
    protected void onPreExecute() {
      super.onPreExecute(this, TrunkBookActivity.this,
          getString(R.string.in_connection), true, mVerbose);
    }

    @Override
    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    protected Integer doInBackground(Void... params) {
      // the cover is fetched here too, as the network may not be used on the UI thread
      mCover = ImageOperations(bookBundle.getString(".imgUrl"));
      // Returns 0 on success, or handleError's result on the first failure that cannot be
      // recovered.
      EBIHttpClient http = new EBIHttpClient(getApplication(), mVerbose);
      String session = null;
      try {
        // Codes 1001 and 1002 at connect are let through with a null session, which leaves the
        // request below to take the reconnect path; any other code ends the task.
        session = http.connect(false);
      } catch (EBIHttpException ex) {
        if (ex.code != 1001
            && ex.code != 1002) {
          return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
        }
      }

      try {
        mBook = http.getBookInfo(session, mBookID, mLangID);
      } catch (EBIHttpException ex1) {
        // Only these two codes get one reconnect with connect(true) and a single retry; any
        // failure during that retry ends the task.
        if (ex1.code == 1001
            || ex1.code == 1002) {
          try {
            session = http.connect(true);
          } catch (EBIHttpException ex) {
            // reconnect failed
            return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
          }
          try {
            mBook = http.getBookInfo(session, mBookID, mLangID);
          } catch (EBIHttpException ex2) {
            // get book info ( again )
            return handleError(ex2.code, EBIHttpClient.mGetBookinfoStatus);
          }
        } else {
          return handleError(ex1.code, EBIHttpClient.mGetBookinfoStatus);
        }
      }

      return 0;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // Clearing the field lets the refresh button start a new fetch after a cancel.
      mCurrentTask = null;
    }

    @Override
    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected void onPostExecute(Integer params) {
      super.onPostExecute(params);
      mCurrentTask = null;
      // The cover is shown even when the book info fetch failed, because it was loaded first.
      if (mCover != null)
        mImage.setImageDrawable(mCover);
      if (mVerbose)
        Log.d(LOG_TAG, "device=" + mBook);
      // A non-zero result means the fetch failed. On success the info line is rebuilt with the
      // page count, so author A and pages "88" give "[author label] A" above "[pages label] 88".
      if (params != 0) {
        displayError();
      } else {
        String author = bookBundle.getString(".author");
        String pages = mBook.get("pages");
        
        String info =
            String.format("[%s] %s\n[%s] %s", getString(R.string.author),
            author, getString(R.string.number_of_pages),
            pages);
        ((TextView) findViewById(R.id.book_info_info)).setText(info);

        String infoex = mBook.get("info");
        ((TextView) findViewById(R.id.book_info_info_ex)).setText(infoex);
      }
    }
  };

  public void onClick(View v) {
    int id = v.getId();
    if (mVerbose)
      Log.d(LOG_TAG, "onClick:id=" + id);
    
    switch (id) {
    case R.id.book_info_image:
    case R.id.download:
      if(!"NG".equals(mDownloadable)) {
        // Looks up this book id in the download table so that repeated taps queue the book only
        // once.
        Cursor book = getContentResolver().query(EBookDownload.CONTENT_URI, new String[]{"_id", "bookId"}, "bookId=?", new String[]{mBookID}, null);
        if(book.getCount() == 0) {
          ContentValues values = new ContentValues();
          values.put("title", mBookName);
          values.put("bookId", mBookID);
          values.put("langId", mLangID);
          values.put("ebiFilename", mEBIFilename);
          

          // Only the title, the ids and the file name are set; other columns are left to the
          // provider.
          getContentResolver().insert(EBookDownload.CONTENT_URI, values);
        }
        book.close();
        Intent intent = new Intent(this, DownloadActivity.class);
        startActivity(intent);
        // The screen closes after handing over to the download list.
        finish();
      }
      break;
    case R.id.refresh: {
      // Refresh is ignored while a fetch is still running.
      if (mCurrentTask == null) {
        mCurrentTask = new BookInfoGetter();
        mCurrentTask.execute();
      }
      break;
    }
    case R.id.back:
      finish();
      break;
    }
  }
}
