/*
 * Fragment overlay drawn over a ViewerBase activity, with a title bar, bookmark, auto-forward,
 * link-return and exit buttons, a page slider, a bookmark marker and a thumbnail strip. setupView
 * binds every widget field to one inflated layout and registers this object as their listener; it
 * runs at creation and again after onConfigurationChanged reinflates the layout. updatePageDisplay
 * pulls all state from reader and caches mStich, mMinPage and mMaxPage, which the seek callbacks
 * later use to turn slider progress into a UI page. Pressing a slider past the long-press timeout
 * toggles the thumbnail strip and sets invalidSeek, so that gesture snaps the slider back instead
 * of changing page.
 */
package jp.zensatec.ebireader.viewer;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookviewer.BookThumbnailView;
import jp.zensatec.ebireader.util.FirebaseSupport;

/**
 * One instance is the click, seek, touch, dialog and thumbnail listener for all of its widgets, so
 * callbacks tell sources apart by view id or by the SeekBar passed in.
 */
public class ReaderOverlay extends Fragment implements View.OnClickListener,SubMenuDialog.DialogCallbacks,SeekBar.OnSeekBarChangeListener,View.OnTouchListener,BookThumbnailView.OnClickItemListener {
	private static final String LOG_TAG = "ReaderOverlay";
	public static final String MENU_DIALOG = "ReaderPopover";
	private TextView exitButton;
	private TextView bookTitle;
	private ImageView linkReturnButton;
	private ImageView bookmarkButton;
	private ImageView autoPageButton;
	private TextView  leftPageText;
	private TextView  rightPageText;
	private AbsoluteLayout bookmarkSlider;
	private View sliderBookmark;
	private TextView  currentPageText;
	private SeekBar   pageSeek;
	private SeekBar   pageSeekRev;

	private ViewGroup rootView;
	/**
	 * Holds the flag from the last setVisibility call that got as far as building its transaction.
	 */
	public Boolean isVisibility = false;
	private View overlayView;
	private View dummy_actionbar;
	private View titleBar;
	private BookThumbnailView bookThumbnail;

	/**
	 * Only the long-press runnable is posted here, so clearing every callback cancels just that
	 * timer.
	 */
	private Handler handler = new Handler();
	/**
	 * Becomes true when the long-press runnable fires; while true, slider moves are undone, and
	 * onStopTrackingTouch sets it back to false.
	 */
	private boolean invalidSeek = false;
	/**
	 * Slider progress at the last ACTION_DOWN, restored when a long press turns the gesture into a
	 * thumbnail toggle.
	 */
	private int startProgress = -1;

	/**
	 * Reassigned from the host activity on each updatePageDisplay when that activity is a
	 * ViewerBase; the other methods use it without a null check.
	 */
	public ViewerBase reader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(Build.VERBOSE) Log.d(LOG_TAG, "onCreateView");
		// The root is kept so onConfigurationChanged can swap its only child; setupView binds to
		// that first child.
		rootView = (ViewGroup)inflater.inflate(R.layout.reader_overlay_root, container, false);
		setupView(rootView.getChildAt(0));
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(Build.VERBOSE_READER) Log.d(LOG_TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
        // The fresh layout picks up resources for the new configuration; setupView then rebinds
        // every field, and updatePageDisplay refills the new, blank widgets.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.reader_overlay, null);
        rootView.removeAllViews();
        rootView.addView(view);
        setupView(view);
        updatePageDisplay();
	}

