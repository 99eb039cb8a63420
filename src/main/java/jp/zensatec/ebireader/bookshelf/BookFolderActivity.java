/*
 * Shows the books of one folder as a checkable list over a content-provider cursor and lets the
 * user view, inspect, upload, move or delete them. onCreate builds the row selection from the
 * folder id and a sort order and binds the cursor to EBookItemAdapter, which draws each row from
 * the shared mCursor field. Context-menu actions work on one book through mTargetBook, while edit
 * mode gathers checked rows into mTargetBooks through createIdList. Upload, move and delete each
 * ask for confirmation in a dialog first, and uploads then run in UploadTask, which deletes each
 * uploaded row locally. Rows in folder 3 (preinstalled) cannot be moved, uploaded or checked.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.ListActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.net.EBIXMLBookInfo;

public class BookFolderActivity extends ListActivityBase implements
		OnClickListener {
	/**
	 * Indexes into PROJECTION. bookNameK at index 2 is fetched but only referred to by name, in
	 * the sort clause.
	 */
	private static final int COLUMN_ID = 0;
	private static final int COLUMN_NAME = 1;
	private static final int COLUMN_FOLDER = 3;
	private static final int COLUMN_IMG = 4;
	private static final int COLUMN_BOOK_ID = 5;

	private static final String[] PROJECTION = { "_id", "bookName", "bookNameK",
			"folder_id", "image", "bookId" };
	/**
	 * SORT_ORDER and SORT_LABEL are both indexed by mSortOrder, which onClick flips between 0 and
	 * 1, so both arrays must keep the same two-entry order.
	 */
	private static final String[] SORT_ORDER = { " ASC", " DESC" };
	private static final int[] SORT_LABEL = { R.string.ascent, R.string.descent };

	private int mSortOrder = 0;
	/**
	 * Selection mode. getView reads it to show checkboxes and markers, and updateButtons reads it
	 * to enable upload and move.
	 */
	private boolean mEditing = false;
	private int mFolderID = 0;
	private Cursor mCursor, mFolderCursor;
	private ListView mListView;
	Button mEditButton, mUploadButton, mMoveButton;
	/**
	 * Ids that UploadTask and the move dialog iterate. A confirmed single-book action replaces it
	 * with a one-element array holding mTargetBook.
	 */
	Long[] mTargetBooks;
	String mSelection;
	AsyncTaskBase<Void, Void, Integer> mUploader;
	/**
	 * Row id picked from the context menu or passed as the "uploadBook" extra.
	 */
	long mTargetBook;
	/**
	 * Row id from the "book_id" preference (default 1). getView draws the title of that row in
	 * cyan.
	 */
	private int mCurrentBook = 0;
	SimpleCursorAdapter mAdapter = null;
	/**
	 * Set when the context menu is built and reused as the dialog title in onContextItemSelected,
	 * which only gets the row id.
	 */
	private String mBookName = null;

	private enum LaunchMode {
		VIEW, INFO
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(this, icicle);

		Intent intent = getIntent();
		// Gives launchChild a base URI to append row ids to.
		if (intent.getData() == null) {
			intent.setData(EBookBook.CONTENT_URI);
		}
		// The launching intent must carry FolderName and FolderID extras. FolderID is read as a
		// long and narrowed to int.
		Bundle bundle = intent.getExtras();
		String folder_name = bundle.getString("FolderName");
		mFolderID = (int) bundle.getLong("FolderID");
		if (mVerbose) {
			Log.d(LOG_TAG, "Folder: name=" + folder_name + ",id=" + mFolderID
					+ ",sort=" + mSortOrder);
		}

		setContentView(R.layout.folder_view);

		TextView t = (TextView) findViewById(R.id.folder_title);
		t.setText(folder_name);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sort).setOnClickListener(this);
		mEditButton = (Button) findViewById(R.id.edit);
		mUploadButton = (Button) findViewById(R.id.upload);
		mMoveButton = (Button) findViewById(R.id.move);
		mEditButton.setOnClickListener(this);
		mUploadButton.setOnClickListener(this);
		mMoveButton.setOnClickListener(this);

		// Destination list for the move dialog's spinner. Ids 1 and 3 are left out, so books can
		// never be moved into the all-books view or the preinstalled folder.
		mFolderCursor = managedQuery(EBookFolder.CONTENT_URI, new String[] {
				"_id", "folderName" },
				"folders._id != 1 AND folders._id != 3",
				null, null);
		// Books of this folder
		if (mFolderID != 1) {
			mSelection = "folder_id = " + mFolderID;
		}
		// All books
		if (mFolderID == 1) {
			// All-books view: every row except folder-3 rows whose download flag is 1.
			mSelection = "NOT (folder_id = 3 AND download = 1 )";
		}
		// Preinstalled
		if (mFolderID == 3) {
			// Runs after the first branch has already set "folder_id = 3" and replaces it, so
			// folder 3 lists only rows with download != 1, giving "(folder_id = 3 AND download !=
			// 1 )".
			mSelection = "(folder_id = " + mFolderID + " AND download != 1 )";
		}

		// The sort suffix comes from mSortOrder, e.g. 0 gives "bookNameK ASC".
		mCursor = managedQuery(EBookBook.CONTENT_URI, PROJECTION, mSelection,
				null, "bookNameK" + SORT_ORDER[mSortOrder]);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		mCurrentBook = prefs.getInt("book_id", 1);

		mAdapter = new EBookItemAdapter(this, R.layout.book_list_item, mCursor,
				new String[] { "image", "bookName" }, new int[] {
						R.id.image1, R.id.text1 });
		setListAdapter(mAdapter);

		mListView = getListView();
		// Multiple-choice mode keeps the checked positions that createIdList reads later.
		// Unfocusable items let row taps reach the list.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(false);

		registerForContextMenu(mListView);

		super.prepareMenu(32);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop deactivates both cursors, so they are requeried here to become live again and to
		// show rows changed while the activity was stopped.
		mCursor.requery();
		mFolderCursor.requery();
		Bundle bundle = getIntent().getExtras();
		updateButtons();
		// A launch can ask for an immediate single-book upload prompt. The extra is removed
		// afterwards so the next onStart does not prompt again.
		if (bundle != null && bundle.getString("uploadBookName") != null) {
			String bookName = bundle.getString("uploadBookName");
			long id = bundle.getLong("uploadBook");
			if (mVerbose) {
				Log.d(LOG_TAG, "launch uploader: " + id + ", name=" + bookName);
			}
			mTargetBook = id;
			uploadBooks(true, bookName);
			getIntent().removeExtra("uploadBookName");
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Locks on the current mCursor object, as the sort branch of onClick does while it
		// replaces that cursor.
		synchronized (mCursor) {
			mCursor.deactivate();
			mFolderCursor.deactivate();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// In edit mode no book menu is inflated; only what the superclass adds is shown.
		if (!mEditing) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

			// The header and the enabled groups come from the pressed row, found through
			// info.position.
			mCursor.moveToPosition(info.position);
			String bookName = mCursor.getString(COLUMN_NAME);
			mBookName = bookName;
			int folderId = mCursor.getInt(COLUMN_FOLDER);
			String bookId = mCursor.getString(COLUMN_BOOK_ID);
			menu.setHeaderTitle(bookName);
			if (mVerbose) {
				Log.d(LOG_TAG,
						"onCreateContextMenu:id=" + info.id + ",name="
								+ bookName + ",folder=" + folderId
								+ ",bookId=" + bookId);
			}
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.book_context, menu);

			// Upload stays enabled only when all three hold: bookId lacks "-9-", the row is not in
			// folder 3, and an "account" preference is stored.
			if (!bookId.contains("-9-")
					&& folderId != 3
					&& PreferenceManager.getDefaultSharedPreferences(this)
							.getString("account", null) != null) {
				// Uploadable
			} else {
				// No uploads for "-9-" books, preinstalled books or without an account
				menu.setGroupEnabled(R.id.context_book_menu_upload, false);
			}
			// Folder-3 rows also lose the whole system menu group.
			if (folderId == 3) {
				if (mVerbose) {
					Log.d(LOG_TAG, "Disabled menu for preinstall");
				}
				menu.setGroupEnabled(R.id.context_book_menu_system, false);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		if (mVerbose) {
			Log.d(LOG_TAG, "onContextItemSelected:id=" + info.id);
		}
		// info.id is the row's _id, because the list is backed by a cursor adapter.
		switch (item.getItemId()) {
		case R.id.context_book_view:
			launchChild(info.targetView, info.id, LaunchMode.VIEW);
			break;
		case R.id.context_book_info:
			launchChild(info.targetView, info.id, LaunchMode.INFO);
			break;
		case R.id.context_book_upload:
			mTargetBook = info.id;
			// mBookName was set by onCreateContextMenu for this same row.
			uploadBooks(true, mBookName);
			break;
		case R.id.context_book_move:
			mTargetBook = info.id;
			moveBooks(true, mBookName);
			break;
		case R.id.context_book_delete:
			deleteBook(mBookName, info.id);
			break;
		default:
			ret = false;
		}

		return ret;
	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		// Outside edit mode, a tap opens the same context menu as a long press. In edit mode, the
		// tap only toggles the row's checked state; bookName is used just for logging.
		if (!mEditing) {
			CharSequence bookName = ((TextView) view.findViewById(R.id.text1))
					.getText();
			if (mVerbose) {
				Log.d(LOG_TAG, "onListItemClick:id=" + id + ",pos=" + position
						+ ",name=" + bookName);
			}
			view.showContextMenu();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sort:
			if (mSortOrder == 1) {
				mSortOrder = 0;
			} else {
				mSortOrder = 1;
			}
			// managedQuery returns a new cursor, so the adapter is rebuilt as well.
			// EBookItemAdapter.getView reads the mCursor field directly, so the field and the
			// adapter must change together.
			synchronized (mCursor) {
				mCursor = managedQuery(EBookBook.CONTENT_URI, PROJECTION,
						mSelection, null, "bookNameK"
								+ SORT_ORDER[mSortOrder]);

				mAdapter = new EBookItemAdapter(this, R.layout.book_list_item,
						mCursor, new String[] { "image", "bookName" },
						new int[] { R.id.image1, R.id.text1 });
				setListAdapter(mAdapter);
			}
			((Button) findViewById(R.id.sort)).setText(SORT_LABEL[mSortOrder]);
			// Changing the sort leaves edit mode; updateButtons below then clears the checks.
			if (mEditing) {
				mEditing = false;
			}
			break;
		case R.id.edit:
			if (mEditing) {
				mEditing = false;
			} else {
				mEditing = true;
			}
			// requery makes the adapter redraw rows with or without checkboxes. It also fires
			// MyObserver, which empties the image cache.
			mCursor.requery();
			break;
		case R.id.upload:
			// The ids are captured now because updateButtons, at the end of this method, clears
			// the checked positions.
			mTargetBooks = createIdList(mListView.getCheckedItemPositions());
			if (mVerbose) {
				Log.d(LOG_TAG, "move/upload=" + mTargetBooks.length);
			}
			// The title counts the books, e.g. two checked rows give "2" followed by the
			// R.string.books text. With nothing checked, no dialog is shown.
			String title = mTargetBooks.length + getString(R.string.books);
			if (mTargetBooks.length != 0) {
				uploadBooks(false, title);
			}
			break;
		case R.id.move:
			mTargetBooks = createIdList(mListView.getCheckedItemPositions());
			if (mVerbose) {
				Log.d(LOG_TAG, "move/upload=" + mTargetBooks.length);
			}
			title = mTargetBooks.length + getString(R.string.books);
			if (mTargetBooks.length != 0) {
				moveBooks(false, title);
			}
			break;
		default:
			break;
		}

		updateButtons();
	}

	private void updateButtons() {
		// In folder 3 all three buttons stay disabled, so edit mode cannot be entered there.
		if (mFolderID == 3) {
			mEditButton.setEnabled(false);
			mUploadButton.setEnabled(false);
			mMoveButton.setEnabled(false);
		} else {
			if (mEditing) {
				mEditButton.setText(R.string.cancel);
				if (PreferenceManager.getDefaultSharedPreferences(this)
						.getString("account", null) != null) {
					mUploadButton.setEnabled(true);
				} else {
					mUploadButton.setEnabled(false);
				}
				mMoveButton.setEnabled(true);
			} else {
				mEditButton.setText(R.string.select_books);
				mUploadButton.setEnabled(false);
				mMoveButton.setEnabled(false);
			}
		}
		// Every refresh drops the list's checked positions.
		mListView.clearChoices();
	}

	private void uploadBooks(final boolean single, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true)
				.setMessage(getString(R.string.are_you_sure_to_upload_this));
		builder.setPositiveButton(R.string.done,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// In single mode the target array is built at confirmation time from
						// mTargetBook.
						if (single) {
							mTargetBooks = new Long[] { mTargetBook };
						}
						// Only one UploadTask runs at a time. onPostExecute sets mUploader back to
						// null, and a confirmation made while a task runs is ignored.
						if (mUploader == null) {
							mUploader = new UploadTask();
							mUploader.execute();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (!single) {
							mListView.clearChoices();
						}
					}
				});
		builder.show();
	}

	private class UploadTask extends AsyncTaskBase<Void, Void, Integer> {

		/**
		 * Shadows the outer PROJECTION. The indexes read in doInBackground follow this order, from
		 * 1 bookName to 9 bookMark.
		 */
		final private String[] PROJECTION = { "_id", "bookName",
				"fileName", "bookId", "bbDate",
				"condition", "currentPage",
				"totalPage", "readDate",
				"bookMark", };

		@Override
		protected void onPreExecute() {
			super.onPreExecute(this, BookFolderActivity.this,
					getString(R.string.now_syncing), false, mVerbose);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int uploaded = 0;
			EBIHttpClient client = new EBIHttpClient(getApplication(),
					mVerbose);
			// For each target row: read it, build the updated book data from its reading state,
			// upload it, and delete it locally on success.
			for (long id : mTargetBooks) {
				Uri uri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, id);
				Cursor cursor = getContentResolver().query(uri, PROJECTION,
						null, null, null);
				cursor.moveToFirst();

				String bookName = cursor.getString(1);
				// The file name is sent with ".ebija" replaced by ".ebi", e.g. "a.ebija" becomes
				// "a.ebi".
				String ebi = cursor.getString(2).replace(".ebija", ".ebi");
				String bookId = cursor.getString(3);
				String bbDate = cursor.getString(4);
				String condition = cursor.getString(5);
				int curPage = cursor.getInt(6);
				int totalPage = cursor.getInt(7);

				// A current page past the total is sent as 0, e.g. page 120 of 100 sends "0".
				if (curPage > totalPage) {
					curPage = 0;
				}
				String readDate = cursor.getString(8);
				int bookMark = cursor.getInt(9);

				String updated = EBIXMLBookInfo.changeBookData(condition,
						String.valueOf(curPage), String.valueOf(bookMark), readDate,
						PreferenceManager.getDefaultSharedPreferences(
								BookFolderActivity.this).getInt(
								"complete_num", 0),
						null, null, null, null, null, false, mVerbose);

				cursor.close();

				if (mVerbose) {
					Log.d(LOG_TAG, "Uploading:id=" + mTargetBook + ",ebi="
							+ ebi + ",bookId=" + bookId);
				}
				String sessionId = null;
				boolean ret = false;
				// Books whose bookId contains "-9-" skip the network. ret stays false, so they are
				// neither deleted nor counted, and the result becomes -1.
				if (!bookId.contains("-9-")) {
					try {
						sessionId = client.connect(false);
					} catch (EBIHttpException e) {
						// Codes 1001 and 1002 from connect do not stop the task; sessionId stays
						// null and the upload is still attempted. Any other code ends the whole
						// task through handleError.
						if (e.code == 1001 || e.code == 1002) {
							// Retry after re-authentication
						} else {
							return handleError(e.code,
									EBIHttpClient.mTrunkConnectStatus);
						}
					}
					try {
						ret = client.upload(sessionId, bookId, bookName, ebi,
								bbDate, null, updated, null);
					} catch (EBIHttpException e) {
						// On 1001 or 1002 the client reconnects with connect(true) and retries the
						// upload once. Any failure there returns at once, leaving later books
						// untouched, while books already uploaded in this run stay deleted.
						if (e.code == 1001 || e.code == 1002) {
							// Retry after re-authentication
						} else {
							return handleError(e.code,
									EBIHttpClient.mUploadBookStatus);
						}
						try {
							sessionId = client.connect(true);
						} catch (EBIHttpException ee) {
							return handleError(ee.code,
									EBIHttpClient.mTrunkConnectStatus);
						}
						try {
							ret = client.upload(sessionId, bookId, bookName,
									ebi, bbDate, null, updated, null);
						} catch (EBIHttpException ee) {
							return handleError(ee.code,
									EBIHttpClient.mUploadBookStatus);
						}
					}
				}
				// The local row is deleted only when upload returned true.
				if (ret) {
					// Delete after uploaded
					getContentResolver().delete(uri, null, null);
					uploaded++;
				}
			}
			// 0 only when every target was uploaded, e.g. 3 targets with 2 uploads gives -1.
			return mTargetBooks.length == uploaded ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Any result other than 0 shows the error display.
			if (result != 0) {
				displayError();
			} else {
				Utils.displayInfo(BookFolderActivity.this,
						R.string.success_to_upload);
			}
			// Refreshes the buttons and the list, and clears mUploader so a new upload can start.
			updateButtons();
			mCursor.requery();
			mUploader = null;
		}
	}

	private void moveBooks(final boolean single, String title) {
		if (mVerbose) {
			Log.d(LOG_TAG, "moveBook:" + mTargetBook + "," + mTargetBooks
					+ ",name=" + title);
		}
		// The spinner is backed by mFolderCursor, so getSelectedItemId returns the chosen folder's
		// _id.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, mFolderCursor,
				new String[] { "folderName" },
				new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner dest_folder = new Spinner(this);
		dest_folder.setAdapter(adapter);
		dest_folder.setMinimumWidth(400);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true).setView(dest_folder);
		builder.setPositiveButton(R.string.done,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long folder_id = dest_folder.getSelectedItemId();
						if (mVerbose) {
							Log.d(LOG_TAG, "move to folder:id=" + folder_id);
						}
						if (single) {
							mTargetBooks = new Long[] { mTargetBook };
						}
						// Each target's folder is re-read with the outer PROJECTION, so
						// COLUMN_FOLDER matches. Rows in folder 3 are skipped and keep their
						// folder.
						for (long book : mTargetBooks) {
							Uri uri = ContentUris.withAppendedId(
									EBookBook.CONTENT_URI, book);

							Cursor cursor = getContentResolver().query(uri,
									PROJECTION, null, null, null);
							cursor.moveToFirst();
							int folderId = cursor.getInt(COLUMN_FOLDER);
							cursor.close();
							// Do not move preinstalled books
							if (folderId != 3) {
								ContentValues val = new ContentValues();
								val.put("folder_id", folder_id);
								getContentResolver().update(uri, val, null,
										null);
							}
						}
						// A finished move leaves edit mode and refreshes the list.
						mEditing = false;
						updateButtons();
						if (!single) {
							mListView.clearChoices();
						}
						mCursor.requery();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (!single) {
							mListView.clearChoices();
						}
					}
				});
		builder.show();
	}

	/**
	 * Deletion takes two confirmations. This dialog's positive button only opens deleteReconfirm,
	 * and only that second dialog removes the row.
	 */
	private void deleteBook(final String bookName, final long id) {
		if (mVerbose) {
			Log.d(LOG_TAG, "opeBook:id=" + id);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(bookName).setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true).setMessage(R.string.are_you_sure_to_delete_book)
				.setPositiveButton(R.string.done,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								deleteReconfirm(bookName, id);

							}
						});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void deleteReconfirm(String bookName, final long id) {
		if (mVerbose) {
			Log.d(LOG_TAG, "opeBook:id=" + id);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(bookName).setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true).setMessage(R.string.reconfirm_delete_book)
				.setPositiveButton(R.string.done,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Uri uri = ContentUris.withAppendedId(
										EBookBook.CONTENT_URI, id);
								if (mVerbose) {
									Log.d(LOG_TAG, "deleting book:URI=" + uri);
								}
								getContentResolver().delete(uri, null, null);
							}
						});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.show();

	}

	/*
	 * Launch child activity
	 */
	private void launchChild(View view, long id, LaunchMode mode) {
		// Appends the row id to the intent data that onCreate defaulted to EBookBook.CONTENT_URI.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);
		Intent intent = null;
		if (mode == LaunchMode.VIEW) {
			if (mVerbose) {
				Log.d(LOG_TAG, "onListItemClick:VIEW=" + uri);
			}
			intent = new Intent(this, BookViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (mode == LaunchMode.INFO) {
			if (mVerbose) {
				Log.d(LOG_TAG, "onListItemClick:INFO=" + uri);
			}
			intent = new Intent(this, BookInfoActivity.class);
		}
		// intent is set here because mode is always VIEW or INFO.
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Row view implementing Checkable, so the ListView in multiple-choice mode can push its
	 * checked state into the row's checkbox. The checked field mirrors that state.
	 */
	class BookItem extends FrameLayout implements Checkable {
		private boolean checked;
		private CheckBox mCheckBox;

		public BookItem(Context context, int mLayout) {
			super(context);

			// The context must be an Activity for this cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View view = inflater.inflate(mLayout, this, false);
			mCheckBox = (CheckBox) view.findViewById(R.id.check1);

			addView(view);
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
			mCheckBox.setChecked(checked);
			refreshDrawableState();
		}

		public void toggle() {
			setChecked(!isChecked());
		}
	}

	private class EBookItemAdapter extends SimpleCursorAdapter {
		Context mCnxt;
		int mLayout;
		/**
		 * Keyed by list position, not row id, so it is only valid for the current cursor order.
		 * MyObserver replaces it when the data changes, and a re-sort builds a new adapter with
		 * its own cache.
		 */
		private Map<Integer, Bitmap> mCache = new HashMap<Integer, Bitmap>();

		private class ViewHolder {
			ImageView icon;
			TextView text;
			CheckBox check;
			ImageView noEnter;
			ImageView dummyEnter;
		}

		// Drops the cached cover images when the data changes
		private class MyObserver extends DataSetObserver {
			@Override
			public void onChanged() {
				super.onChanged();
				mCache = new HashMap<Integer, Bitmap>();
			}
		}

		public EBookItemAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			mCnxt = context;
			mLayout = layout;
			registerDataSetObserver(new MyObserver());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			if (convertView == null) {
				view = new BookItem(mCnxt, mLayout);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.image1);
				holder.text = (TextView) view.findViewById(R.id.text1);
				holder.check = (CheckBox) view.findViewById(R.id.check1);
				holder.noEnter = (ImageView) view.findViewById(R.id.no_enter);
				holder.dummyEnter = (ImageView) view
						.findViewById(R.id.dummy_enter);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// Reads the outer mCursor rather than the adapter's cursor, which is why the sort
			// branch replaces both together.
			mCursor.moveToPosition(position);
			String name = mCursor.getString(COLUMN_NAME);
			holder.text.setText(name);
			if (mCursor.getInt(COLUMN_ID) == mCurrentBook) {
				holder.text.setTextColor(Color.CYAN);
			} else {
				holder.text.setTextColor(Color.WHITE);
			}

			Bitmap bmp = null;
			// On a cache miss the cover is loaded from the app-private file named in the image
			// column. If the file cannot be opened, nothing is cached, the load is retried on the
			// next draw, and the icon is cleared.
			if (mCache.get(position) == null) {
				String img_path = mCursor.getString(COLUMN_IMG);
				try {
					FileInputStream ins = openFileInput(img_path);
					bmp = BitmapFactory.decodeStream(ins);
					mCache.put(position, bmp);
					ins.close();
				} catch (FileNotFoundException e) {
					if (mVerbose) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					if (mVerbose) {
						e.printStackTrace();
					}
				}
			} else {
				bmp = mCache.get(position);
			}

			if (bmp != null) {
				holder.icon.setImageBitmap(bmp);
			} else {
				holder.icon.setImageDrawable(null);
			}

			final String bookId = mCursor.getString(COLUMN_BOOK_ID);
			final int folderId = mCursor.getInt(COLUMN_FOLDER);

			// In edit mode, rows that cannot be uploaded ("-9-" ids or folder 3) show the no_enter
			// marker and the others show dummy_enter. Folder-3 rows get no checkbox.
			if (mEditing) {
				if (bookId.contains("-9-") || folderId == 3) {
					holder.noEnter.setVisibility(View.VISIBLE);
					holder.dummyEnter.setVisibility(View.GONE);
				} else {
					holder.noEnter.setVisibility(View.GONE);
					holder.dummyEnter.setVisibility(View.VISIBLE);
				}
				if (folderId != 3) {
					holder.check.setVisibility(View.VISIBLE);
				} else {
					holder.check.setVisibility(View.GONE);
				}
			} else {
				holder.check.setVisibility(View.GONE);
				holder.noEnter.setVisibility(View.GONE);
				holder.dummyEnter.setVisibility(View.GONE);
			}

			// Recycled views still hold the previous row's checkbox state, so it is reset from the
			// list's checked state.
			boolean checked = mListView.isItemChecked(position);
			holder.check.setChecked(checked);
			return view;
		}
	}

	/**
	 * Turns checked positions into row ids and drops rows in folder 3. Each id is found by a
	 * linear scan of the cursor.
	 */
	Long[] createIdList(SparseBooleanArray checkedPositions) {
		int n = checkedPositions.size();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < n; i++) {
			if (checkedPositions.valueAt(i)) {
				long id = mAdapter.getItemId(checkedPositions.keyAt(i));

				try {
					// Find the row of this id
					mCursor.moveToFirst();
					// Scans from the first row until _id matches. If no row matches, the loop
					// stops on the last row and that row's folder is tested.
					while (mCursor.getInt(COLUMN_ID) != id) {
						if (!mCursor.moveToNext()) {
							break;
						}
					}
					if (Build.TEST_MODE) {
						Log.d(
								LOG_TAG,
								"item=" + mCursor.getInt(COLUMN_ID) + ", name="
										+ mCursor.getString(COLUMN_NAME));
					}
					// Skip preinstalled books
					if (mCursor.getInt(COLUMN_FOLDER) == 3) {
						// Skips the add, so preinstalled rows never reach upload or move.
						continue;
					}
				} catch (Exception e) {
					if (Build.TEST_MODE) {
						e.printStackTrace();
					}
				}
				// Reached both after a normal lookup and after a caught exception, so an id whose
				// lookup threw is still kept.
				ids.add(id);
			}
		}
		Long[] array = new Long[ids.size()];
		return ids.toArray(array);
	}
}
