/*
 * Shows the details of one book whose content URI arrives as the launching intent's data. onCreate
 * wires the buttons and keeps the URI. onStart reads the row's name, writer, page count,
 * description and thumbnail file into the views. A click on the view button or on the image opens
 * that same URI in BookViewActivity, and every click closes this activity.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;

public class BookInfoActivity extends ActivityBase implements View.OnClickListener {
  /**
   * The column order must match the COLUMN_ constants below; index 0 is _id and is never read.
   */
  private static final String[] PROJECTION =
      new String[] { "_id", "bookName",
      "writer", "totalPage", "bookInfo",
      "image"};

  private static final int COLUMN_BOOK_NAME = 1;
  private static final int COLUMN_WRITER = 2;
  private static final int COLUMN_TOTAL_PAGE = 3;
  private static final int COLUMN_BOOK_INFO = 4;
  private static final int COLUMN_IMG = 5;


  /**
   * Set in onCreate and read by onStart and onClick, so the lifecycle's call order guarantees it
   * is filled before use.
   */
  private Uri mUri;
  private ImageView mImage;


  @Override
  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(this, savedInstanceState);
    setContentView(R.layout.book_info_main);

    ((Button) findViewById(R.id.back)).setOnClickListener(this);
    ((Button) findViewById(R.id.book_info_view)).setOnClickListener(this);
    mImage = (ImageView) findViewById(R.id.book_info_image);
    mImage.setOnClickListener(this);
    Intent intent = getIntent();
    mUri = intent.getData();

    super.prepareMenu(32);
  }

  @Override
  /* (non-Javadoc)
   * @see android.app.Activity#onStart()
   */
  public void onStart() {
    super.onStart();
    // The query runs again on each onStart, so the views show the row as it is when the user
    // returns; only the first row is read, since the URI is expected to name a single book.
    Cursor cursor = managedQuery(mUri, PROJECTION, null, null, null);
    cursor.moveToFirst();

    String bookname = cursor.getString(COLUMN_BOOK_NAME);
    ((TextView) findViewById(R.id.book_info_name)).setText(bookname);

    // For example, writer "X" and 120 pages give two lines, "[author label] X" and "[pages label]
    // 120".
    String info =
        String.format("[%s] %s\n[%s] %d", getString(R.string.author),
        cursor.getString(COLUMN_WRITER), getString(R.string.number_of_pages),
        cursor.getInt(COLUMN_TOTAL_PAGE));
    ((TextView) findViewById(R.id.book_info_info)).setText(info);

    String infoex = cursor.getString(COLUMN_BOOK_INFO);
    // strip CR LF line breaks
    infoex = infoex.replaceAll(new String(new byte[] {13, 10}), "");
    ((TextView) findViewById(R.id.book_info_info_ex)).setText(infoex);

    // The image column holds a file name in the app's private files area, which openFileInput
    // opens, rather than a full path.
    String img_path = cursor.getString(COLUMN_IMG);
    Bitmap bmp = null;
    try {
      FileInputStream ins = openFileInput(img_path);
      try {
        bmp = BitmapFactory.decodeStream(ins);
      } finally {
        ins.close();
      }
    } catch (IOException e) {
      if (mVerbose)
        Log.e(LOG_TAG, "Error on thumbnail load:" + e.toString());
    }
    // decodeStream returns null for data it cannot decode, so the bitmap is set only when decoding
    // worked.
    if (bmp != null)
      mImage.setImageBitmap(bmp);
  }

  public void onClick(View v) {
    int id = v.getId();
    if (mVerbose)
      Log.d(LOG_TAG, "onClick:id=" + id);

    switch (id) {
    case R.id.book_info_view:
    case R.id.book_info_image:
      if (mVerbose)
        Log.d(LOG_TAG, "onClick:" + mUri);
      Intent intent = new Intent(this, BookViewActivity.class);
      // CLEAR_TOP reuses a BookViewActivity already in the task and removes the activities above
      // it, instead of stacking a second viewer.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(mUri);
      startActivity(intent);
      break;
    }
    // This runs for every click, back included, so the screen closes whether or not the viewer was
    // started.
    finish();
  }
}
