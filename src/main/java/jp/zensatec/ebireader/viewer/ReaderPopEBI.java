/*
 * Builds the display mode panel of the reader's submenu dialog and, for books the reader reports
 * as EbiPre, a font size slider. onCreateView inflates a landscape layout with one three-way zoom
 * group when mReader.getOrientation() is 1. Otherwise it inflates a portrait layout with zoom,
 * orientation and flow groups, so the fields of the other layout stay null. onResume restores each
 * group and help text from mReader, cast to BookViewActivity for its extra getters. Group
 * callbacks log events and write modes at once, while font sizes go through a slider snapped to
 * even steps and a delayed Handler task.
 */
package jp.zensatec.ebireader.viewer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.ui.Group3Button;
import jp.zensatec.ebireader.ui.GroupButton;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;

public class ReaderPopEBI extends SubMenuDialog  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        GroupButton.GroupButtonCallback, Group3Button.Group3ButtonCallback {

    /**
     * Top of the slider range; onResume passes the same 100 to setMax, and font index i sits at
     * progress i times mFontStep.
     */
    private static final int FONT_SEEKBAR_MAX = 100;
    /**
     * Milliseconds to wait before a picked font size is applied, so quick taps collapse into one
     * change.
     */
    private static final long FONT_CHANGE_DELAY = 500;

