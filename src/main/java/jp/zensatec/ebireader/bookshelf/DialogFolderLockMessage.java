/*
 * Shows a folder-lock message in a title-less dialog with a single OK button and reports the
 * outcome to a Listener set by the caller. setMessage stores the text and updates the TextView
 * only once onCreateView has bound it, while onCreateView applies any text stored earlier, so the
 * message can be set before or after the view exists. Tapping OK calls Listener.ok, and a cancel
 * or a configuration change calls Listener.cancel. onDismiss clears both message and listener, so
 * a reused instance needs setListener and setMessage again.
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
import android.widget.TextView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

public class DialogFolderLockMessage extends DialogFragment implements View.OnClickListener {
	private static final String LOG_TAG = "DialogFolderLockMessage";

	private String message = null;
	private TextView mMessageText;
	private View mOkButton;

	/**
	 * Each callback receives this fragment instance, so one listener can serve several dialogs.
	 */
	public static interface Listener {
		void ok(DialogFragment df);

		void cancel(DialogFragment df);
	}

	private Listener listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.folder_lock_dialog_message, null);
		mMessageText = (TextView)v.findViewById(R.id.message);
		if (message != null) {
			mMessageText.setText(message);
		}
		mOkButton = v.findViewById(R.id.ok);
		mOkButton.setOnClickListener(this);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "onCreateDialog(" + savedInstanceState + ")");
		}
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Remove default title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A touch outside cancels the dialog, which reaches onCancel and so Listener.cancel.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "onConfigurationChanged(" + newConfig + ")");
		}
		super.onConfigurationChanged(newConfig);
		// An IllegalStateException thrown by the listener is swallowed here and printed only in
		// verbose builds, so the configuration change carries on.
		try {
			if (listener != null) {
				listener.cancel(this);
			}
		} catch (IllegalStateException e) {
			if (Build.VERBOSE) {
				e.printStackTrace();
			}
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
		// Once dismissed, later callbacks from this instance reach no listener until setListener
		// is called again.
		message = null;
		listener = null;
	}

	@Override
	public void onClick(View v) {
		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "onClick(" + v + ")");
		}
		switch (v.getId()) {
		case R.id.ok:
			if (listener != null) {
				listener.ok(this);
			}
			break;
		default:
			// Nop
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setMessage(String message) {
		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "setMessage(" + message + ")");
		}
		this.message = message;
		// Null until onCreateView runs; before that the text is only stored and applied when the
		// view is created.
		if (mMessageText != null) {
			mMessageText.setText(this.message);
		}
	}

}
