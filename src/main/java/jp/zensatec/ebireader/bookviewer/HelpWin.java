/*
 * Shows a help overlay on top of a book page. Tapping the picture steps through a fixed set of
 * help images. When a book is set, the overlay also shows a page seek bar, a page button that
 * opens a numeric page-entry dialog, and the book's title and writer. setDisplayMode drives its
 * life: HELP_DISPLAY inflates the layout for the stored orientation and starts an inactivity
 * timer, and HELP_HIDE tears the views down and frees the bitmap. Two MSGTimer instances report to
 * timerHandler, one to auto-hide and one to delay the page jump after a drag, and page requests go
 * out through the HelpWinHandler given to addHandler.
 */
package jp.zensatec.ebireader.bookviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.zensatec.ebireader.R;
import jp.zensatec.libebook.book.EBook;

public class HelpWin extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TimerHandler {

	public static final int HELP_HIDE		= 0;	// ヘルプイメージを表示しない
	public static final int HELP_DISPLAY	= 1;	// ヘルプイメージを表示する。

	private final String LOG_TAG =  "HelpWin";
	/**
	 * Pixel width put into lp.width, which is shared by the page entry field and its " / total"
	 * label in the dialog.
	 */
	private final int DIALOG_TEXTWIDTH = 140;
	/**
	 * Passed to setTextSize(float), which reads it as scaled pixels.
	 */
	private final float DIALOG_FONT = 30;
	private final int PAGEREADDELAY = 1;		// ページめくり後1秒経ったら読み出す。

	// ヘルプイメージのリソース配列。
	public static final int[] helppages = {R.drawable.help1, R.drawable.help2, R.drawable.help3,
											R.drawable.help4, R.drawable.help5, R.drawable.help6};
	/**
	 * Used only by printMem to read heap figures.
	 */
	private static Runtime rt = Runtime.getRuntime();

	private ImageView	image			= null;
	private SeekBar		seekBar			= null;
	private Button		pageButton		= null;
	private TextView	helpTitle		= null;
	private TextView	helpWritter		= null;
	public EditText		pageText		= null;

	private EBook		eBook			= null;
	/**
	 * Set by setBook; it picks both the seek bar drawable and the direction of the
	 * progress-to-page mapping.
	 */
	private boolean		leftStich		= false;	// 左綴じ (tcStich が "L")
	private Context		context			= null;
	private int			orientation;

	private int			seekbarActiveColor	= 0;
	private Drawable	seekBarDWLeft		= null;
	private Drawable	seekBarDWRight		= null;
	/**
	 * Starts at 0, which equals HELP_HIDE, so a first setDisplayMode(HELP_HIDE) returns early
	 * without touching anything.
	 */
	private int			dispMode			= 0;
	private MSGTimer	timer				= null;
	/**
	 * Auto-hide delay in seconds, filled in by setDisplayTIme and restarted by each interaction
	 * with the overlay.
	 */
	private double		displaySec			= 0;
	private int			curPage				= 1;		// curPageには、原文のページインデックスが入る。
	/**
	 * startPageIndex and endPageIndex are the display numbers of the first and last raw pages,
	 * computed in setBook and used to clamp dialog input.
	 */
	private int			startPageIndex		= 1;
	private int			endPageIndex		= 1;

	/**
	 * Index into helppages; onClick wraps it back to 0 after the last image.
	 */
	private int			curHelpPage			= 0;
	/**
	 * Bitmap currently in image; it is recycled before any replacement.
	 */
	private Bitmap		helpBmp				= null;

	private AlertDialog dialog				= null;
	/**
	 * While true, expiry of the hide timer restarts it instead of closing the overlay (see
	 * timerHandler).
	 */
	private boolean		dialogOpen			= false;

	private MSGTimer	pageTimer			= null;
	private HelpWinHandler handler			= null;

	public HelpWin(Context context) {
		super(context);

		this.context = context;
		// The overlay starts GONE and inflates nothing until setDisplayMode(HELP_DISPLAY).
		setVisibility(GONE);
		init(context, null);
	}
	public HelpWin(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		setVisibility(GONE);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Both timers call back into this same object; timerHandler tells them apart by comparing
		// the source.
		timer = new MSGTimer();
		timer.addHandler( this );

		pageTimer = new MSGTimer();
		pageTimer.addHandler( this );

		seekbarActiveColor = getResources().getColor(R.color.helpmenu_seekbaractive);

		// Both binding-direction drawables are loaded once here, and setupWindow swaps in the
		// right one each time it shows.
		seekBarDWLeft = this.getResources().getDrawable(R.drawable.seekbar);
		seekBarDWRight = this.getResources().getDrawable(R.drawable.seekbar_rev);
	}