	/**
	 * Only the top margin of the dummy action bar changes; the other three margins are kept.
	 */
	public void changeTitleBarPosition(int top) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)dummy_actionbar.getLayoutParams();
		lp.setMargins(lp.leftMargin, top, lp.rightMargin, lp.bottomMargin);
		dummy_actionbar.setLayoutParams(lp);
	}

	/**
	 * pad.x becomes the right padding and pad.y the bottom padding; the left and top padding are
	 * kept.
	 */
	public void changeMenuPosition(Point pad) {
		if(Build.VERBOSE) Log.d(LOG_TAG, "changeMenuPosition("+pad+")");
		overlayView.setPadding(
			overlayView.getPaddingLeft(),
			overlayView.getPaddingTop(),
			pad.x,
			pad.y
		);
		if(Build.VERBOSE) {
			Log.d(LOG_TAG, "padding right[" + overlayView.getPaddingRight() + "] bottom[" + overlayView.getPaddingBottom() + "]");
		}

	}

	private void setupView(View view) {
		if(Build.DEBUG) Log.d(LOG_TAG, "setupView: " + view);

		overlayView = view;
		dummy_actionbar = view.findViewById(R.id.dummy_actionbar);
		dummy_actionbar.setOnClickListener(this);

		titleBar        = view.findViewById(R.id.title_bar);
		titleBar.setOnClickListener(this);
		exitButton      = (TextView)view.findViewById(R.id.exit_viewer);
		exitButton.setOnClickListener(this);
		bookTitle       = (TextView)view.findViewById(R.id.book_title);
		bookmarkButton  = (ImageView)view.findViewById(R.id.add_bookmark);
		bookmarkButton.setOnClickListener(this);
		autoPageButton  = (ImageView)view.findViewById(R.id.auto_forward);
		autoPageButton.setOnClickListener(this);
		linkReturnButton = (ImageView)view.findViewById(R.id.link_return);
		linkReturnButton.setOnClickListener(this);
		leftPageText    = (TextView)view.findViewById(R.id.left_page);
		rightPageText   = (TextView)view.findViewById(R.id.right_page);
		bookmarkSlider  = (AbsoluteLayout)view.findViewById(R.id.bookmark_slider);
		sliderBookmark  = view.findViewById(R.id.slider_bookmark);
		// The marker stays hidden until updatePageDisplay finds a bookmark and a slider that has
		// been laid out.
		sliderBookmark.setVisibility(View.INVISIBLE);
		currentPageText = (TextView)view.findViewById(R.id.current_page);
		pageSeek        = (SeekBar)view.findViewById(R.id.page_seek);
		pageSeek.setOnSeekBarChangeListener(this);
		pageSeek.setOnTouchListener(this);
		pageSeekRev     = (SeekBar)view.findViewById(R.id.page_seek_rev);
		pageSeekRev.setOnSeekBarChangeListener(this);
		pageSeekRev.setOnTouchListener(this);

		bookThumbnail = (BookThumbnailView)view.findViewById(R.id.thumbnail_view);
		// The strip starts hidden; only the long-press runnable shows it.
		bookThumbnail.hide();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(Build.VERBOSE) Log.d(LOG_TAG, "onResume");
		updatePageDisplay();
	}

	/**
	 * Dismisses any open menu dialog, cancels a pending long press and hides the thumbnails before
	 * showing or hiding this fragment; commitAllowingStateLoss lets this run after state was
	 * saved, and errors are only logged.
	 */
	public void setVisibility(boolean showFlag){
		if(Build.VERBOSE) Log.d(LOG_TAG, "setVisibility="+showFlag);

		try {
			Fragment dialog = getFragmentManager().findFragmentByTag(MENU_DIALOG);
			if (dialog != null && dialog instanceof DialogFragment) {
				((DialogFragment) dialog).dismiss();
			}
			cancelTouchSeekBar();
			bookThumbnail.hide();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			isVisibility = showFlag;
			if (isVisibility) {
				// Widgets are refreshed before the show, so stale page values are not displayed.
				updatePageDisplay();
				transaction.show(this);
			} else {
				transaction.hide(this);
			}
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			if(Build.VERBOSE) Log.e(LOG_TAG, "UI ERROR", e);
		}
	}

	/**
	 * mStich 2 selects the forward slider; every other value selects the reversed slider. mMinPage
	 * and mMaxPage bound the UI page range.
	 */
	private int mStich;
	private int mMaxPage;
	private int mMinPage;
	
	public void updatePageDisplay() {
		// Returns while the fragment is not attached, since there is then no activity to read
		// from.
		if(getActivity()==null)
			return;
			
		if ( getActivity() instanceof ViewerBase){
			reader = (ViewerBase)getActivity();
		}

		// With no book ID loaded, the widgets keep whatever they showed before.
		if ( reader.getBookID() == null)
			return;
			

		int curPage = reader.getCurrentPage();
		int bookMarkPage = reader.getBookMark();
	
		mStich = reader.getStich();
		int curUIPage = reader.getCurrentUIPage();
		mMaxPage = reader.getMaxUIPage();
		mMinPage = reader.getMinUIPage();

		if (bookmarkButton == null || reader == null) {
			return;
		}
		
		// Navigation mode hides the bookmark, labels exit as close and disables auto-forward;
		// curPage is used only by the log line below.
		if(reader.isNavigation()) {
			bookTitle.setText(R.string.navigation);
			bookmarkButton.setVisibility(View.INVISIBLE);
			bookmarkButton.setSelected(false);
			exitButton.setText(R.string.close);
			autoPageButton.setEnabled(false);
			curPage = reader.getCurrentUIPage();
		} else {
			bookTitle.setText(reader.getBookTitle());
			if( reader.isSettingBookmark()){
				bookmarkButton.setVisibility(View.VISIBLE);
				bookmarkButton.setSelected(reader.isCurrentPageBookmark());
			} else
				bookmarkButton.setVisibility(View.INVISIBLE);

			exitButton.setText(R.string.exit);
			autoPageButton.setEnabled(true);
		}
		
		// Books whose ID has this prefix never show the bookmark button, whatever the branch above
		// chose.
		if( reader.getBookID().startsWith( "JPN-PHB-" )) {
			bookmarkButton.setVisibility(View.INVISIBLE);
		}
		
		if(Build.VERBOSE) {
			Log.d(LOG_TAG, "updatePageDisplay: current=" + curPage + " of [ "+mMinPage+" - "+mMaxPage+" ], ui= "+curUIPage + " bm="+bookMarkPage+" ,stich="+mStich);
		}

		// Progress runs from 0 to max minus min; for example, UI pages 1 to 200 give a max of 199.
		pageSeek.setMax(mMaxPage-mMinPage);
		pageSeekRev.setMax(mMaxPage-mMinPage);
		
		currentPageText.setText(Integer.toString(curUIPage));
		float bmRatio;
		// Forward progress is cur minus min, so min 1 and cur 50 give 49; reversed progress is max
		// minus cur, so max 200 and cur 50 give 150, which puts page min at the right end. bmRatio
		// is mirrored the same way.
		if( mStich == 2 ) {
			linkReturnButton.setBackgroundResource(R.drawable.link_return_left);
			autoPageButton.setBackgroundResource(R.drawable.autoforward_page_left);
			pageSeek.setVisibility(View.VISIBLE);
			pageSeekRev.setVisibility(View.GONE);

			leftPageText.setText(Integer.toString(mMinPage));
			rightPageText.setText(Integer.toString(mMaxPage));
			pageSeek.setProgress(curUIPage - mMinPage);
			
			bmRatio = bookMarkPage / (float)(mMaxPage);
		} else {
			linkReturnButton.setBackgroundResource(R.drawable.link_return_right);
			autoPageButton.setBackgroundResource(R.drawable.autoforward_page_right);
			pageSeek.setVisibility(View.GONE);
			pageSeekRev.setVisibility(View.VISIBLE);

			rightPageText.setText(Integer.toString(mMinPage));
			leftPageText.setText(Integer.toString(mMaxPage));
			pageSeekRev.setProgress(mMaxPage - curUIPage);

			bmRatio = 1 - (bookMarkPage / (float)(mMaxPage));
		}

		// Both widths are 0 before layout, which makes temp 0 and keeps the marker hidden.
		// Example: bookmark 50 of 100, slider 300 and marker 20 give 0.5 * 280 = 140.
		int temp = bookmarkSlider.getWidth() - sliderBookmark.getWidth() ;
		int bookmarkPos = (int)( bmRatio  *  temp );
		if(Build.VERBOSE) Log.d(LOG_TAG, "sliderBookmark: "+bookmarkPos+" "+temp);

		// A bookmark page of -1 means no bookmark; otherwise the marker is placed at x =
		// bookmarkPos, y = 0 inside the AbsoluteLayout.
		if( ! reader.isNavigation() && bookMarkPage != -1 && temp > 0 ) {
			sliderBookmark.setVisibility(View.VISIBLE);			
			sliderBookmark.setLayoutParams(new AbsoluteLayout.LayoutParams(
								AbsoluteLayout.LayoutParams.WRAP_CONTENT,
								AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                                bookmarkPos,
                                0
                                ));
		} else 
			sliderBookmark.setVisibility(View.INVISIBLE);
		
		autoPageButton.setSelected(reader.getAutoForward());
		// Link-return is enabled only when reader reports a chapter to return to.
		linkReturnButton.setEnabled(reader.getLinkReturnChapt()!=null);
	}

	/**
	 * The title bar stays hidden until onDismissDialog, or a failed show, makes it visible again
	 * and calls setOverlayRemover to pair with the reset here.
	 */
	public void popOver(final SubMenuDialog frag) {
		currentBtn = null;
		titleBar.setVisibility(View.GONE);
		reader.resetOverlayRemover();
		frag.setTargetFragment(this, 0);
		if(Build.VERBOSE) Log.d(LOG_TAG, "popOver");
		try {
			frag.show(getFragmentManager().beginTransaction(), ReaderOverlay.MENU_DIALOG);
		} catch (Exception e) {
			if(Build.VERBOSE) e.printStackTrace();
			titleBar.setVisibility(View.VISIBLE);
			reader.setOverlayRemover();
		}
	}

	private View currentBtn;
	@Override
	public void onClick(View v){
		int id = v.getId();

		if(Build.VERBOSE) Log.d(LOG_TAG, "onClilck: "+id);
		switch( id ){
		case R.id.link_return:
			FirebaseSupport.logEvent(reader, "bookview_a", "menu_link_back");
			if(Build.VERBOSE) Log.d(LOG_TAG, "link_return: ");
			reader.jumpToChapter(reader.getLinkReturnChapt());
			break;
		case R.id.add_bookmark:
			FirebaseSupport.logEvent(reader, "bookview_a", "menu_bookmark");
			if(!reader.isNavigation()) {
				// The new bookmark state is the inverse of the button's selected state, which
				// updatePageDisplay set from isCurrentPageBookmark.
				reader.setBookMark(!bookmarkButton.isSelected());
			}
			break;
		case R.id.auto_forward:
			FirebaseSupport.logEvent(reader, "bookview_a", "menu_auto_forward");
			if(Build.VERBOSE) Log.d(LOG_TAG, "toggleAutoForward: ");
			// The button is then set from what reader reports, not from the value that was
			// requested.
			reader.setAutoForward(!v.isSelected());
			autoPageButton.setSelected(reader.getAutoForward());
			break;
		case R.id.exit_viewer:
			FirebaseSupport.logEvent(reader, "bookview_a", "menu_exit");
			reader.exitReader();
			break;
		}
		
		updatePageDisplay(); //改めて各種状態表示を反映させる

	}

	@Override
	public void onDialogCancelClicked(String tag) {
	}

	@Override
	public void onDialogPositiveClicked(String tag) {
	}
	@Override
	public void onDismissDialog(String tag,boolean cancel) {
		if(Build.VERBOSE) Log.d(LOG_TAG, "onDismissDialog: " + cancel);
		try {
			if (currentBtn != null) {
				currentBtn.setSelected(false);
				currentBtn = null;
			}
			titleBar.setVisibility(View.VISIBLE);
			reader.setOverlayRemover();
		} catch (Exception e) {
			if(Build.VERBOSE) e.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
		cancelTouchSeekBar();
		if(invalidSeek) {
		   	view.setProgress(startProgress);
		   	return;
		}
		if(fromUser){
			reader.stopAutoForward();
			// Example with mStich 1, min 1 and max 200: progress 150 becomes 151, then 49, then
			// 50, the inverse of the reversed setProgress.
			progress += mMinPage; //符号はあとで調整
			if( mStich == 1 ) {
				progress = mMaxPage - progress;
				progress = progress + mMinPage;
			}
			currentPageText.setText(Integer.toString(progress));
		}
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {
		cancelTouchSeekBar();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// A release that follows a long press restores the start position and clears the flag
		// without scrolling.
		cancelTouchSeekBar();

		if(invalidSeek) {
		   	seekBar.setProgress(startProgress);
		    	invalidSeek = false; //reset
		   	return;
		}
		FirebaseSupport.logEvent(reader, "bookview_a", "menu_slider");
		int key = seekBar.getProgress();
		if(Build.VERBOSE) Log.d(LOG_TAG, "onStopTrackingTouch: "+key);
		key += mMinPage; //符号はあとで調整
		if( mStich == 1 ) {
			key = mMaxPage - key;
			key = key + mMinPage;
		}
		// The UI page goes to reader, and the thumbnail strip is repositioned to match it.
		reader.scrollToPage(key);
		bookThumbnail.resetPosition(reader);
	}

	@Override
	public boolean onTouch(View v, MotionEvent evt) {
	   	// Only ACTION_DOWN on either slider starts the long-press timer; returning false lets the
	   	// SeekBar still handle the touch.
	   	int id = v.getId();
	   	final int action = evt.getAction();
	   	if( (id == R.id.page_seek || id == R.id.page_seek_rev ) && action == MotionEvent.ACTION_DOWN) {
		   	startTouchSeekBar((SeekBar)v);
		}
		return false;
	}

	@Override
	public void onClickItem(View view, int index) {
		if(Build.VERBOSE) Log.d(LOG_TAG, "onClickItem("+view+", "+index+")");
		// Indexes outside 0 to totalPage minus 1 are ignored; a valid pick jumps to that page and
		// closes the overlay.
		if(index < 0 || index >= reader.getTotalPage()) return;
		reader.jumpToPage(index, false);
		reader.hideOverlay();
	}

	/**
	 * Does nothing when thumbnails are disabled; otherwise it replaces any earlier timer, so only
	 * one long press is pending at a time.
	 */
	private void startTouchSeekBar(SeekBar seekBar) {
		if(Build.VERBOSE) Log.d(LOG_TAG, "startTouchSeekBar()");
		if( ! reader.mEnableThumbnailDisplay )
			return;

		invalidSeek = false;
		startProgress = seekBar.getProgress();
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
				@Override public void run() {
					if(Build.VERBOSE) Log.d(LOG_TAG, "run() to show thumbnail view");
					if (! bookThumbnail.isShow()) {
						bookThumbnail.show(reader, ReaderOverlay.this);
					} else {
						bookThumbnail.hide();
					}
					invalidSeek = true;
				}
			}, ViewConfiguration.getLongPressTimeout());
	}
   
	private void cancelTouchSeekBar() {
		if(Build.VERBOSE) Log.d(LOG_TAG, "cancelTouchSeekBar()");
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Returns true only if the strip was open and has now been hidden, so the caller can tell
	 * whether anything closed.
	 */
	public boolean hideBookThumbnailView() {
		if(bookThumbnail.isShow()) {
			bookThumbnail.hide();
			return true;
		}
		return false;
	}
}
