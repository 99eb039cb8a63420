/*
 * Lists the user's bookshelf folders from the EBookFolder provider, with an extra footer row for
 * the download queue, and lets the user open, create, rename or delete folders. onCreate builds
 * two managed cursors, one for folders and one for download rows with status >= 0, and sets up the
 * list adapter. onStart refreshes the footer count and may jump straight to a folder when the
 * launching intent carries viewFolder or uploadBookName extras. Row clicks and the display-files
 * context item both go through launchChild, which treats id -1 as the footer rather than a folder.
 * Create and rename share one text dialog, chosen by an id of 0 for a new folder, and delete asks
 * for confirmation first.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import jp.zensatec.ebireader.ListActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookDownload;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.DownloadActivity;

public class MyShelfActivity extends ListActivityBase implements
    View.OnClickListener {

  /**
   * This order fixes the indexes used elsewhere: FolderViewBinder reads 0, 1 and 2 directly, and
   * COLUMN_ATTRIB is 3.
   */
  private static final String[] PROJECTION = new String[] { "_id",
      "folderName", "bookCount",
      "attrib", };

  private static final int COLUMN_ATTRIB = 3;

  /**
   * Holds the folder rows; onCreateContextMenu also reads it to check a row's attrib before
   * enabling the edit items.
   */
  private Cursor mCursor;
  /**
   * Only its row count is used, and it is shown in the footer row.
   */
  private Cursor mDownloadCursor;
  private TextView mDownloadCount;

  /*
   * Called when the activity is first created. (Non-Javadoc)
   * 
   * @see
   * jp.zensatec.ebireader.ListActivityBase#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(this, savedInstanceState);
    setContentView(R.layout.myshelf_main);

    // xml-initialize
    findViewById(R.id.create_new_folder).setOnClickListener(this);
    findViewById(R.id.back).setOnClickListener(this);

    /*
     * All folder display dialog and folder operation dialog will be invoked
     * like each activity by using button and context menu. here is only preset
     * for inflater
     */

    mDownloadCursor = managedQuery(EBookDownload.CONTENT_URI,
        new String[] { "_id" }, "status>=0", null, null);

    // The footer reuses the folder row layout so the download entry looks like a folder, with
    // text1 holding the download label and text2 the queue count. As a footer it gets id -1 from
    // the list adapter, and both the context menu and launchChild rely on that id.
    ListView list = getListView();
    // Inflating with the list as parent but without attaching gives the row the list's layout
    // params; addFooterView attaches it.
    View footer = getLayoutInflater().inflate(R.layout.folder_list_item, list, false);
    ((TextView) footer.findViewById(R.id.text1)).setText(R.string.download);
    mDownloadCount = (TextView) footer.findViewById(R.id.text2);
    // The footer is added before setListAdapter, which older Android versions require for footer
    // views.
    list.addFooterView(footer);

    mCursor = managedQuery(EBookFolder.CONTENT_URI, PROJECTION, null, null,
        null);
    // Binds folderName to text1 and bookCount to text2; the binder swaps in localized labels for
    // folders 1 to 3.
    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
        R.layout.folder_list_item, mCursor, new String[] { "folderName",
            "bookCount" }, new int[] { R.id.text1, R.id.text2 });
    adapter.setViewBinder(new FolderViewBinder());
    setListAdapter(adapter);

    // A long press on any row, including the footer, opens the menu built in onCreateContextMenu.
    registerForContextMenu(getListView());

    super.prepareMenu(32);
  }

  /*
   * Called when the activity is about to start interacting with the user.
   * (Non-Javadoc)
   * 
   * @see jp.zensatec.ebireader.ListActivityBase#onStart()
   */
  @Override
  public void onStart() {
    super.onStart();
    // The count is refreshed on each onStart, so returning from DownloadActivity shows the current
    // queue size; with no cursor the footer shows 0.
    if(mDownloadCursor != null)
      mDownloadCount.setText(Integer.toString(mDownloadCursor.getCount()));
    else
      mDownloadCount.setText(Integer.toString(0));

    Bundle extras = this.getIntent().getExtras();
    // getInt returns 0 when the key is absent, so a missing key and a value of 0 both skip the
    // jump.
    if (extras != null && extras.getInt("viewFolder") != 0) {
      int i_viewFolder = extras.getInt("viewFolder");
      Intent intent = new Intent(this, BookFolderActivity.class);
      // A viewFolder of 3 opens folder id 3 under the preinstall label. Any other non-zero value
      // opens folder id 2 under the library label, so viewFolder 5 lands in library.
      if (i_viewFolder == 3) {
        intent.putExtra("FolderName", getString(R.string.preinstall));
        intent.putExtra("FolderID", 3L);
      } else {
        intent.putExtra("FolderName", getString(R.string.library));
        intent.putExtra("FolderID", 2L);
      }

      // pop-up preinstall folder when first time launch of BookShelf
      if (mVerbose)
        Log.d(LOG_TAG, "launch preinstall for fist time");

      startActivity(intent);
      // Removing the extra from the activity's intent stops later onStart calls, such as after
      // returning from the folder, from opening it again.
      getIntent().removeExtra("viewFolder");
    }
    
    // After a book install, the All folder (id 1) opens with the new book's id and name passed on;
    // getLong gives 0 if uploadBook is missing.
    if (extras != null && extras.getString("uploadBookName") != null) {
      Intent intent = new Intent(this, BookFolderActivity.class);
      intent.putExtra("FolderName", getString(R.string.all));
      intent.putExtra("FolderID", 1L);
      intent.putExtra("uploadBook", extras.getLong("uploadBook"));
      intent.putExtra("uploadBookName", extras.getString("uploadBookName"));

      // pop-up All folder when book installed
      startActivity(intent);
      // Removed for the same reason as viewFolder, so the All folder opens only once per install.
      getIntent().removeExtra("uploadBookName");
    }    
  }

  @Override
  /*
   * (non-Javadoc)
   * 
   * @see
   * android.view.ContextMenu.ContextMenuInfo#onCreateContextMenu(android.view
   * .ContextMenu, android.view.View,
   * android.view.ContextMenu.ContextMenuInfo)
   */
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The cast holds because the menu is registered on the ListView, whose context menus carry
    // AdapterContextMenuInfo.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    TextView tv = (TextView) info.targetView.findViewById(R.id.text1);
    menu.setHeaderTitle(tv.getText());
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.folder_context, menu);

    // disable folder operations for system folders and the download entry
    if (info.id == -1 || (mCursor.moveToPosition(info.position)
        && mCursor.getInt(COLUMN_ATTRIB) == 1))
      menu.setGroupEnabled(R.id.context_folder_menu_system, false);
  }

  @Override
  /*
   * (non-Javadoc)
   * 
   * @see
   * android.view.ContextMenu.ContextMenuInfo#onContextItemSelected(android.
   * view.MenuItem)
   */
  public boolean onContextItemSelected(MenuItem item) {
    boolean res = false;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
        .getMenuInfo();

    // Rename and delete read the name shown in the row's text1, which for folders 1 to 3 is the
    // localized label, not the stored name.
    switch (item.getItemId()) {
    case R.id.context_folder_display_files:
      launchChild(info.targetView, info.id);
      res = true;
      break;

    case R.id.context_folder_rename:
      TextView i_folder_title = (TextView) info.targetView
          .findViewById(R.id.text1);
      // A non-zero id puts the dialog into rename mode with the current name already filled in.
      createNewFolder(info.id, i_folder_title.getText().toString());
      res = true;
      break;

    case R.id.context_folder_delete:
      TextView folder_title = (TextView) info.targetView
          .findViewById(R.id.text1);
      deleteFolder(info.id, folder_title.getText().toString());
      res = true;
      break;

    default:
      break;
    }

    return res;
  }

  @Override
  /*
   * (non-Javadoc)
   * 
   * @see
   * android.app.ListActivity#onListItemClick(android.widget.ListView,
   * android.view.View, int, long)
   */
  protected void onListItemClick(ListView l, View v, int pos, long id) {
    // The id is the row's _id, or -1 for the download footer.
    launchChild(v, id);
  }

  public void onClick(View view) {
    int id = view.getId();

    switch (id) {
    case R.id.back:
      finish();
      break;

    case R.id.create_new_folder:
      // Passing 0 selects create mode, and the name argument is then unused.
      createNewFolder(0, null);
      break;

    default:
      break;
    }
  }

  /**
   * Folder rows open BookFolderActivity with the displayed name and the folder id; id -1, the
   * download footer, opens DownloadActivity with no extras.
   */
  private void launchChild(View v, long id) {
    Intent intent;
    if (id != -1) {
    intent = new Intent(this, BookFolderActivity.class);

    TextView tv = (TextView) v.findViewById(R.id.text1);
    intent.putExtra("FolderName", tv.getText());
    intent.putExtra("FolderID", id);

    if (mVerbose)
      Log.d(LOG_TAG, "launchChild:name=" + tv.getText() + ",id=" + id);
    } else {
      intent = new Intent(this, DownloadActivity.class);
    }

    startActivity(intent);
  }
  

  /**
   * Nothing is deleted until the positive button is pressed; the listener captures id, so it must
   * stay effectively final.
   */
  private void deleteFolder(long id, String folder_name) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(folder_name).setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.are_you_sure_to_delete_folder).setCancelable(true)
        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Uri folderUri = ContentUris.withAppendedId(
                EBookFolder.CONTENT_URI, id);
            if (mVerbose)
              Log.d(LOG_TAG, "deleting folder:URI=" + folderUri);

            int res_code = getContentResolver().delete(folderUri, null, null);
            // Deleting through a URI with the id appended should remove exactly one row; a count
            // of zero or more than one is treated as failure and shows an error.
            if (res_code != 1) {
              Utils.displayError(MyShelfActivity.this,
                  R.string.failed_to_delete_folder);
            }
          }
        }).setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
    builder.show();
  }

  /**
   * An id of 0 creates a folder, and any other id renames that folder, with old_name shown as
   * editable text.
   */
  private void createNewFolder(long id, String old_name) {
    if (mVerbose)
      Log.d(LOG_TAG, "create new folder:id=" + id);

    final EditText new_folder = new EditText(this);
    new_folder.setWidth(200);
    new_folder.setSingleLine(true);
    // IME_ACTION_DONE gives the keyboard a Done key instead of a newline, which suits the
    // single-line field.
    new_folder.setImeOptions(EditorInfo.IME_ACTION_DONE);

    if (id == 0)
      new_folder.setHint(R.string.new_folder);
    else
      new_folder.setText(old_name);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Both modes use the same done label for the positive button; only the title differs.
    int title, ok_button;
    if (id == 0) {
      title = R.string.new_folder;
      ok_button = R.string.done;
    } else {
      title = R.string.rename_folder;
      ok_button = R.string.done;
    }
    builder.setTitle(title).setView(new_folder).setCancelable(true)
        .setPositiveButton(ok_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String folder_name = new_folder.getText().toString();
            if (mVerbose)
              Log.d(LOG_TAG, "new folder dialog: folder_name=" + folder_name);
            // An empty field closes the dialog without calling the provider, so no folder is
            // created or renamed with an empty name.
            if (new_folder.length() > 0) {
              ContentValues values = new ContentValues();
              values.put("folderName", folder_name);

              // insert returns the new row's URI, or null when the provider rejects it, and null
              // is reported as a create failure.
              if (id == 0) {
                Uri newURI = null;
                newURI = getContentResolver().insert(
                    EBookFolder.CONTENT_URI, values);
                if (null == newURI) {
                  Utils.displayError(MyShelfActivity.this,
                      R.string.failed_to_create_folder);
                }
              } else {
                Uri folderUri = ContentUris.withAppendedId(
                    EBookFolder.CONTENT_URI, id);
                int res_cnt = getContentResolver().update(folderUri, values,
                    null, null);
                // Like delete, rename expects exactly one updated row.
                if (res_cnt != 1) {
                  Utils.displayError(MyShelfActivity.this,
                      R.string.failed_to_rename_folder);
                }
              }
            }
          }
        }).setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
    builder.show();
  }

  /**
   * Called for every bound column; returning false lets SimpleCursorAdapter apply its default text
   * binding.
   */
  private class FolderViewBinder implements SimpleCursorAdapter.ViewBinder {
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

      // Column 1 is folderName. Rows with _id 1, 2 or 3 show the localized all, library and
      // preinstall labels, so row 2 shows the library string whatever its stored name, while other
      // ids fall back to the stored name. Column 2, bookCount, always takes the default path.
      if (columnIndex == 1) {
        int id = cursor.getInt(0);
        if (mVerbose)
          Log.d(LOG_TAG, "binder: id=" + id + ",name=" + cursor.getString(1)
              + ",count=" + cursor.getInt(2));

        switch (id) {
        case 1:
          ((TextView) view).setText(R.string.all);
          break;
        case 2:
          ((TextView) view).setText(R.string.library);
          break;
        case 3:
          ((TextView) view).setText(R.string.preinstall);
          break;
        default:
          return false;
        }
        return true;
      }

      return false;
    }
  }

}