	public void setDisplayMode(int mode)
	{
		// Returning on an unchanged mode keeps a second HELP_DISPLAY from inflating the layout
		// again on top of the first.
		if (dispMode == mode) return;

		switch(mode) {
		case HELP_HIDE:
			if (handler != null)
				handler.pageReadWaitHandler();

			setVisibility(GONE);
			clearWindow();
			// Removing the inflated children lets the next HELP_DISPLAY inflate a fresh layout
			// into an empty container.
			removeAllViewsInLayout();

			if (dialog != null && dialogOpen) {
				dialog.dismiss();
				dialogOpen = false;
			}
			break;
		case HELP_DISPLAY:
			setupWindow();
			setVisibility(VISIBLE);

			if (seekBar != null) seekBar.requestFocus();
			// MSGTimer.start is ignored while the timer is already running.
			timer.start(displaySec);
		}

		dispMode = mode;
		dialogOpen = false;
		// The handler is notified only after dispMode holds the new value.
		if (handler != null) handler.changeDisplayHandler(mode);
	}

	public int getDisplayMode() {
		return dispMode;
	}
	public boolean isOpen() {
		return (dispMode == HELP_DISPLAY);
	}

	public void setDisplayTIme(int min) {
		// Minutes to seconds; for example, 3 gives 180.0.
		displaySec = min * 60.0;
	}

	private void setupWindow()
	{
		// Inflating with attachToRoot true appends the layout's children directly to this
		// LinearLayout.
		if( orientation == Configuration.ORIENTATION_LANDSCAPE)
			LayoutInflater.from(context ).inflate(R.layout.helpwin_land, this, true );
		else
			LayoutInflater.from(context ).inflate(R.layout.helpwin, this, true );

		image = (ImageView)findViewById(R.id.help_image);
		image.setOnClickListener(this);
		updateHelpImage();

		//コンテンツがあるときには、シークバーなどを設定する。
		if (eBook != null) {
			seekBar = (SeekBar)findViewById(R.id.help_seekbar);
			// Progress runs over the raw page indices 0 to totalPage-1.
			seekBar.setMax(eBook.totalPage - 1);
			seekBar.setOnSeekBarChangeListener(this);

			// 現在の範囲を保持したまま、綴じ方向に合わせてシークバーを差し替える。
			Rect bounds = seekBar.getProgressDrawable().getBounds();
			if (leftStich){
				seekBar.setProgressDrawable(seekBarDWLeft);		// 左綴じの場合
				seekBar.setProgress(curPage);
			} else {
				seekBar.setProgressDrawable(seekBarDWRight);	// 右綴じの場合
				// Right-bound books run the bar backwards. With totalPage 100 and curPage 10, the
				// progress is 89, and onProgressChanged maps 89 back to 10.
				seekBar.setProgress(eBook.totalPage - 1 - curPage);
			}
			seekBar.getProgressDrawable().setBounds(bounds);

			// 頁表示ボタンの設定
			pageButton = (Button)findViewById(R.id.help_page_button);
			pageButton.setOnClickListener(this);
			updateButtonText();

			// 本のタイトル表示
			helpTitle = (TextView)findViewById(R.id.help_title);
			// Book name and series name are joined with a full-width space.
			helpTitle.setText(eBook.tcBookName + "　" + eBook.tcSeriesName);
			
			// 著者の表示
			helpWritter = (TextView)findViewById(R.id.help_writter);
			helpWritter.setText(eBook.tcWriterName);
		}
	}

	private void clearWindow()
	{
		// タイマーを停止する。
		pageTimer.stop();
		timer.stop();
		if (handler != null)	handler.pageCancelHandler();

		if (image != null){
			// After this, later calls to updateButtonText, updateHelpImage and the seekBar check
			// in setPageFromDialog do nothing until the window is set up again.
			image.setImageBitmap(null);	// イメージを取り除き参照を0にしてから、
			if (helpBmp != null) helpBmp.recycle();		// それから解放する。
		}
		helpBmp = null;
		image = null;
		seekBar = null;
		pageButton = null;
		helpTitle = null;
		helpWritter = null;
		pageText = null;
	}

	public void setOrientation(int ori)
	{
		orientation = ori;
	}

