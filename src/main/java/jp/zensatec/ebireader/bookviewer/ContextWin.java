/*
 * A scrollable popup of reader controls for finish marks, bookmarks, orientation lock, chapter
 * jumps and zoom mode. It hides or shows rows from the current page, the spread's next page and
 * the chapter table, and forwards each press to a ContextWinHandler. Only the two-argument
 * constructor inflates the layout, so the view-touching methods need it. Callers set the page,
 * next page and chapters before setReadFinish and setBookmarkMode, which read them. An MSGTimer
 * drives automatic hiding after show(), or delayed showing after showDelay().
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.zensatec.ebireader.R;

public class ContextWin extends ScrollView implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, TimerHandler{

	private final String LOG_TAG  = "ContextWin";
	
	private TextView label_finish;
	private LinearLayout layout_finish;
	private Button button_setfinish;
	private Button button_resetfinish;

	private TextView label_bookmark;
	private LinearLayout layout_bookmark;
	private Button bookmark_add;
	private Button bookmark_del;
	private Button bookmark_jump;

	private RadioGroup orientation;
	
	private TextView label_jump;
	private Button jump_contents;
	private Button jump_cover;
	private Button jump_jinbutsu;
	private Button jump_text;
	private Button jump_colophon;
	
	private Button normal_port;
	private Drawable zoommode_buttonbg_port;
	private Drawable zoommode_selectedbuttonbg_port;

	private Button normal_land;
	private Drawable zoommode_buttonbg_land;
	private Drawable zoommode_selectedbuttonbg_land;

	private Button zoom_2;
	private Drawable zoommode_buttonbg_zoom_2;
	private Drawable zoommode_selectedbuttonbg_zoom_2;

	private Button zoom_3;
	private Drawable zoommode_buttonbg_zoom_3;
	private Drawable zoommode_selectedbuttonbg_zoom_3;

	private Button zoom_4;
	private Drawable zoommode_buttonbg_zoom_4;
	private Drawable zoommode_selectedbuttonbg_zoom_4;

	
	// chapter start pages: 0 cover, 1 contents, 2 profile, 3 text, 4 colophon
	private int[] chapters;
	private int currentPage;
	/**
	 * Right-hand page of a two-page spread, or -1 when a single page is shown; setNextPage derives
	 * multiPage from it.
	 */
	private int nextPage;
	private boolean multiPage;
	/**
	 * Last orientation value reported, compared in onCheckedChanged so the handler hears only real
	 * changes.
	 */
	private boolean orientationMode;
	/**
	 * 0 for normal view, or 2, 3 or 4 for the zoom buttons; -1 until set.
	 */
	private int settingZoomMode;
	private MSGTimer timer;
	/**
	 * Seconds handed to the timer by show(); setDisplayTIme fills it from minutes.
	 */
	private double displaySec;
	/**
	 * Chooses what the next timer tick does: true shows the window, false hides it.
	 */
	private boolean timerShow;
	
	private ContextWinHandler handler;
	
	/**
	 * Unlike the two-argument constructor, this one skips init, so every view field stays null.
	 */
	public ContextWin(Context context) {
		super(context);
		label_finish = null;
		layout_finish = null;
		button_setfinish = null;
		button_resetfinish = null;

		label_bookmark = null;
		layout_bookmark = null;
		bookmark_add = null;
		bookmark_del = null;
		bookmark_jump = null;

		orientation = null;

		label_jump = null;
		jump_contents = null;
		jump_cover = null;
		jump_jinbutsu = null;
		jump_text = null;
		jump_colophon = null;

		normal_port = null;
		zoommode_buttonbg_port = null;
		zoommode_selectedbuttonbg_port = null;

		normal_land = null;
		zoommode_buttonbg_land = null;
		zoommode_selectedbuttonbg_land = null;

		zoom_2 = null;
		zoommode_buttonbg_zoom_2 = null;
		zoommode_selectedbuttonbg_zoom_2 = null;

		zoom_3 = null;
		zoommode_buttonbg_zoom_3 = null;
		zoommode_selectedbuttonbg_zoom_3 = null;

		zoom_4 = null;
		zoommode_buttonbg_zoom_4 = null;
		zoommode_selectedbuttonbg_zoom_4 = null;

		chapters = null;
		currentPage = -1;
		nextPage = -1;
		multiPage = false;
		orientationMode = false;
		settingZoomMode = -1;
		timer = null;
		displaySec = 0;
		timerShow = false;
		
		handler = null;
	}

	public ContextWin(Context context, AttributeSet attrs) {
		super(context, attrs);
		label_finish = null;
		layout_finish = null;
		button_setfinish = null;
		button_resetfinish = null;

		label_bookmark = null;
		layout_bookmark = null;
		bookmark_add = null;
		bookmark_del = null;
		bookmark_jump = null;

		orientation = null;

		label_jump = null;
		jump_contents = null;
		jump_cover = null;
		jump_jinbutsu = null;
		jump_text = null;
		jump_colophon = null;

		normal_port = null;
		zoommode_buttonbg_port = null;
		zoommode_selectedbuttonbg_port = null;

		normal_land = null;
		zoommode_buttonbg_land = null;
		zoommode_selectedbuttonbg_land = null;

		zoom_2 = null;
		zoommode_buttonbg_zoom_2 = null;
		zoommode_selectedbuttonbg_zoom_2 = null;

		zoom_3 = null;
		zoommode_buttonbg_zoom_3 = null;
		zoommode_selectedbuttonbg_zoom_3 = null;

		zoom_4 = null;
		zoommode_buttonbg_zoom_4 = null;
		zoommode_selectedbuttonbg_zoom_4 = null;

		chapters = null;
		currentPage = -1;
		nextPage = -1;
		multiPage = false;
		orientationMode = false;
		settingZoomMode = -1;
		timer = null;
		displaySec = 0;
		timerShow = false;

		handler = null;

		// Inflation and listener wiring happen only on this path.
		init(context, attrs);
	}

	/**
	 * The layout is inflated with attachToRoot true, so it becomes this ScrollView's child. Each
	 * control is looked up once and given this as its listener.
	 */
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.contextwin, this, true);
		
		label_finish = (TextView)findViewById(R.id.contextwin_label_finish);
		layout_finish = (LinearLayout)findViewById(R.id.contextwin_layout_finish);
		button_setfinish = (Button)findViewById(R.id.contextwin_button_finish_add);
		button_setfinish.setOnClickListener(this);
		button_resetfinish = (Button)findViewById(R.id.contextwin_button_finish_del);
		button_resetfinish.setOnClickListener(this);

		label_bookmark = (TextView)findViewById(R.id.contextwin_label_bookmark);
		layout_bookmark = (LinearLayout)findViewById(R.id.contextwin_layout_bookmark);
		bookmark_add = (Button)findViewById(R.id.contextwin_button_bookmark_add);
		bookmark_add.setOnClickListener(this);
		bookmark_del = (Button)findViewById(R.id.contextwin_button_bookmark_del);
		bookmark_del.setOnClickListener(this);
		bookmark_jump = (Button)findViewById(R.id.contextwin_button_bookmark_jump);
		bookmark_jump.setOnClickListener(this);

		orientation = (RadioGroup) findViewById(R.id.contextwin_button_orientation);
		orientation.setOnCheckedChangeListener(this);
		
		label_jump = (TextView)findViewById(R.id.contextwin_text_jump);
		jump_contents = (Button)findViewById(R.id.contextwin_button_jump_contents);
		jump_contents.setOnClickListener(this);
		jump_cover = (Button)findViewById(R.id.contextwin_button_jump_cover);
		jump_cover.setOnClickListener(this);
		jump_jinbutsu = (Button)findViewById(R.id.contextwin_button_jump_jinbutsu);
		jump_jinbutsu.setOnClickListener(this);
		jump_text = (Button)findViewById(R.id.contextwin_button_jump_text);
		jump_text.setOnClickListener(this);
		jump_colophon = (Button)findViewById(R.id.contextwin_button_jump_colophon);
		jump_colophon.setOnClickListener(this);
		
		normal_port =  (Button)findViewById(R.id.contextwin_button_normal_port);
		normal_port.setOnClickListener(this);
		// Every button loads its own normal and selected backgrounds rather than sharing one
		// Drawable object with other buttons.
		zoommode_buttonbg_port = getResources().getDrawable(R.drawable.zoommode_buttonbg);
		zoommode_selectedbuttonbg_port = getResources().getDrawable(R.drawable.zoommode_selectedbuttonbg);

		normal_land = (Button)findViewById(R.id.contextwin_button_normal_land);
		normal_land.setOnClickListener(this);
		zoommode_buttonbg_land = getResources().getDrawable(R.drawable.zoommode_buttonbg);
		zoommode_selectedbuttonbg_land = getResources().getDrawable(R.drawable.zoommode_selectedbuttonbg);

		zoom_2 = (Button)findViewById(R.id.contextwin_button_zoom_2);
		zoom_2.setOnClickListener(this);
		zoommode_buttonbg_zoom_2 = getResources().getDrawable(R.drawable.zoommode_buttonbg);
		zoommode_selectedbuttonbg_zoom_2 = getResources().getDrawable(R.drawable.zoommode_selectedbuttonbg);

		zoom_3 = (Button)findViewById(R.id.contextwin_button_zoom_3);
		zoom_3.setOnClickListener(this);
		zoommode_buttonbg_zoom_3 = getResources().getDrawable(R.drawable.zoommode_buttonbg);
		zoommode_selectedbuttonbg_zoom_3 = getResources().getDrawable(R.drawable.zoommode_selectedbuttonbg);

		zoom_4 = (Button)findViewById(R.id.contextwin_button_zoom_4);
		zoom_4.setOnClickListener(this);
		zoommode_buttonbg_zoom_4 = getResources().getDrawable(R.drawable.zoommode_buttonbg);
		zoommode_selectedbuttonbg_zoom_4 = getResources().getDrawable(R.drawable.zoommode_selectedbuttonbg);

		// Timer ticks come back to this object through timerHandler.
		timer = new MSGTimer();
		timer.addHandler(this);
		timerShow = false;
	}
	
	/**
	 * A jump button appears only when its chapter start page is 0 or more; a negative entry means
	 * that chapter is absent. For example, chapters {0, -1, -1, 5, 120} shows cover, text and
	 * colophon and hides contents and profile. With chapters null, the buttons keep their earlier
	 * visibility, but the label is hidden.
	 */
	public void show(){
		boolean btnvisible = false;
		
		if(chapters!= null){
			if(chapters[1]>=0){
				jump_contents.setVisibility(View.VISIBLE);
				btnvisible=true;
			}else{
				jump_contents.setVisibility(View.GONE);
			}

			if(chapters[0]>=0){
				jump_cover.setVisibility(View.VISIBLE);
				btnvisible=true;
			}else{
				jump_cover.setVisibility(View.GONE);
			}

			if(chapters[2]>=0){
				jump_jinbutsu.setVisibility(View.VISIBLE);
				btnvisible=true;
			}else{
				jump_jinbutsu.setVisibility(View.GONE);
			}

			if(chapters[3]>=0){
				jump_text.setVisibility(View.VISIBLE);
				btnvisible=true;
			}else{
				jump_text.setVisibility(View.GONE);
			}
			
			if(chapters[4]>=0){
				jump_colophon.setVisibility(View.VISIBLE);
				btnvisible=true;
			}else{
				jump_colophon.setVisibility(View.GONE);
			}
			
		}

		// The jump label is shown only when at least one jump button is visible.
		if(btnvisible)
			label_jump.setVisibility(View.VISIBLE);
		else
			label_jump.setVisibility(View.GONE);
		
		setVisibility(VISIBLE);
		// Cleared so that the tick after displaySec hides the window again.
		timerShow=false;
		timer.start(displaySec);
	}

	/**
	 * The tick after sec seconds calls show(), which then restarts the timer with displaySec for
	 * hiding.
	 */
	public void showDelay(double sec){
		timerShow=true;
		timer.start(sec);
	}

	public void hide(){
		setVisibility(GONE);
		// Stopping prevents a pending tick from showing or hiding the window later.
		timer.stop();
	}

    public synchronized void addHandler(ContextWinHandler h)
    {
    	handler=h;
    }

	
	public void setPage(int page){
		currentPage = page;
	}
	
	/**
	 * For example, 12 marks a two-page spread, while -1 or any negative value marks a single page.
	 */
	public void setNextPage(int page){
		nextPage = page;
		if(page>=0)
			multiPage = true;
		else
			multiPage = false;
	}
	
	public void setChapter(int[] chap){
		chapters = chap;
	}
	
	/**
	 * The finish row appears only when the colophon page is on screen, either as the current page
	 * or, in a spread, as the next page. For example, with colophon 120, current 119 and next 120,
	 * the row shows. hasFinish then picks the reset button over the set button.
	 */
	public void setReadFinish(boolean hasFinish){
		boolean show = false;
		if(chapters!=null && chapters[4]>=0){
			if(currentPage==chapters[4]) show = true;
			if(multiPage){
				if(nextPage==chapters[4]) show = true;
			}
		}
		
		if(show){
			label_finish.setVisibility(View.VISIBLE);
			layout_finish.setVisibility(View.VISIBLE);
			if(hasFinish){
				button_setfinish.setVisibility(View.GONE);
				button_resetfinish.setVisibility(View.VISIBLE);
			}
			else{
				button_setfinish.setVisibility(View.VISIBLE);
				button_resetfinish.setVisibility(View.GONE);
			}
		}
		else{
			label_finish.setVisibility(View.GONE);
			layout_finish.setVisibility(View.GONE);
		}
	}

	public void setBookmarkMode(boolean hasBookmark){
		// a single cover or colophon page can't get a new bookmark
		if(chapters!=null && !multiPage && (currentPage==chapters[0] || currentPage == chapters[4])){
			if(hasBookmark){
				label_bookmark.setVisibility(View.VISIBLE);
				layout_bookmark.setVisibility(View.VISIBLE);
				bookmark_add.setVisibility(View.GONE);
				bookmark_del.setVisibility(View.VISIBLE);
				bookmark_jump.setVisibility(View.VISIBLE);
			}
			else{
				label_bookmark.setVisibility(View.GONE);
				layout_bookmark.setVisibility(View.GONE);
				bookmark_add.setVisibility(View.GONE);
				bookmark_del.setVisibility(View.GONE);
				bookmark_jump.setVisibility(View.GONE);
			}
		}
		else{
			// On any other page, the add button shows when there is no bookmark, and the delete
			// and jump buttons show when there is one.
			label_bookmark.setVisibility(View.VISIBLE);
			layout_bookmark.setVisibility(View.VISIBLE);

			if(hasBookmark){
				bookmark_add.setVisibility(View.GONE);
				bookmark_del.setVisibility(View.VISIBLE);
				bookmark_jump.setVisibility(View.VISIBLE);
			}
			else{
				bookmark_add.setVisibility(View.VISIBLE);
				bookmark_del.setVisibility(View.GONE);
				bookmark_jump.setVisibility(View.GONE);
			}
		}
	}

	public void setOrientationMode(boolean enable){
		// The field is stored before check(), because check() fires onCheckedChanged; that
		// listener then sees no difference and does not call the handler back.
		orientationMode = enable;	
		if(enable)
			orientation.check(R.id.contextwin_button_orientation_on);
		else
			orientation.check(R.id.contextwin_button_orientation_off);
	}

	public boolean getOrientationMode(){
		// Reads the radio group itself, not the cached field.
		return (orientation.getCheckedRadioButtonId()==R.id.contextwin_button_orientation_on);
	}
	
	/**
	 * Mode 0 offers normal_port and zoom_4; any other mode offers normal_land, zoom_2 and zoom_3.
	 */
	public	void setScreenMode(int mode){
		if(mode==0){
			normal_port.setVisibility(View.VISIBLE);
			normal_land.setVisibility(View.GONE);
			zoom_2.setVisibility(View.GONE);
			zoom_3.setVisibility(View.GONE);
			zoom_4.setVisibility(View.VISIBLE);
		}
		else{
			normal_port.setVisibility(View.GONE);
			normal_land.setVisibility(View.VISIBLE);
			zoom_2.setVisibility(View.VISIBLE);
			zoom_3.setVisibility(View.VISIBLE);
			zoom_4.setVisibility(View.GONE);
		}
	}

	public void setSettingZoomMode(int mode){
		settingZoomMode = mode;
		
		// Mode 0 highlights both normal buttons, and 2, 3 or 4 highlights the matching zoom
		// button. Any other value stores the mode but leaves every background unchanged.
		switch(settingZoomMode){
		case 0:
			normal_port.setBackgroundDrawable(zoommode_selectedbuttonbg_port);
			normal_land.setBackgroundDrawable(zoommode_selectedbuttonbg_land);
			zoom_2.setBackgroundDrawable(zoommode_buttonbg_zoom_2);
			zoom_3.setBackgroundDrawable(zoommode_buttonbg_zoom_3);
			zoom_4.setBackgroundDrawable(zoommode_buttonbg_zoom_4);
			break;
		case 2:
			normal_port.setBackgroundDrawable(zoommode_buttonbg_port);
			normal_land.setBackgroundDrawable(zoommode_buttonbg_land);
			zoom_2.setBackgroundDrawable(zoommode_selectedbuttonbg_zoom_2);
			zoom_3.setBackgroundDrawable(zoommode_buttonbg_zoom_3);
			zoom_4.setBackgroundDrawable(zoommode_buttonbg_zoom_4);
			break;
		case 3:
			normal_port.setBackgroundDrawable(zoommode_buttonbg_port);
			normal_land.setBackgroundDrawable(zoommode_buttonbg_land);
			zoom_2.setBackgroundDrawable(zoommode_buttonbg_zoom_2);
			zoom_3.setBackgroundDrawable(zoommode_selectedbuttonbg_zoom_3);
			zoom_4.setBackgroundDrawable(zoommode_buttonbg_zoom_4);
			break;
		case 4:
			normal_port.setBackgroundDrawable(zoommode_buttonbg_port);
			normal_land.setBackgroundDrawable(zoommode_buttonbg_land);
			zoom_2.setBackgroundDrawable(zoommode_buttonbg_zoom_2);
			zoom_3.setBackgroundDrawable(zoommode_buttonbg_zoom_3);
			zoom_4.setBackgroundDrawable(zoommode_selectedbuttonbg_zoom_4);
			break;
		}
	}

	public	void setDisplayTIme(int min){
		// For example, 2 minutes gives 120.0 seconds.
		displaySec = min * 60.0;
	}

	
	@Override
	public void onClick(View v) {
		
		// Without a handler, every press is ignored.
		if(handler==null) return;
		
		// The finish buttons are tested first; the bookmark, jump and zoom buttons follow in one
		// else-if chain.
		if(v == button_setfinish)
			handler.addFinishHander();
		if(v == button_resetfinish)
			handler.delFinishHander();
	
		else if(v == bookmark_add)
			if(chapters!=null &&  multiPage && (currentPage == chapters[0] || currentPage == chapters[4]))
				handler.addBookmarkHander(nextPage);
			else
				handler.addBookmarkHander(currentPage);
		else if(v == bookmark_del)
			handler.delBookmarkHander();
		else if(v == bookmark_jump)
			handler.jumpBookmarkHander();
			
		else if(v == jump_contents && chapters!=null)
			handler.selecPageHander(chapters[1]);
		else if(v == jump_cover && chapters!=null)
			handler.selecPageHander(chapters[0]);
		else if(v == jump_jinbutsu && chapters!=null)
			handler.selecPageHander(chapters[2]);
		else if(v == jump_text && chapters!=null)
			handler.selecPageHander(chapters[3]);
		else if(v == jump_colophon && chapters!=null)
			handler.selecPageHander(chapters[4]);
		else if(v == normal_port){
			// The zoom buttons only record the mode and tell the handler. Backgrounds change only
			// when setSettingZoomMode is called.
			settingZoomMode = 0;
			if(handler!=null)
				handler.selectZoomHander(settingZoomMode);
		}
		else if(v == normal_land){
			settingZoomMode = 0;
			if(handler!=null)
				handler.selectZoomHander(settingZoomMode);
		}
		else if(v == zoom_2){
			settingZoomMode = 2;
			if(handler!=null)
				handler.selectZoomHander(settingZoomMode);
		}
		else if(v == zoom_3){
			settingZoomMode = 3;
			if(handler!=null)
				handler.selectZoomHander(settingZoomMode);
		}
		else if(v == zoom_4){
			settingZoomMode = 4;
			if(handler!=null)
				handler.selectZoomHander(settingZoomMode);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == orientation){
			boolean onoff = getOrientationMode();
			// Programmatic checks that match the stored value therefore produce no callback.
			if(onoff != orientationMode){
				orientationMode =  onoff;
				if(handler!=null)
					handler.selectOrientationHander(orientationMode);
			}
		}
	}

	@Override
	public void timerHandler(Handler t) {
		// Runs when the MSGTimer fires, choosing between show and hide by timerShow.
		if(timerShow)
			show();
		else
			hide();
	}
}
