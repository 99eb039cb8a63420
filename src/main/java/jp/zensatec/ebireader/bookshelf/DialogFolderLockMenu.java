/*
 * Offers cancel, lock and unlock buttons and forwards each press to the listener. The listener
 * also receives cancel on back, an outside touch or a configuration change. setLockUnlockEnable
 * stores the two enabled states, so they apply whether it is called before the view exists or
 * after. onDismiss drops the listener, so it must be set again for each showing.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

public class DialogFolderLockMenu extends DialogFragment implements View.OnClickListener {
	private static final String LOG_TAG = DialogFolderLockMenu.class.getSimpleName();

	private View mCancelButton;
	private View mLockButton;
	private View mUnlockButton;

	private boolean isLockEnabled = false;
	private boolean isUnlockEnabled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.folder_lock_dialog_menu, null);

		mCancelButton = v.findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(this);

		mLockButton = v.findViewById(R.id.lock);
		mLockButton.setOnClickListener(this);
		// Uses the stored state, so a call to setLockUnlockEnable made before the view existed
		// still takes effect.
		mLockButton.setEnabled(isLockEnabled);

		mUnlockButton = v.findViewById(R.id.unlock);
		mUnlockButton.setOnClickListener(this);
		mUnlockButton.setEnabled(isUnlockEnabled);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "onCreateDialog(" + savedInstanceState + ")");
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "onConfigurationChanged(" + newConfig + ")");
		super.onConfigurationChanged(newConfig);
		try {
			// A configuration change cancels rather than rebuilding; an IllegalStateException from
			// the listener is swallowed.
			if (listener != null) {
				listener.cancel(this);
			}
		} catch (IllegalStateException e) {
			if (Build.VERBOSE) e.printStackTrace();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.cancel(this);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// After dismissal, presses and cancels reach no listener until setListener is called
		// again.
		listener = null;
	}

	@Override
	public void onClick(View v) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "onClick(" + v + ")");
		switch (v.getId()) {
			case R.id.cancel:
				if (listener != null) {
					listener.cancel(this);
				}
				break;
			case R.id.lock:
				if (listener != null) {
					listener.lock(this);
				}
				break;
			case R.id.unlock:
				if (listener != null) {
					listener.unlock(this);
				}
				break;
			default:
				break;
		}
	}

	public interface Listener {
		void unlock(DialogFragment self);

		void lock(DialogFragment self);

		void cancel(DialogFragment self);
	}

	private Listener listener = null;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setLockUnlockEnable(boolean isLockEnabled, boolean isUnlockEnabled) {
		this.isLockEnabled = isLockEnabled;
		this.isUnlockEnabled = isUnlockEnabled;
		// The buttons are null until onCreateView runs; after that they change at once.
		if (mLockButton != null) {
			mLockButton.setEnabled(this.isLockEnabled);
		}
		if (mUnlockButton != null) {
			mUnlockButton.setEnabled(this.isUnlockEnabled);
		}
	}

}