	// ヘルプイメージを更新する。imageが表示されていることが前提。
	private void updateHelpImage()
	{
		// Nothing happens unless setupWindow has found the image view.
		if (image != null) {	// 出来れば、以前使用していたビットマップを解放しておく
			image.setImageBitmap(null);
			if (helpBmp != null) helpBmp.recycle();
			helpBmp = null;

			// ガベージ・コレクションを明示的に実行し、それからヘルプイメージを表示する。
			System.gc();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 decodes the image at half width and half height, a quarter of
				// the pixels.
				options.inSampleSize = 2;
				options.inDither = true;
				helpBmp = BitmapFactory.decodeResource(this.getResources(), helppages[curHelpPage], options);
				image.setImageBitmap(helpBmp);
			} catch (OutOfMemoryError e) {
				try {
					// メモリ不足の場合リトライする。
					System.gc();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The retry after OutOfMemoryError uses a sample size of 4, a sixteenth of the
					// pixels; if that also fails, the view stays empty and helpBmp stays null.
					options.inSampleSize = 4;
					options.inDither = true;
					helpBmp = BitmapFactory.decodeResource(this.getResources(), helppages[curHelpPage], options);
					image.setImageBitmap(helpBmp);
				} catch (OutOfMemoryError e2) {
				}
			}
		}
	}

	// シークバーが動かされた場合、頁表示ボタンの表示を更新する
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// ユーザの操作に依るときだけ、処理する。
		if (fromUser == true) {
			// Calls from setProgress in code arrive with fromUser false and are skipped. Dragging
			// only moves curPage and the button text; the actual page jump waits for
			// onStopTrackingTouch.
			if (leftStich)
				curPage = progress;							// 左綴じの場合
			else
				curPage = eBook.totalPage - 1 - progress;	// 右綴じの場合
			
			updateButtonText();
			timer.reStart();
		}
	}

	//	タッチ時
	public void onStartTrackingTouch(SeekBar seekBar) {
		Drawable pdw;

		// Stopping pageTimer keeps a jump still pending from an earlier drag from firing in the
		// middle of this one.
		pageTimer.stop();

		// 現在の設定を保持しておく。
		Rect bounds = seekBar.getProgressDrawable().getBounds();
		// プログレスバー部分の色を濃く変更する。
		LayerDrawable ldw = (LayerDrawable) seekBar.getProgressDrawable();
		if (ldw.getNumberOfLayers() > 1){

			// The tinted layer is index 1 for left-bound books and index 0 for right-bound ones.
			if (leftStich)
				pdw = ldw.getDrawable(1);
			else
				pdw = ldw.getDrawable(0);
			pdw.setColorFilter(seekbarActiveColor, PorterDuff.Mode.SRC_OVER);
		}
		seekBar.getProgressDrawable().setBounds(bounds);
		timer.reStart();
	}

	//	ドラッグ後
	public void onStopTrackingTouch(SeekBar seekBar) {
		pageTimer.stop();

		// 現在の設定を保持しておく。
		Rect bounds = seekBar.getProgressDrawable().getBounds();
		// レイヤー別にフィルタを解除する。
		LayerDrawable ldw = (LayerDrawable) seekBar.getProgressDrawable();
		// The filter is cleared on every layer, whichever one onStartTrackingTouch tinted.
		for(int i=0; i<ldw.getNumberOfLayers(); i++) {
			ldw.getDrawable(i).setColorFilter(null);
		}
		seekBar.getProgressDrawable().setBounds(bounds);


		// ページの読み込みをキャンセルし、1秒後にページを展開する。
		if (handler != null)	handler.pageCancelHandler();

		// One second later, timerHandler calls changePage with the curPage left by the last
		// onProgressChanged.
		pageTimer.start(1.0);
	}

	//	ヘルプ内のボタンが押された場合の処理を設定
	public void onClick(View v){

		if (v == image) {
			// 簡易ヘルプ写真を次のページに変更する。
			if (++curHelpPage > (helppages.length - 1))
				curHelpPage = 0 ;

			updateHelpImage();
			timer.reStart();
		} else if (v == pageButton) {
			// ダイアログを表示する
			final LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
			lp.width = DIALOG_TEXTWIDTH;
			int page = eBook.getIndex(curPage);		// PhaseMarkを除いたページインデックスを取得する。
			pageText = new EditText(context);
			pageText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The field is prefilled with the display number of curPage, not the raw index.
			pageText.setText(String.valueOf(page));
			pageText.setFocusable(true);
			pageText.setTextSize(DIALOG_FONT);
			pageText.setLayoutParams(lp);
			pageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
												  @Override
												  public void onFocusChange(View view, boolean hasFocus) {
													  if (hasFocus) {
														  // フォーカスを得ると、キーボードを自動的に開く。
														  dialog.getWindow().setSoftInputMode(
															  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
													  }
												  }
											  }
			);

			LinearLayout linear = new LinearLayout(context);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.CENTER);

			TextView tx = new TextView(context);
			tx.setText(" / " + endPageIndex);
			tx.setTextSize(DIALOG_FONT);
			tx.setLayoutParams(lp);

			linear.addView(pageText);
			linear.addView(tx);

			dialog = new AlertDialog.Builder(context)
					.setIcon(R.drawable.icon_01)
					.setTitle(R.string.page_dialog_title)
					.setView(linear)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// OKボタン タップ時の処理
													try {
														dialogOpen = false;
														// Empty or unparsable text throws, the exception is
														// caught, and the page stays as it was.
														setPageFromDialog(Integer.parseInt(pageText.getText().toString()));
													} catch (Exception e) { }
												}
											})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// キャンセルボタン タップ時の処理
													dialogOpen = false;
												}
											})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
												public void onCancel(DialogInterface dialog) {
													dialogOpen = false;
												}
											})
					.show();
			pageText.requestFocus();
			// Set after show(); OK, Cancel and a back-key cancel each clear it again.
			dialogOpen = true;
		}
	}

	//--------------------------------------------------------------------------------------------
	//  コールバック処理
	//--------------------------------------------------------------------------------------------
	public synchronized void addHandler( HelpWinHandler helpHandler ) {
		// Only one handler is kept; a later call replaces it.
		handler = helpHandler;
	}

	// ダイアログで入力されたページに移動する。
	private void setPageFromDialog(int page)
	{
		// ページタイマをリセットする。
		pageTimer.stop();

		// pageにはPhaseMarkを除いたページインデックスが入っている。範囲外の場合は丸める。
		if (page < startPageIndex) {
			// For example, with a range of 1 to 200, an entry of 0 becomes 1 and an entry of 250
			// becomes 200.
			page = startPageIndex;
		} else if (page > endPageIndex) {
			page = endPageIndex;
		}
		// Converts the clamped display number back to a raw page index.
		curPage = eBook.getPageIndex(page);
		updateButtonText();

		// シークバーの設定が存在する場合
		if (seekBar != null) {
			if (leftStich)
				seekBar.setProgress(curPage);						// 左綴じの場合
			else
				seekBar.setProgress(eBook.totalPage - 1 - curPage);	// 右綴じの場合
		}
		if (handler != null) handler.pageCancelHandler();
		// A dialog jump happens at once, unlike the one-second delay after a drag.
		changePage();
	}


	// ボタンのテキストを変更する
	private void updateButtonText() {
		if (pageButton != null) {
			// For example, it shows "12 / 200": the display number of curPage, then the last
			// display number.
			pageButton.setText(eBook.getIndex(curPage) + " / " + endPageIndex);
		}
	}

	// ページを変更する
	private void changePage() {
		if (handler != null)
			handler.pageSetHandler(curPage);
	}

	// 本文ファイルを指定する。
	public void setBook(EBook eb, int cp)
	{
		// cp is a raw page index. Call this before HELP_DISPLAY, because setupWindow reads these
		// fields.
		eBook = eb;
		curPage = cp;
		if (eBook != null) {
			// A stitch value beginning with "L" means left-bound; null or any other value means
			// right-bound.
			leftStich = eBook.tcStich != null && eBook.tcStich.startsWith("L");
			startPageIndex = eBook.getIndex(0);
			endPageIndex = eBook.getIndex(eBook.totalPage - 1);
		}
	}

	//	タイマー経過
	public void timerHandler(Handler source) {
		// Only the hide timer and the page timer ever call in, because init registers this object
		// with those two alone.
		if (source == timer) {
			if (dialogOpen)
				timer.start(displaySec);		// ダイアログが開いていれば、再度タイマーを開始する。
			else
				setDisplayMode(HelpWin.HELP_HIDE);	// ダイアログが開いていなければ、ヘルプウィンドウを閉じる。
		} else if (source == pageTimer) {
			changePage();		// タイマーが経過したらページを展開する
		}
	}

	// -----------------------------------------------------------
	// メモリ状況のログ出力
	// -----------------------------------------------------------
	public static void printMem() {
		// Logs free and total heap in kB under the tag "memdump"; for example, 2048000 free bytes
		// prints as 2000.0kB.
		StringBuffer tmp = new StringBuffer();
		tmp.append("*** Memory: free=");
		tmp.append(rt.freeMemory() / 1024.0);
		tmp.append("kB of total ");
		tmp.append(rt.totalMemory() / 1024.0);
		tmp.append("kB");
		Log.d("memdump", tmp.toString());
	}


}
