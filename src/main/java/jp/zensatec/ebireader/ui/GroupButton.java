/*
 * Toggles a two-part on/off control built from two TextViews under one root view. `state` is true
 * when the on part is selected. Clicks and setState both update the selection and text colors
 * through updateView. Only a click that changes the state notifies the callback, with the root
 * view's id and the clicked view's id.
 */
package jp.zensatec.ebireader.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import jp.zensatec.ebireader.R;

/**
 * 2つのボタンを OnText と OffText に分割したもの。
 */
public class GroupButton implements View.OnClickListener {

	public static interface GroupButtonCallback {
		public void onGroupClicked(int groupId, int which);
	}

	GroupButtonCallback callback;
	TextView onText;
	TextView offText;
	View rootView;
	int onColor = Color.WHITE;
	/**
	 * Holds a resource id only until the constructor replaces it with the resolved color value.
	 */
	int offColor = R.color.button_off_color;
	public boolean state = false;
	
	public GroupButton(View rootView, GroupButtonCallback callback) {
		this.rootView = rootView;
		this.callback = callback;
		// リソースIDではなく実際の色値を使う
		this.offColor = this.rootView.getContext().getResources().getColor(R.color.button_off_color);
		this.onText = (TextView) this.rootView.findViewById(R.id.on_text);
		this.offText = (TextView) this.rootView.findViewById(R.id.off_text);
		this.onText.setOnClickListener(this);
		this.offText.setOnClickListener(this);
	}
	
	/**
	 * Programmatic change: updates the view but never calls the callback.
	 */
	public void setState(Boolean state) {
		this.state = state;
		this.updateView();
	}
	
	public void setEnabled(boolean enable) {
		this.onText.setEnabled(enable);
		this.offText.setEnabled(enable);
	}
	
	private void updateView () {
		if (this.state) {
			this.onText.setSelected(true);
			this.offText.setSelected(false);
			this.onText.setTextColor(onColor);
			this.offText.setTextColor(offColor);
		} else {
			this.onText.setSelected(false);
			this.offText.setSelected(true);
			this.onText.setTextColor(offColor);
			this.offText.setTextColor(onColor);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.on_text) {
			if (!this.state) {
				this.state = true;
				updateView();
				if (this.callback != null)
					this.callback.onGroupClicked(rootView.getId(), id);
			}
		} else if (id == R.id.off_text) {
			if (this.state) {
				this.state = false;
				updateView();
				if (this.callback != null)
					this.callback.onGroupClicked(rootView.getId(), id);
			}
		}
		
	}


}
