/*
 * A base DialogFragment for the reader's popover menus. onAttach keeps the host activity as
 * mReader when it is a ViewerBase. Subclasses inflate their views through the four-argument
 * onCreateView, which wires an optional close button, and onCreateDialog supplies a MenuDialog
 * that stamps the reader's lastEventTime on each touch. On dismissal the fragment reports to a
 * DialogCallbacks on its target fragment or activity, with a flag that onPause and
 * onConfigurationChanged clear to mark the dismissal as not from the user.
 */
package jp.zensatec.ebireader.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

/**
 *
 * DialogFragmentに機能を付加するクラス
 */
public class SubMenuDialog extends DialogFragment {

    protected static String LOG_TAG = "SubMenuDialog";

    /**
     * アクティビティのコールバックに送るためのリスナ
     */
    public interface DialogCallbacks {
        void onDialogPositiveClicked(String tag);

        void onDialogCancelClicked(String tag);

        void onDismissDialog(String tag, boolean fromUser);
    }

    /**
     * Stays null until onAttach finds a ViewerBase host, so every user of it checks for null
     * first.
     */
    ViewerBase mReader = null;

    /**
     * コンストラクタ
     */
    public SubMenuDialog() {
    }

    /**
     * ViewerBaseに接続されたらmReaderに変数をセット
     * @param activity アクティビティ
     */
    @Override
    public void onAttach(Activity activity) {
        // LOG_TAG is static, so this overwrites it for every instance, and all dialogs log under
        // the simple class name of the one attached last.
        LOG_TAG = getClass().getSimpleName();
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onAttach " + LOG_TAG);
        super.onAttach(activity);
        // Hosts that are not a ViewerBase leave mReader null, and the reader-dependent handlers
        // then do nothing.
        if (activity instanceof ViewerBase) {
            mReader = (ViewerBase) activity;
        }
    }

    /**
     * 表示するビューを生成
     * @param inflater インフレータ
     * @param container 自身の表示先
     * @param savedInstanceState セーブしたパラメータ
     * @param resId レイアウトのリソースID
     * @return ビューを返す
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resId) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onCreateView");
        // Inflated with no parent, so layout attributes on the layout's root element are not
        // resolved against container.
        View rootView = inflater.inflate(resId, null);
        if (Build.VERBOSE) Log.i(LOG_TAG, "rootView[" + rootView + "]");

        View close = rootView.findViewById(R.id.close);

        // Layouts without a close view simply get no close button.
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (id == R.id.close) {
                        if (Build.VERBOSE) Log.d(LOG_TAG, "onClick: R.id.close");
                        try {
                            // A failure from dismiss is only printed, so a tap on close never
                            // crashes the host.
                            dismiss();
                        } catch(Exception e) {
                            if(Build.VERBOSE) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onResume: " + mReader);
        super.onResume();
    }

    /**
     * インスタンスをセーブ
     * @param outState セーブ領域
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is not called either, so the dialog's own view state is not saved.
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onSaveInstanceState");
        // 現時点ではセーブしないで、常に再生成する
    }

    /**
     * Passed to onDismissDialog as fromUser; it starts true, and only onPause and
     * onConfigurationChanged assign it, setting it to false.
     */
    boolean dismissFromUser = true;
    /**
     * 一時停止時の処理
     */
    @Override
    public void onPause() {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onPause");
        super.onPause();
        // Clearing the flag here makes a dismissal that follows leaving the foreground report as
        // not from the user.
        dismissFromUser = false;
    }

    /**
     * 表示するダイアログを生成
     * @param savedInstanceState インスタンスの保存領域
     * @return 表示するダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onCreateDialog");
        // The popover theme is applied, and touches are routed through MenuDialog so the reader
        // sees them as activity.
        Dialog dialog = new MenuDialog(getActivity(), R.style.dialog_popover);
        // A touch outside cancels the dialog, which ends in onDismiss with the flag still true
        // unless a pause or configuration change came first.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * タッチイベントを監視するダイアログ
     */
    private class MenuDialog extends Dialog {
        /**
         * コンストラクタ
         * @param c コンテキスト
         * @param theme テーマ
         */
        public MenuDialog(Context c, int theme) {
            super(c, theme);
        }

        /**
         * タッチ時にリーダーの最終イベント時刻を更新する
         * @param ev MotionEvent イベントの詳細情報
         * @return 親クラスの処理結果
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if(mReader != null) {
                // Each touch in the popover refreshes the reader's last-event time before normal
                // dispatch, so use of the menu counts as activity in the reader.
                mReader.lastEventTime = System.currentTimeMillis();
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * このフラグメントの戻り先を見つける
     * @return 戻り先のアクティビティかフラグメント
     */
    private DialogCallbacks findTarget() {
        // The target fragment is preferred, and the activity is only tried when there is no
        // suitable target.
        if (getTargetFragment() != null && getTargetFragment() instanceof DialogCallbacks) {
            return (DialogCallbacks) getTargetFragment();
        }
        if (getActivity() instanceof DialogCallbacks) {
            return (DialogCallbacks) getActivity();
        }
        // A null result means nobody is notified of the dismissal.
        return null;
    }

    /**
     * コンフィグ変更時に呼び出される
     * @param newConfig コンフィグ
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The flag is cleared before dismissing, so the callback reports a dismissal caused by
        // rotation or another configuration change as not from the user.
        dismissFromUser = false;
        try {
            dismiss();
        } catch(IllegalStateException e) {
            if (Build.VERBOSE) e.printStackTrace();
        }
    }

    /**
     * ダイアログが終了した時のコールバック
     * @param dialog ダイアログ
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onDismiss");
        super.onDismiss(dialog);
        // The target is looked up after the base dismissal has run, and getTag() lets one callback
        // tell the dialogs apart.
        DialogCallbacks dl = findTarget();
        if(dl != null) {
            dl.onDismissDialog(getTag(), dismissFromUser);
        }
    }

    /**
     * リストのセレクタを背景に設定し、パディングを維持する
     * @param view View
     */
    @SuppressWarnings("deprecation")
    protected void setBackground(View view) {
        // The padding is read before the background is set, because setting a background can
        // replace it with the drawable's padding; it is put back afterwards.
        int bottom = view.getPaddingBottom();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int left = view.getPaddingLeft();
        // A throwaway ListView supplies the platform's default list selector drawable.
        Drawable selector = new ListView(getActivity()).getSelector();
        view.setBackgroundDrawable(selector);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * システムバーを消す
     */
    protected void hideSystemUI() {
        // getDialog() must already exist, so this can only be called once the dialog has been
        // created.
        View decorView = getDialog().getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // With the IMMERSIVE flag, the bars stay hidden until the user swipes from an edge.
        decorView.setSystemUiVisibility(uiOptions);
    }
}
