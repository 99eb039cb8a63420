/*
 * Opens the online shop for the current dealer by one of three routes. With the INAPP_WEB flag and
 * dealer "30301", it passes a URL from UrlManager to UrlManager.jumpToUrl. For dealer "1000" on
 * the default shop, it may first show ShopGuideDialog; that dialog's callback either calls
 * goShopUrl again with the guide disabled or starts ShopDescribeActivity. Otherwise it builds a
 * shop URL and a book URL, then either starts a browser directly or offers them in an AlertDialog.
 */
package jp.zensatec.ebireader.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.prefs.SettingsShop;

public class ShopLauncher {
  private final static String LOG_TAG = "ShopLauncher";

  /**
   * Page fields default to -1 and are only sent as query parameters when greater than zero, so 0
   * and -1 both mean no page.
   */
  public static class Parameter implements Serializable {
    public String bookID;
    public String langID;
    public int currentPage = -1;
    public int jumpPage = -1;
  }

  /**
   * ガイド表示を有効にしてショップへ遷移する
   */
  public static AlertDialog goShopUrl(Activity activity, Parameter temp_param, boolean needBookButton) {
    return goShopUrl(activity, temp_param, needBookButton, true);
  }

  /**
   * @param activity
   * @param temp_param: 商品IDが含まれていない場合はショップトップページを表示。 nullでも可
   * @param needBookButton: お詫びダイアログの[商品ページ]が必要ならtrue
   * @param guideEnable - falseの場合は古い通常ブラウザ遷移。true場合は販売説明画面を経由する
   * @return null - ダイアログを表示しなかった場合 
   */
  public static AlertDialog goShopUrl(final Activity context, final Parameter temp_param, boolean needBookButton, final boolean guideEnable) {
    final String dealer_id = ShopSelectDialog.getCurrentDealerID(context);
    // With no parameter this opens the in-app shop top; otherwise it opens the buy URL for bookID,
    // adding jump when jumpPage is positive. This route returns null because no dialog is shown.
    if (BuildConfig.INAPP_WEB && "30301".equals(dealer_id)) {
      if (temp_param == null) {
        final Uri shopURL = UrlManager.getInappShopUrl();
        UrlManager.jumpToUrl(context, shopURL, true, dealer_id);
      } else {
        final Uri.Builder query = UrlManager.getShopBuyUrl(dealer_id, null, temp_param.bookID).buildUpon();
        if (temp_param.jumpPage > 0)
          query.appendQueryParameter("jump", Integer.toString(temp_param.jumpPage));
        final Uri shopBookURL = query.build();
        UrlManager.jumpToUrl(context, shopBookURL, true, dealer_id);
      }
      
      return null;
    } else if (guideEnable == true && ShopSelectDialog.useDefaultShop(context) && "1000".equalsIgnoreCase(dealer_id) &&
               !ShopGuideDialog.guidedShop(context)) {
     // Copied to a final local so the anonymous callback can capture it, because needBookButton
     // itself is reassigned further down.
     final boolean temp_needBookButton = needBookButton;
      // Returns the guide dialog, or null if it failed to show; the shop is only opened later,
      // from onFinish.
      return ShopGuideDialog.show(context, new ShopGuideDialog.ShopGuideCallback() {
        @Override
        public void onFinish(boolean browser) {
          if (Build.VERBOSE)
            Log.d(LOG_TAG, "ShopGuideCallback.onFinish(" + browser + ")");
          if (browser) {
            // ブラウザ遷移(=オリジナル動作)
            goShopUrl(context, temp_param, temp_needBookButton, false);
          } else {
            // 販売説明画面へ
            ShopDescribeActivity.startShopDescribe(context, temp_param, temp_needBookButton);
          }
        }
      });
    }

    // The base URL always carries deviceid and affil, and carries dealerid only under the BtoB
    // flag when an ID exists.
    final Uri.Builder query = UrlManager.getShopURL().buildUpon();
    query.appendQueryParameter("deviceid", "07");
    query.appendQueryParameter("affil", Utils.getAffil(context));
    if (BuildConfig.BtoB) {
      if (dealer_id != null)
        query.appendQueryParameter("dealerid", dealer_id);
    }
    final Uri shopURL = query.build();

    // The book URL extends the base URL and keeps all its parameters; for example, bookID "A1",
    // currentPage 5 and jumpPage -1 add bookid=A1&page=5 and no jump.
    final Uri.Builder querybook = shopURL.buildUpon();
    if (temp_param != null) {
      // 商品決定に必要な情報が揃っている場合は商品ページに遷移するURLを作成する
      if (temp_param.bookID != null)
        querybook.appendQueryParameter("bookid", temp_param.bookID);
      if (temp_param.langID != null)
        querybook.appendQueryParameter("lang", temp_param.langID);
      if (temp_param.currentPage > 0)
        querybook.appendQueryParameter("page", Integer.toString(temp_param.currentPage));
      if (temp_param.jumpPage > 0)
        querybook.appendQueryParameter("jump", Integer.toString(temp_param.jumpPage));
      // Any non-null parameter turns on the book button, even when bookID is null.
      needBookButton = true;
    }
    final Uri shopBookURL = querybook.build();

    if (Build.VERBOSE)
      Log.d(LOG_TAG, "Shop url: [" + shopURL + "]");
    if (Build.VERBOSE)
      Log.d(LOG_TAG, "Shop bookurl: [" + shopBookURL + "]");

    // 設定でネットワークアクセスの許可がある場合
    if (SettingsShop.get(context).getBoolean("access_network", false) == true) {
      //AlertDialogを出さずにショップに直接移動する
      try {
        if (Build.VERBOSE)
          Log.d(LOG_TAG, "start Browser " + String.valueOf(shopURL));
        // With "access_network" enabled, the base shop URL opens without a dialog; a failure to
        // start the activity is swallowed, and null is returned either way.
        context.startActivity(new Intent(Intent.ACTION_VIEW, shopURL));
      } catch (Exception e) {
        if (Build.VERBOSE)
          e.printStackTrace();
      }

      return null;
    }
    // 設定でネットワークアクセスの禁止がされている場合

    final String msg = String.format(context.getString(R.string.menu_shop_msg), ShopSelectDialog.getCurrentShopName(context));
    // The message is menu_shop_msg with the current shop name formatted into it.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.shop_title).setIcon(R.drawable.ic_action_info).setMessage(msg);
    // The neutral button always opens the base URL; its label is shop_open_top when a book button
    // is offered and shop_open otherwise.
    builder.setNeutralButton((needBookButton) ? R.string.shop_open_top : R.string.shop_open, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {
          if (Build.VERBOSE)
            Log.d(LOG_TAG, "start Browser " + String.valueOf(shopURL));
          context.startActivity(new Intent(Intent.ACTION_VIEW, shopURL));
        } catch (Exception e) {
          if (Build.VERBOSE)
            e.printStackTrace();
        }
      }
    });
    builder.setNegativeButton(R.string.cancel, null);
    if (needBookButton) {
      builder.setPositiveButton(R.string.shop_open_book, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          try {
            if (Build.VERBOSE)
              Log.d(LOG_TAG, "start Browser " + String.valueOf(shopBookURL));
            context.startActivity(new Intent(Intent.ACTION_VIEW, shopBookURL));
          } catch (Exception e) {
            if (Build.VERBOSE)
              e.printStackTrace();
          }

        }
      });
    }

    AlertDialog dialog;
    try {
      // A dialog that cannot be shown yields null, the same return value the no-dialog routes use.
      dialog = builder.show();
    } catch (Exception e) {
      return null;
    }
    // Both buttons are shrunk to 13sp after show, because getButton only returns the views once
    // the dialog has been created.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(13);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(13);
    return dialog;
  }

}
