/*
 * Shows a menu of actions for the text selected in the viewer: search the book, search the web, or
 * create a marker. Before the layout is inflated, the dialog window is set to top-center gravity
 * and moved down a quarter of the screen height. The web search button toggles a pane of three web
 * search services and disables the other actions while it is open; each service button builds a
 * query URL from the selected text and starts an ACTION_VIEW intent with it. On close, character
 * selection is ended unless a marker was just made from it, and full screen is restored.
 */
package jp.zensatec.ebireader.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

/**
 * 選択された文字列に対しての操作メニュー
 */
public class ReaderPopSelectChar extends SubMenuDialog implements OnClickListener {
	
	// ログ表示用タグ
	private static final String LOG_TAG = "ReaderPopSelectChar";

	private ViewGroup menuPane = null;
	
	private View searchBook = null;
	private View searchWeb = null;
	private View createMarker = null;
	
	private ViewGroup searchWebPane = null;
	private View searchGoogle = null;
	private View searchYahoo = null;
	private View searchGoo = null;
	
	private XmdfViewerActivity xmdfViewerActivity = null;
	// マーカー接続中は閉じる時に文字選択を終了しない
	private boolean isMarkerConnect = false;
	
	/**
	 * onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 表示位置を上部中央に
		getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		// 更に下に下げたい
		Point size = new Point();
		getDialog().getWindow().getWindowManager().getDefaultDisplay().getSize(size);
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		// With top gravity, y moves the dialog down from the top edge; e.g. on a display 1600
		// pixels tall the dialog starts 400 pixels down.
		lp.y = size.y / 4;
		getDialog().getWindow().setAttributes(lp);
		
		View root = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_select_char);
		menuPane = (ViewGroup) root.findViewById(R.id.menu_pane);

		// 「本文を検索」ボタン
		searchBook = root.findViewById(R.id.search_book);
		searchBook.setOnClickListener(this);
		// 「Web検索」ボタン
		searchWeb = root.findViewById(R.id.search_web);
		searchWeb.setOnClickListener(this);
		// 「マーカー」ボタン
		createMarker = root.findViewById(R.id.create_marker);
		createMarker.setOnClickListener(this);
		// 初期無効
		createMarker.setEnabled(false);
		
		searchWebPane = (ViewGroup) root.findViewById(R.id.search_web_pane);
		// 初期は非表示
		searchWebPane.setVisibility(View.INVISIBLE);
		
		// Web検索先ボタン
		searchGoogle = root.findViewById(R.id.search_google);
		searchGoogle.setOnClickListener(this);
		searchYahoo = root.findViewById(R.id.search_yahoo);
		searchYahoo.setOnClickListener(this);
		searchGoo = root.findViewById(R.id.search_goo);
		searchGoo.setOnClickListener(this);
		
		return root;
	}
	
	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		hideSystemUI();
		xmdfViewerActivity = getXmdfActivity();
		
		if (xmdfViewerActivity != null) {
			// Activity 側からマーカーを作成可能か確認
			createMarker.setEnabled(xmdfViewerActivity.isMakeMarker());
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// 閉じる時に活性状態をもとに戻す
		// Activityのフラグを元に戻す
		if (xmdfViewerActivity != null) {
			// isMarkerConnect is set only by the marker button; when setMarker returned true, the
			// selection is left active on the activity.
			if (!isMarkerConnect) {
				xmdfViewerActivity.endSelectChar();
			}
			xmdfViewerActivity.setFullScreen(true);
		}
	}
	/**
	 * onClick
	 */
	@Override
	public void onClick(View v) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onClick(" + v + ")");
		}
		
		// Without a host activity every button is ignored, including the dialog's own dismiss
		// paths.
		if (xmdfViewerActivity == null) {
			return;
		}
		
		Uri uri = null;
		
		switch (v.getId()) {
		case R.id.search_book:
			// 本文を検索
			xmdfViewerActivity.showSearchInBookMenu();
			
			dismiss();
			break;
			
		case R.id.search_web:
			// Web検索
			if (searchWebPane.getVisibility() == View.INVISIBLE) {
				searchWebPane.setVisibility(View.VISIBLE);
				searchBook.setEnabled(false);
				createMarker.setEnabled(false);
			}
			else {
				searchWebPane.setVisibility(View.INVISIBLE);
				searchBook.setEnabled(true);
				// Closing the pane asks the activity again whether a marker can be made, instead
				// of simply re-enabling the marker button.
				createMarker.setEnabled(xmdfViewerActivity.isMakeMarker());
			}
			break;
			
		case R.id.create_marker:
			// マーカー作成
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "create_marker");
			}
			// マーカーを設定
			isMarkerConnect = xmdfViewerActivity.setMarker();
			
			// このダイアログは閉じる
			dismiss();
			break;
			
		case R.id.search_google:
			// web検索にジャンプ
			uri = Uri.parse("https://www.google.co.jp/search?q=" + Uri.encode(xmdfViewerActivity.getSearchText()));

			// uri is set only in the three service cases and is opened after the switch; every
			// other case leaves it null.
			dismiss();
			break;
			
		case R.id.search_yahoo:
			// web検索にジャンプ
			uri = Uri.parse("http://dic.search.yahoo.co.jp/search?ei=UTF-8&p=" + Uri.encode(xmdfViewerActivity.getSearchText()));

			dismiss();
			break;
			
		case R.id.search_goo:
			// web検索にジャンプ
			uri = Uri.parse("http://dictionary.goo.ne.jp/search.php?IE=UTF-8&MT=" + Uri.encode(xmdfViewerActivity.getSearchText()) + "&kind=all");

			dismiss();
			break;
			
		default:
			break;
		}
		
		// web検索にジャンプ
		if (uri != null) {
			// The intent is started from the host activity after this dialog has already been
			// dismissed.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			xmdfViewerActivity.startActivity(intent);
		}
		
	}

	private XmdfViewerActivity getXmdfActivity() {
		if (mReader == null) {
			return null;
		}
		if (mReader instanceof XmdfViewerActivity) {
			return (XmdfViewerActivity) mReader;
		}
		return null;
	}
}
