/*
 * Asks for a numeric password, checks it against the one FolderLock has stored when OK is pressed,
 * and passes a result code to the listener. message and the show-password flag are kept in fields,
 * so values set before the view exists apply when onCreateView builds it. setMessage also updates
 * a view already shown. Cancel, back, an outside touch and any configuration change all reach
 * listener.cancel, and the buttons leave closing the dialog to the listener. onDismiss resets the
 * fields and drops the listener, so each showing needs setListener again.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.prefs.FolderLock;

public class DialogFolderLockInput extends DialogFragment implements View.OnClickListener {
	private static final String LOG_TAG = DialogFolderLockInput.class.getSimpleName();

	private boolean isDisplayPassword = false;
	private String message = null;
	private EditText mPasswordEdit;
	private TextView mMessageText;
	private View mDisplayPasswordPane;
	private CheckBox mDisplayPasswordCheck;
	private View mCancelButton;
	private View mOkButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.folder_lock_dialog_input, null);
		mPasswordEdit = (EditText)v.findViewById(R.id.input);

		mMessageText = (TextView)v.findViewById(R.id.message);
		if(message!=null){
			mMessageText.setText(message);
		}

		mDisplayPasswordPane = v.findViewById(R.id.display_pane);
		mDisplayPasswordPane.setOnClickListener(this);
		mDisplayPasswordCheck = (CheckBox)v.findViewById(R.id.display_checkbox);
		mDisplayPasswordCheck.setChecked(isDisplayPassword);
		// Applied after the checkbox so the masking matches the stored flag.
		setPasswordDisplay(isDisplayPassword);

		mCancelButton = v.findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(this);

		mOkButton = v.findViewById(R.id.ok);
		mOkButton.setOnClickListener(this);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "onCreateDialog(" + savedInstanceState + ")");
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An outside touch cancels, which reaches the listener through onCancel.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "onConfigurationChanged(" + newConfig + ")");
		super.onConfigurationChanged(newConfig);
		try {
			// A rotation or other change cancels entry rather than rebuilding the dialog; an
			// IllegalStateException from the listener is swallowed.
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
		// Cleared so a reused instance starts masked and without the old message or listener.
		isDisplayPassword = false;
		message = null;
		listener = null;
	}

	@Override
	public void onClick(View v) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "onClick(" + v + ")");
		switch (v.getId()) {
			case R.id.display_pane:
				isDisplayPassword = !isDisplayPassword;
				mDisplayPasswordCheck.setChecked(isDisplayPassword);
				setPasswordDisplay(isDisplayPassword);
				break;
			case R.id.cancel:
				if (listener != null) {
					listener.cancel(this);
				}
				break;
			case R.id.ok: {
				// Checks run in order. A stored password that fails checkPasswordRule gives
				// RESULT_NOT_SETTING whatever was typed; then invalid input gives
				// RESULT_INPUT_ILLEGAL; then a mismatch gives RESULT_NOT_MATCH. Any exception,
				// including one from loading, becomes RESULT_LOAD_EXCEPTION.
				int result = Listener.RESULT_SUCCESS;
				try {
					String nowPass = FolderLock.loadPassword(getActivity());
					if (!FolderLock.checkPasswordRule(nowPass)) {
						result = Listener.RESULT_NOT_SETTING;
					} else {
						String inputPass = mPasswordEdit.getText().toString();
						if (!FolderLock.checkPasswordRule(inputPass)) {
							result = Listener.RESULT_INPUT_ILLEGAL;
						} else {
							if (!nowPass.equals(inputPass)) {
								result = Listener.RESULT_NOT_MATCH;
							} else {
								result = Listener.RESULT_SUCCESS;
							}
						}
					}
				} catch (Exception e) {
					result = Listener.RESULT_LOAD_EXCEPTION;
				}
				if (Build.VERBOSE) Log.i(LOG_TAG, "result[" + result + "]");
				if (listener != null) {
					listener.ok(this, result);
				}
			}
			break;
		}
	}

	private void setPasswordDisplay(boolean flag) {
		if (flag) {
			// Both modes accept digits only; the password variation masks them.
			mPasswordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			mPasswordEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
	}

	/**
	 * Success is 0 and every failure code is negative.
	 */
	public interface Listener {
		int RESULT_SUCCESS = 0;
		int RESULT_NOT_SETTING = -2;
		int RESULT_INPUT_ILLEGAL = -3;
		int RESULT_NOT_MATCH = -4;
		int RESULT_LOAD_EXCEPTION = -1;
		void ok(DialogFragment dialog, int result);
		void cancel(DialogFragment dialog);
	}

	private Listener listener = null;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setMessage(String message) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "setMessage(" + message + ")");
		this.message = message;
		if (mMessageText != null) {
			mMessageText.setText(this.message);
		}
	}

}
