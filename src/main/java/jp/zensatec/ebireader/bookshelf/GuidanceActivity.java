/*
 * Shows a series of guidance pages in a ViewFlipper, with a row of dots marking progress. Each
 * press of the next button advances one page, and adjustView updates the dots and, on the last
 * page, the button text. Pressing next on the last page stores the checkbox state as the
 * skip_guidance setting and closes the activity. The displayed page survives recreation through
 * the saved instance state.
 */
package jp.zensatec.ebireader.bookshelf;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;

public class GuidanceActivity extends ActivityBase implements View.OnClickListener {
    private static final String VIEW_TAB = "view_tab";
    private ViewFlipper mGuidanceViewFlipper;
    private CheckBox mSkipGuidance;
    /**
     * The number of flipper pages, read once in onCreate; index guidanceCount - 1 is the last
     * page.
     */
    int guidanceCount;
    private Button mNextButton;
    /**
     * The five dot views are matched by position to page indices.
     */
    private int[] dot_id = { R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4,
	    R.id.dot5 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.guidance_main);

	mGuidanceViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
	guidanceCount = mGuidanceViewFlipper.getChildCount();

	mNextButton = (Button) findViewById(R.id.next);
	mNextButton.setOnClickListener(this);

	mSkipGuidance = (CheckBox) findViewById(R.id.no_more);
	// The checkbox starts checked, so skip_guidance is saved as true unless the user unchecks it.
	mSkipGuidance.setChecked(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	if (Build.VERBOSE)
	    Log.i(LOG_TAG, "onSaveInstanceState");
	super.onSaveInstanceState(outState);
	outState.putInt(VIEW_TAB, mGuidanceViewFlipper.getDisplayedChild());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	if (Build.VERBOSE)
	    Log.i(LOG_TAG, "onRestoreInstanceState");
	super.onRestoreInstanceState(savedInstanceState);
	int view_tab = savedInstanceState.getInt(VIEW_TAB);
	mGuidanceViewFlipper.setDisplayedChild(view_tab);
	// Re-syncs the dots and the button text with the restored page.
	adjustView();
    }

    private void adjustView() {
	ImageView mDot;
	int idx = mGuidanceViewFlipper.getDisplayedChild();

	for (int i = 0; i < dot_id.length; i++) {
	    mDot = (ImageView) findViewById(dot_id[i]);
	    // Dots up to and including the current page are lit. For example, on index 2 dots one to
	    // three are on and four and five are off.
	    if (i <= idx) {
		mDot.setImageResource(R.drawable.guidance_pageindex_on);
	    } else {
		mDot.setImageResource(R.drawable.guidance_pageindex_off);
	    }
	}

	if (idx == guidanceCount - 1) {
	    if (Build.VERBOSE)
		Log.v(LOG_TAG, "viewflipper last page");
	    mNextButton.setText(R.string.start_reading);
	}

    }

    @Override
    public void onClick(View v) {
	int id = v.getId();
	if (Build.VERBOSE)
	    Log.v(LOG_TAG, "onClick: " + id);

	if (id == R.id.next) {

	    // On the last page the press saves the setting and finishes instead of flipping further.
	    if (mGuidanceViewFlipper.getDisplayedChild() == guidanceCount - 1) {

		SettingsBookshelf.edit(this)
			.putBoolean("skip_guidance",
				mSkipGuidance.isChecked()).apply();

		finish();
	    } else {
		mGuidanceViewFlipper.showNext();
	    }

	    adjustView();
	}

    }
}
