/*
 * Shows the bookmark submenu: a switch that sets or clears the bookmark on the current page, and a
 * row showing the bookmarked page that jumps there when tapped. onResume, each row tap and each
 * switch change call updateUI, which re-reads the reader's bookmark into bmChapt and redraws the
 * switch, the row and the button pane. The bookmark is held by mReader; bmChapt is only the value
 * last read.
 */
package jp.zensatec.ebireader.viewer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

/**
 * ブックマーク(栞・しおり)以下のサブメニュー
 */
public class ReaderPopBookmark extends SubMenuDialog
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final String LOG_TAG = "ReaderPopBookmark";

	private View jumpItem;
	private View buttonPane;
	private Switch bookmarkSwitch;

	/**
	 * Last bookmark read from the reader; null or an mIndex of -1 means there is none, shown as
	 * the none text.
	 */
	BookChapter bmChapt = null;

	//================================================================================
	// Override Method
	//================================================================================
	/** ダイアログ生成時の処理。 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ベースビュー設定
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_bookmark);


		// UI部品取得
		buttonPane  = v.findViewById(R.id.bookmark_button);
		bookmarkSwitch = (Switch) v.findViewById(R.id.bookmark_switch);
		bookmarkSwitch.setOnCheckedChangeListener(this);

		jumpItem = v.findViewById(R.id.bookmark_page);
		jumpItem.setOnClickListener(this);
		setBackground(jumpItem);

		return v;
	}

	/** ダイアログ表示時の初期化処理。 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (mReader == null) {
			return;
		}

		updateUI();
	}

	// 画面パーツ更新
	private void updateUI(){

		// しおり有無フラグ
		bmChapt = mReader.getBookMarkChapt();
		// setChecked calls onCheckedChanged only when the state actually changes, and that handler
		// then passes the reader's own current state to setBookMark.
		bookmarkSwitch.setChecked( mReader.isCurrentPageBookmark() );

		// ナビゲーション中は切り替え不可
		if(mReader.isNavigation()){
			// The switch stays disabled while the reader reports navigation.
			bookmarkSwitch.setEnabled(false);
		} else {
			bookmarkSwitch.setEnabled(true);
		}

		// 書籍IDが"JPN-PHB-"で始まる場合はしおりボタンを消す
		if (mReader != null && mReader.getBookID().startsWith("JPN-PHB-")) {
			buttonPane.setVisibility(View.GONE);
		} else {
			buttonPane.setVisibility(View.VISIBLE);
		}

		// 項目名更新
		TextView item = ((TextView) jumpItem.findViewById(R.id.page));
		if (bmChapt == null || bmChapt.mIndex == -1) {
			item.setText(R.string.none);
		} else {
			// Otherwise the row shows the bookmark's uiPage through the page format string.
			item.setText(String.format(getActivity().getString(R.string.page), bmChapt.uiPage));
		}
	}

	//================================================================================
	// ボタン押下イベント
	//================================================================================
	/** しおり項目クリック時の処理。 */
	public void onClick(View v) {
		//空振り対策
		if (mReader == null) {
			return;
		}

		switch (v.getId()) {
			/// しおり項目クリック
			case R.id.bookmark_page:

				// Uses the same empty check as updateUI, so tapping an empty row only refreshes
				// the view.
				if (!(bmChapt == null || bmChapt.mIndex == -1)) {
					if (Build.VERBOSE) Log.d(LOG_TAG, "onClick: " + bmChapt.mIndex);
					mReader.jumpToChapter(bmChapt);
				}
				break;

			default:
				break;
		}
		// 再表示（無条件に更新）
		updateUI();
	}

	/**
	 * The switch's new state goes straight to the reader, then updateUI redraws from what the
	 * reader now reports.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (mReader == null) {
			return;
		}


		/// しおりをつける・消す
		mReader.setBookMark(isChecked);

		// 再表示（無条件に更新）
		updateUI();
	}
}
