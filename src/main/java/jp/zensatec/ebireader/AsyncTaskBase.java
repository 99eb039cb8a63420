/*
 * Runs background work with an optional progress dialog, then records a single error code with a
 * localized message for display on the UI thread. A subclass calls one of the onPreExecute
 * overloads from its own onPreExecute. When something fails, doInBackground returns the -1 that
 * handleError or handleTrunkError gives back, and onPostExecute calls displayError. mContext is
 * set by the onPreExecute overloads and is read later by setError and displayError, so it must be
 * set before an error is recorded. The dialog is dismissed on both normal completion and
 * cancellation.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.util.Map;

import jp.zensatec.ebireader.prefs.RegisterAccount;
import jp.zensatec.ebireader.ui.CustomAlert;

/**
 * 進捗ダイアログとエラー処理を持つ AsyncTask。
 * サブクラスは onPreExecute で super.onPreExecute(...) を呼び、doInBackground のエラーを
 * handleError/handleTrunkError の戻り値(負)で返し、onPostExecute で displayError() を呼ぶ。
 */
public abstract class AsyncTaskBase<P, Pr, Res> extends AsyncTask<P, Pr, Res> {

	/**
	 * Taken from the runtime class, so log lines name the concrete subclass and not this base.
	 */
	protected String LOG_TAG = this.getClass().getSimpleName();

	/** エラーコード (handleError/handleTrunkError が設定) */
	protected int mErrorCode = 0;
	/** 表示用エラーメッセージ */
	protected String mErrorMessage = null;
	/** 実行中の画面 */
	protected Context mContext;
	/** 進捗ダイアログ。メッセージなしの場合は null */
	protected Dialog mProgress;

	/**
	 * Starts from the global Build.VERBOSE; the five-argument onPreExecute replaces it with the
	 * caller's flag. setError logs by this per-task flag, while dismissProgress checks the global
	 * one.
	 */
	private boolean verbose = Build.VERBOSE;

	/**
	 * 進捗ダイアログを表示する。
	 * @param self キャンセル時に止めるタスク
	 * @param msg メッセージ。null なら表示しない
	 * @param cancelable 戻るキーでキャンセルできるか
	 */
	protected void onPreExecute(final AsyncTask<?, ?, ?> self, Activity activity, String msg,
			boolean cancelable, boolean verbose) {
		// A null activity keeps any context set earlier, such as the one the int overload assigns
		// just before calling here.
		if (activity != null) mContext = activity;
		this.verbose = verbose;
		if (verbose) Log.d(LOG_TAG, "onPreExecute: " + msg);
		// Without both a message and an activity, no dialog is built, mProgress stays null, and
		// dismissProgress has nothing to close.
		if (msg == null || activity == null) return;
		mProgress = new Dialog(activity, R.style.dialog_transparent);
		mProgress.setContentView(R.layout.progress_dialog);
		((TextView) mProgress.findViewById(R.id.message)).setText(msg);
		mProgress.setCancelable(cancelable);
		// Cancelling the dialog cancels the task with interruption. The back key cancels it only
		// when cancelable is true. AsyncTask then calls onCancelled instead of onPostExecute,
		// which still reaches dismissProgress.
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				self.cancel(true);
			}
		});
		mProgress.show();
	}

	/**
	 * 進捗ダイアログを表示する。
	 * @param msgRes メッセージの文字列リソース。0 なら表示しない
	 */
	protected void onPreExecute(Context context, int msgRes, boolean cancelable) {
		mContext = context;
		// A context that is not an Activity gets no dialog, and msgRes 0 becomes a null message.
		// In both cases only mContext is set. The task itself is passed as the one to cancel, and
		// the current verbose flag is kept.
		onPreExecute(this, (context instanceof Activity) ? (Activity) context : null,
				(msgRes == 0) ? null : context.getString(msgRes), cancelable, verbose);
	}

	@Override
	protected void onPostExecute(Res result) {
		dismissProgress();
	}

	@Override
	protected void onCancelled() {
		dismissProgress();
	}

	private void dismissProgress() {
		try {
			// Dismissing can throw once the owning window is gone, for example when the activity
			// has finished. The failure is swallowed, and mProgress is cleared either way, so a
			// second call does nothing.
			if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}
		mProgress = null;
	}

	/**
	 * EBIHttpClient のエラーを記録する。
	 * @param code EBIHttpException.code (負はHTTPステータス/ネットワークエラー)
	 * @param status コード→文字列リソースの表 (EBIHttpClient.m*Status)。無いコードは 9999 の文言
	 * @return -1
	 */
	protected int handleError(int code, Map<Integer, Integer> status) {
		Integer resId = null;
		// Negative codes skip the table: setError formats them as an HTTP or network status. A
		// non-negative code missing from the table falls back to the 9999 entry. If that is also
		// missing, or status is null, resId 0 selects the generic 9999 message. Example: code 3
		// with a table holding only 9999 uses the 9999 string.
		if (code >= 0 && status != null) {
			resId = status.get(code);
			if (resId == null) resId = status.get(9999);
		}
		return setError(code, (resId == null) ? 0 : resId);
	}

	/**
	 * EBITrunkException のエラーを記録する。
	 * @param resId EBITrunkException.errResID (0 なら汎用の文言)
	 * @return -1
	 */
	protected int handleTrunkError(int code, int resId) {
		return setError(code, resId);
	}

	/**
	 * Chooses the message in priority order: a negative code, formatted with its absolute value
	 * (-404 puts 404 into HTTP_status_error), then resId, then the generic text. It replaces any
	 * earlier error, and always returns -1 so callers can return it straight from doInBackground.
	 */
	private int setError(int code, int resId) {
		mErrorCode = code;
		if (code < 0) {
			mErrorMessage = String.format(mContext.getString(R.string.HTTP_status_error), -code);
		} else if (resId != 0) {
			mErrorMessage = mContext.getString(resId);
		} else {
			mErrorMessage = mContext.getString(R.string.trunk_error_status_9999);
		}
		if (verbose) Log.d(LOG_TAG, "error: code=" + code + " " + mErrorMessage);
		return -1;
	}

	/** 記録したエラーを表示する (UIスレッドで呼ぶ) */
	protected void displayError() {
		displayError(null, false);
	}

	/**
	 * 記録したエラーを表示する (UIスレッドで呼ぶ)。
	 * @param callback 閉じたときの通知 (null 可)
	 * @param account true ならアカウント登録画面を開くか確認する (コード 9000: アカウント情報が無効)
	 */
	protected void displayError(final CustomAlert.Callback callback, boolean account) {
		// With no recorded error no dialog appears, so onPostExecute can call this after every
		// run.
		if (mErrorMessage == null) return;
		if (!account) {
			CustomAlert.showError(mContext, mErrorMessage, callback);
			return;
		}
		// The confirm dialog's positive button opens RegisterAccount and reports true to the
		// callback. Any other button reports false, and so does cancelling.
		CustomAlert.confirmMessage(mContext, R.drawable.ic_alert_warning, R.string.error, mErrorMessage,
				new CustomAlert.DialogListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							mContext.startActivity(new Intent(mContext, RegisterAccount.class));
						}
						if (callback != null) callback.onClick(which == DialogInterface.BUTTON_POSITIVE);
					}

					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null) callback.onClick(false);
					}
				});
	}
}
