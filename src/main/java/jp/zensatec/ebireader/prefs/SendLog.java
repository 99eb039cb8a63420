/*
 * Shows a screen whose OK button uploads the download.txt log through a LogSender subclass and
 * whose back button closes the screen. The running sender is held in mCurrentTask from its
 * onPreExecute until its onPostExecute, so onDestroy can cancel it. The result message is given
 * hFinishHandler, which calls finish() on this activity.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.task.LogSender;

/**
 * ログ送信を行なうための画面
 * 
 */
public class SendLog extends ActivityBase implements View.OnClickListener {
	private static final String LOG_FILE = "download.txt";
	/** 実行中のタスク */
	AsyncTaskBase mCurrentTask = null;
	/**
	 * Any message this handler receives finishes the activity; it is passed to Utils.displayInfo
	 * for both the success and the failure result.
	 */
	private Handler hFinishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(this, savedInstanceState);

		setContentView(R.layout.prefs_send_log);

		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * ボタン操作
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (mVerbose) {
			Log.d(LOG_TAG, "onClick:id=" + id);
		}
		switch (id) {
		case R.id.button_ok:
			// Starts a new OurLogSender, whose onPreExecute records it as the current task.
			new OurLogSender().execute();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * 破棄時処理
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}

	/**
	 * サーバーへの送信処理を行なうクラス
	 *
	 */
	private class OurLogSender extends LogSender {
		/**
		 * コンストラクタ
		 */
		public OurLogSender() {
			// Passes this activity, the download log file name, a fixed label string, null and
			// "02" to the LogSender constructor.
			super(SendLog.this, LOG_FILE, "ebiReader Download log", null, "02");
		}

		/**
		 * 前実行処理（実行中のタスクとして記憶）
		 */
		protected void onPreExecute() {
			mCurrentTask = this;

			super.onPreExecute();
		}

		/**
		 * 事後処理（実行中のタスクとしての記憶を消去）
		 * @param result	処理結果を示す数値
		 */
		protected void onPostExecute(Integer result) {
			mCurrentTask = null;
			super.onPostExecute(result);
			
			// Only zero counts as success; any other result, positive or negative, shows the
			// failure message.
			if(result == 0) {
				Utils.displayInfo(SendLog.this, R.string.success_to_send, hFinishHandler);
			} else {
				Utils.displayInfo(SendLog.this, R.string.fail_to_send, hFinishHandler);
			}
		}

		/**
		 * 中断時処理
		 */
		protected void onCancelled() {			
			super.onCancelled();
		}
		
	}
}
