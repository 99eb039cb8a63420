/*
 * Shows the sticky-tag submenu, which switches between a list pane of the reader's tags and an
 * edit pane for writing one. onResume fills the list through displayBookTagList. The Memo and Add
 * buttons call displayBookTagEdit for an existing or a new tag, and Save builds or updates a
 * BookTagInfo and goes back to the list. selectIndex, isNew, isEdit and editColor carry state
 * between these steps, and onCheckedChanged sends a color choice to the tag being edited or to the
 * reader's default tag color, depending on isEdit. The tags themselves are held by mReader; the
 * adapter holds the entries added at the last list refresh.
 */
package jp.zensatec.ebireader.viewer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.welrirel.base.ebook.renderer.Renderer;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

/**
 サブメニュー[付箋]
 */
public class ReaderPopBookTag extends SubMenuDialog
	implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	//// <CONST> /////////////////////////////////////////////////////////////////

	private static final String LOG_TAG = "ReaderPopBookTag";	/// ログ出力用

	/** カラーリソース */
	private static final int COLOR_RES_TABLE[] = {
		R.drawable.tag_color_1,
		R.drawable.tag_color_2,
		R.drawable.tag_color_3,
		R.drawable.tag_color_4,
		R.drawable.tag_color_5,
		R.drawable.tag_color_6,
		R.drawable.tag_color_7,
		R.drawable.tag_color_8,
	};

	/** カラー数 */
	private static final int COLOR_MAX = COLOR_RES_TABLE.length;

	/** REST最大値 */
	private static final int REST_MAX = 144;

	//// <PROPERTY> //////////////////////////////////////////////////////////////

	private View dialogMain;			/// ダイアログ表示枠
	/**
	 * Indexed by color number 0 to 7 in the same order as COLOR_RES_TABLE, so a stored tag color
	 * picks both its radio button and its drawable.
	 */
	private RadioButton[] colorTable = new RadioButton[COLOR_MAX];	/// カラーRadioButton配列
	private RadioGroup colorGroup;		/// RadioGroup

	private BookTagAdapter mAdapter;	/// ListView用Adapter

	private View listPane;				/// 一覧表示枠
	private View editPane;				/// 編集表示枠

	private ListView listView;			/// 付箋一覧
	private TextView restText;			/// 残り文字数
	private EditText editText;			/// 編集内容
	private View buttonMemo;			/// 「メモ」ボタン
	private View buttonDelete;			/// 「削除」ボタン
	private View buttonAdd;				/// 「追加」ボタン
	private View buttonSave;			/// 「保存」ボタン

	/**
	 * Adapter position of the tapped tag, or -1 when none is selected; each list refresh resets it
	 * to -1, which disables Memo and Delete.
	 */
	private int selectIndex = -1;		/// 選択項目番号
	/**
	 * Decides where onCheckedChanged sends a color choice: true only while an existing tag is open
	 * in the edit pane, so the choice goes to editColor; false sends it to the reader's default
	 * color.
	 */
	private boolean isEdit;				/// 編集モード(true:既存項目の編集)

	private String restFormat;			/// 残り文字数書式
	/**
	 * Set by displayBookTagEdit; when true, Save adds a new tag even if a list item is still
	 * selected.
	 */
	private boolean isNew;				/// 新規(true:新規,false:編集)

	/**
	 * Color number 0 to 7 that Save writes into an existing tag; a new tag takes the reader's
	 * default color instead.
	 */
	private int editColor;				/// 編集中のカラー

	//// <METHOD> ////////////////////////////////////////////////////////////////

	/** ダイアログ生成時の処理。 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_tag);

		//------------------------------------------------------------------
		// UI部品取得・イベントリスナ設定
		//------------------------------------------------------------------
		dialogMain = v.findViewById(R.id.dialog_main);
		dialogMain.setOnClickListener(this);

		colorGroup = (RadioGroup) v.findViewById(R.id.book_tag_color_group);
		colorGroup.setOnCheckedChangeListener(this);

		colorTable[0] = (RadioButton) v.findViewById(R.id.book_tag_color_1);
		colorTable[1] = (RadioButton) v.findViewById(R.id.book_tag_color_2);
		colorTable[2] = (RadioButton) v.findViewById(R.id.book_tag_color_3);
		colorTable[3] = (RadioButton) v.findViewById(R.id.book_tag_color_4);
		colorTable[4] = (RadioButton) v.findViewById(R.id.book_tag_color_5);
		colorTable[5] = (RadioButton) v.findViewById(R.id.book_tag_color_6);
		colorTable[6] = (RadioButton) v.findViewById(R.id.book_tag_color_7);
		colorTable[7] = (RadioButton) v.findViewById(R.id.book_tag_color_8);

		// The reader's color number must be 0 to 7 or indexing colorTable throws; checking the
		// button here also fires onCheckedChanged.
		colorTable[mReader.getBookTagColor()].setChecked(true);

		listPane = v.findViewById(R.id.book_tag_list_pane);
		// The list pane stays hidden until onResume calls displayBookTagList, which shows it and
		// hides the edit pane.
		listPane.setVisibility(View.GONE);

		listView = (ListView) v.findViewById(R.id.book_tag_list);
		mAdapter = new BookTagAdapter(getActivity(), R.layout.reader_pop_tag_item);

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		editPane = v.findViewById(R.id.book_tag_edit_pane);
		listPane.setVisibility(View.GONE);

		restText = (TextView) v.findViewById(R.id.book_tag_rest);

		editText = (EditText) v.findViewById(R.id.book_tag_edit);
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int befor, int count) {
			}

			public void beforeTextChanged(CharSequence s,int start,int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Recomputing on every change keeps the remaining-character counter in step with
				// typing, pasting and setText calls alike.
				updateBookTagRest();
			}
		});

		buttonMemo = v.findViewById(R.id.btn_memo);
		buttonMemo.setOnClickListener(this);

		buttonDelete = v.findViewById(R.id.btn_delete);
		buttonDelete.setOnClickListener(this);

		buttonAdd = v.findViewById(R.id.btn_add);
		buttonAdd.setOnClickListener(this);

		buttonSave = v.findViewById(R.id.btn_save);
		buttonSave.setOnClickListener(this);

		//------------------------------------------------------------------
		// リソース取得
		//------------------------------------------------------------------
		Resources r = getResources();

		// Receives the remaining count in updateBookTagRest.
		restFormat = r.getString(R.string.book_tag_rest);

		return v;
	}

	/** ダイアログ表示時の初期化処理。 */
	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on each resume also puts the dialog back on the list pane with nothing
		// selected.
		displayBookTagList();
	}

	//================================================================================
	// ボタン押下イベント
	//================================================================================

	/** ボタン押下時の処理。 */
	@Override
	public void onClick(View v) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onClick(" + v + ")");

		//空振り対策
		if (mReader == null) {
			// Without a reader there is no tag storage to act on, so every button is ignored.
			return;
		}

		switch (v.getId()) {

		case R.id.dialog_main:

			// ダイアログを閉じる
			dismiss();

			break;

		case R.id.btn_memo:		/// [メモ]ボタン押下時

			// 編集項目を表示
			displayBookTagEdit(false);

			break;

		case R.id.btn_delete:	/// [削除]ボタン押下時

			// Delete does nothing without a selection; after removal the list is rebuilt from the
			// reader so adapter positions line up with its tags again.
			if (selectIndex >= 0) {
				// 選択項目を削除
				BookTagInfo bti = mAdapter.getItem(selectIndex);
				mReader.removeBookTagInfo(bti);
				// 付箋一覧を再表示
				displayBookTagList();
			}

			break;

		case R.id.btn_add:		/// [追加]ボタン押下時

			// 編集項目を表示
			displayBookTagEdit(true);

			break;

		case R.id.btn_save:		/// [保存]ボタン押下時

			//------------------
			// ソフトキーボード非表示
			//------------------
			InputMethodManager imeMgr = (InputMethodManager) mReader.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before saving because the edit pane it served is about to be
			// replaced by the list.
			imeMgr.hideSoftInputFromWindow(
					editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			// A new tag is built when Add opened the editor or when nothing is selected; otherwise
			// the selected adapter item is changed in place with editColor and the edited comment,
			// and updateBookTagInfo is called with no argument to store it.
			if (isNew || selectIndex < 0) {

				/*
				 * 新規追加
				 */

				BookTagInfo bti = new BookTagInfo();

				// 現在のページ
				bti.setIndex(mReader.getCurrentPage());

				// 選択色
				bti.setColor(mReader.getBookTagColor());

				// コメント
				bti.setComment(editText.getText().toString());

				// 現在日時
				try {
					// SimpleDateFormat here uses the device's default time zone and locale to
					// stamp the creation day.
					Date date = new Date(System.currentTimeMillis());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					String strNow = sdf.format(date);
					bti.setDate(strNow);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 現在のサイズ
				bti.setFontSize(mReader.getCharSize());

				// ページインデックス・オリジナルインデックス
				if (mReader instanceof XmdfViewerActivity) {

					// For XMDF books the tag records the renderer's nombre for the current
					// character index and a position string of the form SBDY:<charindex>; if any
					// of this throws, bti becomes null so no half-filled tag is saved.
					try {
						XmdfViewerActivity activity = (XmdfViewerActivity) mReader;

						Renderer r = activity.getRenderer();

						// 現在の文字インデックスを取得
						long charindex = activity.getCurrentCharIndex();

						bti.setOriginalIndex((int) r.getBookMarkNombre(charindex));
						bti.setPageIndex("SBDY:" + charindex);

					} catch (Exception e) {
						e.printStackTrace();
						bti = null;
					}
				} else {
					// Other readers have only a page number, so the original index repeats it and
					// the position string stays empty.
					bti.setOriginalIndex(bti.getIndex());
					bti.setPageIndex("");
				}

				// 付箋情報を保存
				if (bti != null) {
					mReader.addBookTagInfo(bti);
				}

			} else {

				/*
				 *更新
				 */

				// 選択項目を取得
				BookTagInfo bti = mAdapter.getItem(selectIndex);

				// 選択色を設定
				bti.setColor(editColor);

				// コメントを設定
				bti.setComment(editText.getText().toString());

				// 保存
				mReader.updateBookTagInfo();

			}

			// 付箋一覧を再表示
			displayBookTagList();

			break;

		default:
			break;
		}
	}

	/** カラー選択時の処理。 */
	@Override
	public void onCheckedChanged(RadioGroup group, int id) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onCheckedChanged(" + group + ", " + id + ")");

		//空振り対策
		if (mReader == null) {
			return;
		}

		// isEdit is set before displayBookTagList and displayBookTagEdit check a radio button, so
		// their setChecked calls land in the right branch: an existing tag gets editColor, while
		// the list or a new tag writes the reader's default color.
		if (isEdit) {

			//------------------
			/// 編集項目カラー変更時
			//------------------
			switch (id) {
			// Button n maps to color number n-1, matching colorTable and COLOR_RES_TABLE.
			case R.id.book_tag_color_1:
				editColor = 0;
				break;
			case R.id.book_tag_color_2:
				editColor = 1;
				break;
			case R.id.book_tag_color_3:
				editColor = 2;
				break;
			case R.id.book_tag_color_4:
				editColor = 3;
				break;
			case R.id.book_tag_color_5:
				editColor = 4;
				break;
			case R.id.book_tag_color_6:
				editColor = 5;
				break;
			case R.id.book_tag_color_7:
				editColor = 6;
				break;
			case R.id.book_tag_color_8:
				editColor = 7;
				break;
			default:
				break;
			}

		} else {

			//------------------
			/// メインカラー変更時
			//------------------
			switch (id) {
			// Outside editing an existing tag the choice becomes the reader's default, which Save
			// reads for a new tag.
			case R.id.book_tag_color_1:
				mReader.setBookTagColor(0);
				break;
			case R.id.book_tag_color_2:
				mReader.setBookTagColor(1);
				break;
			case R.id.book_tag_color_3:
				mReader.setBookTagColor(2);
				break;
			case R.id.book_tag_color_4:
				mReader.setBookTagColor(3);
				break;
			case R.id.book_tag_color_5:
				mReader.setBookTagColor(4);
				break;
			case R.id.book_tag_color_6:
				mReader.setBookTagColor(5);
				break;
			case R.id.book_tag_color_7:
				mReader.setBookTagColor(6);
				break;
			case R.id.book_tag_color_8:
				mReader.setBookTagColor(7);
				break;
			default:
				break;
			}
		}
	}

	/** ListView単一項目クリック時のイベント。 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		if (Build.VERBOSE) Log.d(LOG_TAG, "onItemClick(" + parent + ", " + v + ", " + position + ", " + id + ")");

		// 選択項目のインデックスとしてIdを使用する
		if (Build.VERBOSE) Log.d(LOG_TAG, "selectIndex[" + selectIndex + "]");
		// ArrayAdapter reports an item's position as its id, so id equals the tapped position; for
		// example the third row gives 2.
		selectIndex = (int) id;
		if (Build.VERBOSE) Log.d(LOG_TAG, "selectIndex[" + selectIndex + "]");

		if (selectIndex >= 0) {
			// 選択項目を取得
			BookTagInfo bti = mAdapter.getItem(selectIndex);

			// Tapping a row both selects it and moves the reader there; a failure in the XMDF jump
			// is only logged and the selection stays.
			if (mReader instanceof XmdfViewerActivity) {
				// 選択項目のインデックスへジャンプ
				try {
					((XmdfViewerActivity) mReader).jumpToBookTag(bti);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// 選択項目のインデックスへジャンプ
				mReader.jumpToPage(bti.getIndex(), false);
			}
		}

		// ボタンの活性非活性制御
		buttonMemo.setEnabled(selectIndex >= 0);
		// Memo and Delete become usable only once a row has been tapped.
		buttonDelete.setEnabled(selectIndex >= 0);
	}

	//================================================================================
	// UI制御
	//================================================================================

	/** 付箋一覧画面の表示。 */
	public void displayBookTagList()
	{
		//------------------
		// 初期化
		//------------------
		listPane.setVisibility(View.VISIBLE);
		editPane.setVisibility(View.GONE);

		// Clearing the selection on each refresh keeps an old position from pointing at a
		// different tag after an add or delete.
		selectIndex = -1;
		listView.setItemChecked(-1, true);

		// isEdit must be false before the radio button is checked below, so that check sets the
		// reader's default color rather than editColor.
		isEdit = false;

		editColor = mReader.getBookTagColor();
		colorTable[editColor].setChecked(true);

		//空振り対策
		if (mReader == null) {
			return;
		}

		//------------------
		// 一覧データの更新
		//------------------
		BookTagInfo bti[] = mReader.getBookTagInfo();

		// When the reader has no tags the ListView is hidden; the adapter is refilled only when at
		// least one tag exists.
		if (bti != null && bti.length > 0) {

			// 既存項目の削除
			mAdapter.clear();

			// 新規項目の追加
			for (BookTagInfo tmpInfo : bti) {
				mAdapter.add(tmpInfo);
			}
			mAdapter.notifyDataSetChanged();

			// ListViewの表示
			listView.setVisibility(View.VISIBLE);

		} else {

			// ListViewの非表示
			listView.setVisibility(View.GONE);
		}
		//------------------
		// ボタン表示制御
		//------------------
		buttonMemo.setVisibility(View.VISIBLE);
		// selectIndex is -1 here, so Memo and Delete start disabled until onItemClick enables
		// them.
		buttonMemo.setEnabled(selectIndex >= 0);

		buttonDelete.setVisibility(View.VISIBLE);
		buttonDelete.setEnabled(selectIndex >= 0);

		buttonAdd.setVisibility(View.VISIBLE);
		// Whether a tag may be added is left to the reader's isAddBookTag answer.
		buttonAdd.setEnabled( mReader.isAddBookTag() );

		// Save belongs to the edit pane only.
		buttonSave.setVisibility(View.GONE);
	}

	/** 付箋編集画面の表示。 */
	public void displayBookTagEdit(boolean b_isNew)
	{
		//------------------
		// 初期化
		//------------------
		isNew = b_isNew;

		listPane.setVisibility(View.GONE);
		editPane.setVisibility(View.VISIBLE);

		//------------------
		// テキストの更新
		//------------------

		if (!isNew && selectIndex >= 0) {
			// 選択項目のテキストを表示
			BookTagInfo bti = mAdapter.getItem(selectIndex);
			// Editing shows the stored comment and puts the cursor after its last character.
			editText.setText(bti.getComment());
			// カーソル位置を更新
			editText.setSelection(editText.getText().length());

			// isEdit is set before the tag's color button is checked, so the resulting
			// onCheckedChanged writes editColor and not the reader's default.
			isEdit = true;

			editColor = bti.getColor();
			colorTable[editColor].setChecked(true);
		} else {
			// テキストをクリア
			editText.setText("");

			// For a new tag isEdit keeps the false value set by the list pane, so color taps
			// change the reader's default, which Save copies into the new tag.
			editColor = mReader.getBookTagColor();
			colorTable[editColor].setChecked(true);
		}

		// 残り文字数の表示
		updateBookTagRest();

		/*
		 * ソフトキーボード表示
		 */
		editText.requestFocus();
		((InputMethodManager) mReader.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		//------------------
		// ボタン表示制御
		//------------------
		buttonMemo.setVisibility(View.VISIBLE);
		// In the edit pane only Save is usable: Memo and Delete stay visible but disabled, and Add
		// is hidden.
		buttonMemo.setEnabled(false);

		buttonDelete.setVisibility(View.VISIBLE);
		buttonDelete.setEnabled(false);

		buttonAdd.setVisibility(View.GONE);

		buttonSave.setVisibility(View.VISIBLE);
		buttonSave.setEnabled(true);
	}

	/** 残り文字数の更新。 */
	public void updateBookTagRest()
	{
		// The remaining count is REST_MAX minus the current length; for example, 10 characters
		// typed shows 134.
		restText.setText( String.format(restFormat, REST_MAX - editText.getText().length() ));
	}

	//// <INNER CLASS> ///////////////////////////////////////////////////////////

	/**
	 付箋一覧用Adapter
	 */
	private class BookTagAdapter extends ArrayAdapter<BookTagInfo> {

		private LayoutInflater mInflater;	/// リソースからViewを構築するためのInflater
		/**
		 * Page label format, filled with the displayed page number of each row.
		 */
		private String mPageFormat;
		/**
		 * Row layout inflated for each new list row.
		 */
		private int mResId;

		/** コンストラクタ */
		public BookTagAdapter(Context context, @LayoutRes int resId) {
			super(context, resId);

			mInflater = LayoutInflater.from(context);
			mPageFormat = context.getString(R.string.page);

			this.mResId = resId;
		}

		/** Viewの生成・取得 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			//------------------
			// 現在表示するデータを格納するViewHolderを取得
			//------------------
			ViewHolder holder;
			// Rows are inflated only when there is none to recycle; the ViewHolder stored as the
			// view's tag spares reused rows another round of findViewById.
			if (convertView == null) {
				// 新しいViewを生成
				convertView = mInflater.inflate(mResId, parent, false);

				holder = new ViewHolder();
				holder.color = (ImageView) convertView.findViewById(R.id.color);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.page = (TextView) convertView.findViewById(R.id.page);

				convertView.setTag(holder);
			} else {
				// 既存のViewからViewHolderを取得して再利用
				holder = (ViewHolder) convertView.getTag();
			}

			//------------------
			// 対応するデータに合わせて表示を更新
			//------------------
			BookTagInfo bti = getItem(position);		// 対応するデータを取得

			int color = bti.getColor();					// カラー
			// A tag color outside 0 to 7 would throw here, since it indexes the eight-entry table.
			holder.color.setBackgroundResource(COLOR_RES_TABLE[color]);
			// For the page label, an image-book tag with original index 4 is listed as 5, while an
			// XMDF tag's value is shown unchanged.
			holder.text.setText(bti.getComment());		// コメント
			// The displayed page is the original index, not the page index; an image book's is 0-based.
			holder.page.setText(String.format(mPageFormat, bti.getOriginalIndex() + (mReader instanceof XmdfViewerActivity ? 0 : 1)));	// 表示ページ

			return convertView;
		}

		/** ビューホルダ */
		private class ViewHolder {

			/// カラー
			ImageView color;
			/// コメント
			TextView text;
			/// 表示ページ
			TextView page;
		}
	}
}
