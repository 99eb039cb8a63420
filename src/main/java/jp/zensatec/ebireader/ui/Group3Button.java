/*
 * Drives a three-way segmented control made of three TextViews under one root view, keeping
 * exactly one selected. `state` holds the choice (0 first, 1 second, 2 third, default 1). Clicks
 * and setState both pass through updateView, which sets selection and, unless custom colors are
 * requested, text colors. The callback fires only when a click changes the state, and is given the
 * root view's id.
 */
package jp.zensatec.ebireader.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import jp.zensatec.ebireader.R;

public class Group3Button implements View.OnClickListener {

	public static interface Group3ButtonCallback {
		public void onGroup3Clicked(int groupId, int selectedId);
	}

	/**
	 * Optional receiver of user-made changes; may be null.
	 */
	Group3ButtonCallback callback;
	TextView firstText;
	TextView secondText;
	TextView thirdText;
	View rootView;
	int onColor = Color.WHITE;
	/**
	 * Holds a resource id only until the constructor replaces it with the resolved color value.
	 */
	int offColor = R.color.button_off_color;
    public int state = 1;
	boolean customColors = false;
	
	public Group3Button(View rootView, Group3ButtonCallback callback) {
		this(rootView, callback, false);
	}
	/**
	 * With customColors true, text colors are left to the layout's own styling and only the
	 * selected flags change.
	 */
	public Group3Button(View rootView, Group3ButtonCallback callback, boolean customColors) {
		this.rootView = rootView;
		this.callback = callback;
		// リソースIDではなく実際の色値を使う
		this.offColor = this.rootView.getContext().getResources().getColor(R.color.button_off_color);
		this.firstText = (TextView) this.rootView.findViewById(R.id.first_button);
		this.secondText = (TextView) this.rootView.findViewById(R.id.second_button);
		this.thirdText = (TextView) this.rootView.findViewById(R.id.third_button);
		this.firstText.setOnClickListener(this);
		this.secondText.setOnClickListener(this);
		this.thirdText.setOnClickListener(this);

		this.customColors = customColors;
	}

    /**
     * Programmatic change: updates the view but never calls the callback.
     */
    public void setState(int state) {
        this.state = state;
        updateView();
    }

	private void updateView () {
		if (this.state == 0) {
			
			this.firstText.setSelected(true);
			this.secondText.setSelected(false);
			this.thirdText.setSelected(false);

			if (!customColors) {
				firstText.setTextColor(onColor);
				secondText.setTextColor(offColor);
				thirdText.setTextColor(offColor);
			}

		} else if (this.state == 2) {
			this.firstText.setSelected(false);
			this.secondText.setSelected(false);
			this.thirdText.setSelected(true);
			
			if (!customColors) {
				firstText.setTextColor(offColor);
				secondText.setTextColor(offColor);
				thirdText.setTextColor(onColor);
			}
		} else {
			this.firstText.setSelected(false);
			this.secondText.setSelected(true);
			this.thirdText.setSelected(false);
			
			if (!customColors) {
				firstText.setTextColor(offColor);
				secondText.setTextColor(onColor);
				thirdText.setTextColor(offColor);
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.first_button) {
			if (this.state != 0) {
				this.state = 0;
				this.updateView();
				if (this.callback != null)
					this.callback.onGroup3Clicked(rootView.getId(), 0);
			}
		} else if (id == R.id.second_button) {
			if (this.state != 1) {
				this.state = 1;
				this.updateView();
				if (this.callback != null)
					this.callback.onGroup3Clicked(rootView.getId(), 1);
			}
		} else {
			if (this.state != 2) {
				this.state = 2;
				this.updateView();
				if (this.callback != null)
					this.callback.onGroup3Clicked(rootView.getId(), 2);
			}
		}		
	}	


}