    private GroupButton zoomModeState;
    private GroupButton orientationModeState;
    private GroupButton flowModeState;
    private TextView modeText;
    private Group3Button landMode;
    private View noFontSize;
    private View fontSizePane;
    private View displayMode;
    private SeekBar mSizeSeek;
    /**
     * Font sizes from the reader in slider order. mCurrentFont is the index of the applied one and
     * mFontStep the slider distance between neighbours.
     */
    private String[] mFontSize;
    private int mCurrentFont;
    private int mFontStep;
    private View orientationModeView;
    private View flowModeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        if (mReader.getOrientation() == 1) {
            v = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_ebi_l);
            View landZoomPane = v.findViewById(R.id.land_zoom_mode);
            landMode = new Group3Button(landZoomPane, this);
            modeText = (TextView) v.findViewById(R.id.mode_text);
        }
        else {
            v = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_ebi_p);
            View zoomModePane = v.findViewById(R.id.zoom_mode);
            zoomModeState = new GroupButton(zoomModePane, this);
            orientationModeView = v.findViewById(R.id.orientation_mode);
            orientationModeState = new GroupButton(orientationModeView, this);
            flowModeView = v.findViewById(R.id.flow_mode);
            flowModeState = new GroupButton(flowModeView, this);
            modeText = (TextView) v.findViewById(R.id.mode_text);
        }
        // These views exist in both layouts; small_font and big_font move the slider one size at a
        // time through onClick.
        displayMode = v.findViewById(R.id.display_mode);
        fontSizePane = v.findViewById(R.id.font_size);
        mSizeSeek = (SeekBar) v.findViewById(R.id.size_slider);
        View font = v.findViewById(R.id.small_font);
        font.setOnClickListener(this);
        font = v.findViewById(R.id.big_font);
        font.setOnClickListener(this);
        noFontSize = v.findViewById(R.id.no_font_size);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dlg = getDialog();
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean isTablet = Support.isTablet(getActivity());
        // The dialog takes 60% of the screen width on a tablet and 90% elsewhere, but only on a
        // screen taller than wide and only when the result is at least 480 pixels. A 1080 by 1920
        // phone gets 972, while a landscape screen keeps the default width.
        int width = (int)(metrics.widthPixels * (isTablet?0.6f:0.9f));
        if(Build.VERBOSE) Log.d(LOG_TAG, "onActivityCreated: " + width);
        // 縦長の画面で横幅480以上
        if(metrics.widthPixels < metrics.heightPixels && width >= 480) {
            params.width = width;
            dlg.getWindow().setAttributes(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReader == null) {
            return;
        }
        if(mReader.getOrientation() == 1) { // 横
            int mode = mReader.getDisplayMode();
            // Display modes 3 and 2 select the third and second buttons and any other mode selects
            // the first. This is the reverse of onGroup3Clicked, which writes 0, 2 and 3 for
            // elements 0, 1 and other.
            if(mode == 3) {
                modeText.setText(R.string.display_land_3step_help);
                landMode.setState(2);
            }
            else if(mode == 2) {
                modeText.setText(R.string.display_land_2step_help);
                landMode.setState(1);
            }
            else {
                modeText.setText(R.string.display_land_normal_help);
                landMode.setState(0);
            }
        }
        else { // 縦
            // Display mode 0 puts the zoom group on its on (single page) side; any other mode
            // shows the four-step side.
            if(mReader.getDisplayMode() == 0) {
                if(zoomModeState != null) {
                    zoomModeState.setState(true);
                }
            }
            else {
                if(zoomModeState != null) {
                    zoomModeState.setState(false);
                }
            }
            orientationModeState.setState(((BookViewActivity)mReader).getNormalOrientation() == 0);
            flowModeState.setState(((BookViewActivity)mReader).getFlowMode() == 0);
            // Only one of the orientation and flow groups is visible at a time, the same pairing
            // onGroupClicked applies when the zoom group changes.
            if(mReader.getDisplayMode() == 0) {
                orientationModeView.setVisibility(View.VISIBLE);
                flowModeView.setVisibility(View.GONE);
                modeText.setText(R.string.display_normal_help);
            }
            else {
                orientationModeView.setVisibility(View.GONE);
                flowModeView.setVisibility(View.VISIBLE);
                modeText.setText(R.string.display_4step_help);

                if(Build.VERBOSE) Log.d(LOG_TAG, "change icon: " + mReader.getStich());
                // When stich is anything but 1, the flow buttons get the step_l_z and step_l_n
                // bottom icons; otherwise their icons are left as they are.
                if(mReader.getStich() != 1) {
                    Button b = (Button)flowModeView.findViewById(R.id.on_text);
                    b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0 , R.drawable.step_l_z_icn);
                    b = (Button)flowModeView.findViewById(R.id.off_text);
                    b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0 , R.drawable.step_l_n_icn);
                }
            }
        }
        // フォントサイズ変更（Ebiprecious）
        mFontSize = ((BookViewActivity)mReader).getFontSizes();
        if(((BookViewActivity)mReader).isEbiPre()) { // Ebiprecious書籍
            if(mFontSize != null && mFontSize.length != 1) {
                fontSizePane.setVisibility(View.VISIBLE);
                noFontSize.setVisibility(View.GONE);
                // With n sizes the slider is split into n-1 equal integer steps. For example, 5
                // sizes give 25 and 4 sizes give 33, so with 4 sizes the largest sits at 99 rather
                // than 100.
                mFontStep = 100 / (mFontSize.length-1);
                if (mSizeSeek != null) {
                    mSizeSeek.setOnSeekBarChangeListener(this);
                    String currentSize = ((BookViewActivity) mReader).getCurrentFontSize();
                    int i = 0;
                    // Linear search for the reader's current size: with three sizes and the second
                    // one current, i ends at 1 and the progress becomes 1 times 50, which is 50.
                    while (i < mFontSize.length && !mFontSize[i].equals(currentSize)) {
                        i++;
                    }
                    mCurrentFont = i;
                    mSizeSeek.setMax(100);
                    int setFontSize = mCurrentFont * mFontStep;
                    if(Build.VERBOSE) Log.d(LOG_TAG,"font: " + mCurrentFont + " " + mFontStep + " => " + setFontSize);
                    mSizeSeek.setProgress(setFontSize);
                }
            }
            else {
                fontSizePane.setVisibility(View.GONE);
                noFontSize.setVisibility(View.VISIBLE);
            }
            // 表示モード欄は非表示
            displayMode.setVisibility(View.GONE);
        }
        else {
            // Other books only hide the slider pane; noFontSize and the display mode row keep
            // whatever visibility they already have.
            fontSizePane.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if(Build.DEBUG) Log.d(LOG_TAG, "onClick");
        if (mReader == null) {
            return;
        }
        if(v.getId() == R.id.small_font) {
            int currentProgress = mSizeSeek.getProgress();
            if(Build.VERBOSE) Log.d(LOG_TAG,"small_font: current=" + currentProgress + " " + mFontStep);
            // One tap moves one step down and does nothing when progress is below one step. With 4
            // sizes (step 33), progress 99 gives seek 66, font 2 and progress 66.
            if(currentProgress >= mFontStep) {
                int seek = currentProgress - mFontStep;
                int fontNo = Math.min(Math.round((float) seek / mFontStep), mFontSize.length - 1);
                mSizeSeek.setProgress(fontNo*mFontStep);
                if(Build.VERBOSE) Log.d(LOG_TAG,"small_font: " + seek + " " + fontNo );
                setFontSize(fontNo);
            }
        }
        else if(v.getId() == R.id.big_font) {
            int currentProgress = mSizeSeek.getProgress();
            if(Build.VERBOSE) Log.d(LOG_TAG,"big_font: current=" + currentProgress + " " + mFontStep);
            // The guard is FONT_SEEKBAR_MAX minus one step. With step 33, progress 66 passes (66
            // is at most 67) and moves to font 3 at 99, while at 99 a tap does nothing; the min
            // caps the index at the last size.
            if(currentProgress <= FONT_SEEKBAR_MAX - mFontStep) {
                int seek = currentProgress + mFontStep;
                int fontNo = Math.min(Math.round((float) seek / mFontStep), mFontSize.length - 1);
                mSizeSeek.setProgress(fontNo*mFontStep);
                if(Build.VERBOSE) Log.d(LOG_TAG,"big_font: " + seek + " " + fontNo);
                setFontSize(fontNo);
            }
        }
    }

    @Override
    public void onGroupClicked(int id, int element) {
        if(mReader == null) {
            return;
        }
        switch(id) {
            // Single page writes display mode 0 and shows the orientation group; the other side
            // writes 4 and shows the flow group, matching what onResume shows for those modes.
            case R.id.zoom_mode: // 縦の場合
                if(element == R.id.on_text) { // 単ページ
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_view_single_page");
                    mReader.setDisplayMode(0);
                    orientationModeView.setVisibility(View.VISIBLE);
                    flowModeView.setVisibility(View.GONE);
                    if(modeText != null) {
                        modeText.setText(R.string.display_normal_help);
                    }
                }
                else {
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_view_4step");
                    mReader.setDisplayMode(4);
                    orientationModeView.setVisibility(View.GONE);
                    flowModeView.setVisibility(View.VISIBLE);
                    if(modeText != null) {
                        modeText.setText(R.string.display_4step_help);
                    }
                }
                break;
            case R.id.orientation_mode:
                // Normal orientation 0 is logged as horizontal scroll and 1 as vertical; flow mode
                // changes below are passed on without any event.
                if(element == R.id.on_text) { // 横
                    ((BookViewActivity)mReader).setNormalOrientation(0);
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_horizontal_scroll");
                }
                else {
                    ((BookViewActivity)mReader).setNormalOrientation(1);
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_vertical_scroll");
                }
                break;
            case R.id.flow_mode:
                if(element == R.id.on_text) {
                    ((BookViewActivity)mReader).setFlowMode(0);
                }
                else {
                    ((BookViewActivity)mReader).setFlowMode(1);
                }
                break;
        }
    }

    @Override
    public void onGroup3Clicked(int id, int element) {
        if(mReader == null) {
            return;
        }
        // Here element is read directly as 0, 1 or other, and the modes written are 0, 2 and 3,
        // each with a matching help text.
        switch(id) {
            case R.id.land_zoom_mode:
                if(element == 0) { // なし（2ページ／単ページ）
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_view_spread");
                    mReader.setDisplayMode(0);
                    if(modeText != null) {
                        modeText.setText(R.string.display_land_normal_help);
                    }
                }
                else if(element == 1) { // 2段拡大
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_view_2step");
                    mReader.setDisplayMode(2);
                    if(modeText != null) {
                        modeText.setText(R.string.display_land_2step_help);
                    }
                }
                else { // 3段拡大
                    FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_view_3step");
                    mReader.setDisplayMode(3);
                    if(modeText != null) {
                        modeText.setText(R.string.display_land_3step_help);
                    }
                }
                break;
        }
    }

    /**
     * Cancels any pending change, then skips the size already applied and otherwise schedules this
     * one. mCurrentFont changes only when the delayed task runs, and the task checks mReader again
     * because the reader may be gone by then.
     */
    private void setFontSize(final int newSize) {
        if (mReader == null) {
            return;
        }
        // Dropping every pending task on this Handler means several taps within 500 ms apply only
        // the last size.
        mFontChanger.removeCallbacksAndMessages(null);
        // mCurrentFont moves only when a task runs, so going back to the applied size just cancels
        // the pending one. At size 2, tapping bigger and then smaller within 500 ms leaves size 2
        // and posts nothing.
        if (newSize == mCurrentFont) {
            return;
        }
        mFontChanger.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mReader != null) {
                    if (Build.VERBOSE)
                        Log.d(LOG_TAG, "setFontSize: " + newSize);
                    mCurrentFont = newSize;
                    ((BookViewActivity) mReader).setFontSize(mFontSize[newSize]);
                }
            }
        }, FONT_CHANGE_DELAY);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The release point is rounded to the nearest step and the thumb snapped there: with step
        // 25, a release at 60 gives 2.4, font 2 and progress 50. With 13 sizes the step is 8, so
        // 100 rounds to 13 and the min brings it back to 12, the last index.
        int progress = seekBar.getProgress();
        int newFont = Math.min(Math.round((float)progress/(float)mFontStep), mFontSize.length - 1);
        seekBar.setProgress(newFont*mFontStep);
        if(Build.VERBOSE) Log.d(LOG_TAG,"onStopTrackingTouch: " + progress + " " + newFont);
        setFontSize(newFont);
    }


    /**
     * Created with the no-argument constructor, so its delayed tasks run on the looper of the
     * thread that creates this dialog object.
     */
    Handler mFontChanger = new Handler();
}
