/*
 * Shows a one-time guide dialog before the shop is opened and reports which of its two buttons was
 * tapped. guidedShop reads the stored "shop_guided" flag. show inflates the guide layout and wires
 * both buttons to one listener. It keeps the created dialog in the static mDialog so that the
 * button and cancel handlers can dismiss it. Tapping the browser button stores "shop_guided" as
 * true before the callback runs, so ShopLauncher does not show the guide again.
 */
package jp.zensatec.ebireader.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.prefs.SettingsBase;
import jp.zensatec.ebireader.prefs.SettingsShop;

public class ShopGuideDialog {
  private static String LOG_TAG = "ShopGuideDialog";

  /**
   * Shared by every call to show: a later call overwrites the earlier dialog, and the handlers
   * dismiss and clear whichever dialog it holds at that moment.
   */
  private static AlertDialog mDialog;

  public interface ShopGuideCallback {
    /**
     * @param browser [ブラウザで購入する]が選択された場合はtrue
     */
    public void onFinish(boolean browser);
  }

  /**
   * Returns true when the guide no longer needs showing; the stored flag is only consulted under
   * the BtoB flag, otherwise the result is always true.
   */
  public static boolean guidedShop(Context context) {
    if (BuildConfig.BtoB)
      return SettingsShop.get(context).getBoolean("shop_guided", false);
    return true;
  }

  /**
   * ボタンタップ後にコールバックが受け取るのは
   * callbackのonFinishのみ 
   *  
   */
  public static AlertDialog show(final Activity activity, final ShopGuideCallback callback) {
    if (Build.VERBOSE)
      Log.d(LOG_TAG, "show(" + activity + ", " + callback + ")");
    
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final LayoutInflater inflater = activity.getLayoutInflater();
    final View dialogLayout = inflater.inflate(R.layout.dialog_shop_guide, null, false);
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Build.VERBOSE)
          Log.d(LOG_TAG, "OnClickListener.onClick(" + v + ")");
        // The flag is saved before onFinish runs, so any guidedShop check made from inside the
        // callback already returns true.
        if (v.getId() == R.id.btn_browser) {
          /* 
           * [ブラウザで購入する]を選択した場合は
           * shopguidedを設定済みとしてこのダイアログを非表示にする。
           * これ以後はダイアログ無しでブラウザでの購入アクション開始 
           */
          final SettingsBase.Editor edit = SettingsShop.edit(activity); 
          edit.putBoolean("shop_guided", true);
          edit.apply();
        }
        if (callback != null)
          callback.onFinish((v.getId() == R.id.btn_browser) ? true : false);
        if (mDialog != null) {
          mDialog.dismiss();
          mDialog = null;
        }
      }
    };
    dialogLayout.findViewById(R.id.btn_browser).setOnClickListener(listener);
    dialogLayout.findViewById(R.id.btn_describe).setOnClickListener(listener);
      
    builder.setTitle(null);
    builder.setView(dialogLayout);
    builder.setCancelable(true);
    // Cancelling closes the dialog and clears mDialog without calling the callback, so the caller
    // receives no result at all.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (Build.VERBOSE)
          Log.d(LOG_TAG, "OnCancelListener.onCancel(" + dialog + ")");
        if (mDialog != null) {
          mDialog.dismiss();
          mDialog = null;
        }
      }
    });

    mDialog = builder.create();
    // If show throws, the method returns null and mDialog still refers to the unshown dialog.
    try {
      mDialog.show();
    } catch (Exception e) {
      return null;
    }

    // Layout variables...
    final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    final int width;
    final int orientation = activity.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // 縦表示の場合は画面の大きさの0.8に設定
      width = (int) (metrics.widthPixels * 0.8);
    } else {
      // 横表示の場合は画面の大きさの0.5に設定
      width = (int) (metrics.widthPixels * 0.5);
    }
    // The width is applied to the shown dialog's window; for example, a 1080-pixel portrait width
    // gives 864 pixels, and a 1920-pixel landscape width gives 960.
    final WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
    params.width = width;
    mDialog.getWindow().setAttributes(params);
    return mDialog;
  }

}
