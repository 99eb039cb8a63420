/*
 * Lets the user pick a shop (dealer) and stores the choice in SettingsShop under "shop_select",
 * "dealerid_select" and "default_shop". Static helpers read the current dealer ID and shop name,
 * and decide whether the default shop is used without asking. An instance is built from an
 * activity; show then loads the shop list and displays the current shop plus one more, with a
 * footer that expands to the rest. The selection is saved on each row tap and again on OK, after
 * which the callback runs. The list, adapter, footer and checkbox are instance fields shared with
 * the listeners, so show must run before any click arrives.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.db.EBookShopList;
import jp.zensatec.ebireader.prefs.SettingsBase;
import jp.zensatec.ebireader.prefs.SettingsShop;

public class ShopSelectDialog {
	private static String LOG_TAG ="ShopSelectDialog";
	/**
	 * Filled by show, either from EBookShopList or from its default list when that is empty; the
	 * footer click reads it again to append the remaining shops.
	 */
	EBookShopList.ShopInfo shopInfo[];
	/**
	 * This list and mDealeridList are parallel: index i in both refers to the same shop, and the
	 * list view rows follow that order.
	 */
	private ArrayList<String> mShopList = new ArrayList<String>();;
	private ArrayList<String> mDealeridList = new ArrayList<String>();;
	public String mSelectedShop;
	public String mSelectedDealerid;

	private boolean mDefaultShop = false;
	ListView mshopListView;
	View footerView;
	public CheckBox mDefaultShopCheck = null;
	private Activity mActivity = null;


	/**
	 * 書店選択ダイアログの選択結果を受け取るコールバック 
	 * 
	 * ダイアログがキャンセルされた場合は呼ばれない 
	 *   
	 */
	public static interface ShopSelectCallback {
		public void onSelected();
	}

	/*
	 * このダイアログを呼び出したアクティビティ起動時の種別ID 
	 */
	public final static int fromMainMenu = 0;
	/**
	 * fromID values pick the explanation text and the checkbox visibility in show; fromMainMenu
	 * (0) also forces the checkbox off and always shows the dialog.
	 */
	public final static int fromOTHER = 1;
	public final static int fromSHARESNS = 2;
	public final static int fromInfo = 3;


	/**
	 * 現在選択状態の書店ID
	 * 
	 * @param context 
	 * @return 選択中の書店ID。コンテキストがnullの場合は既定の書店ID  
	 */
	public static String getCurrentDealerID(Context context) {
		// The default "1000" is replaced by "30301" under INAPP_WEB; under BtoB, the stored
		// "dealerid_select" then takes precedence and falls back to whichever default applied.
		String currentDealerID="1000";

		if(context ==null) return currentDealerID;
		if( BuildConfig.INAPP_WEB ) {
			currentDealerID = "30301";
		}
		if( BuildConfig.BtoB )
			currentDealerID = SettingsShop.get(context).getString("dealerid_select", currentDealerID);

		if( Build.VERBOSE )
			Log.d( LOG_TAG, "getCurrentDealerID=" + currentDealerID );

		return currentDealerID;
	}

	/**
	 * Uses company_browser unless BtoB is set, in which case the stored "shop_select" takes
	 * precedence; unlike getCurrentDealerID, this has no null check on context.
	 */
	public static String getCurrentShopName(Context context) {
		String currentShopName;
		currentShopName = context.getString( R.string.company_browser );
		if( BuildConfig.BtoB ){
			currentShopName = SettingsShop.get(context).getString( "shop_select", currentShopName);
		}
		return currentShopName;
	}




	/**
	 * Starting values only; show overwrites them with stored settings when present.
	 */
	public ShopSelectDialog(Activity activity) {
		mActivity = activity;
		mSelectedDealerid = "1000";	
		mSelectedShop = activity.getString( R.string.company_browser );
		if( BuildConfig.INAPP_WEB ) {
			mSelectedDealerid = "30301";
			mSelectedShop = activity.getString( R.string.company_inapp );
		}
	}

	/**
	 * ショップリストを表示しないで、既定の設定（ブラウザで開く） 
	 */
	public static boolean useDefaultShop(Activity activity) {
		// Without BtoB the default shop is always used.
		if( !BuildConfig.BtoB )
			return true;

		final EBookShopList.ShopInfo shopInfo[] = EBookShopList.getShopInfo(activity);
		final int shopCount = SettingsShop.get(activity).getInt("shop_sum", 0);

		if( Build.VERBOSE )
			Log.d( LOG_TAG, "shopCount=" + shopCount + " shopInfo=" + ((shopInfo==null)?0:shopInfo.length) );
		// When more than one shop exists and the count differs from the stored "shop_sum", the
		// default flag is cleared and false is returned; "shop_sum" is left for show to update.
		// For example, stored 2 with 3 shops now clears the flag, while with 0 or 1 shops the
		// stored flag is returned.
		if( shopInfo != null && 1 < shopInfo.length && shopCount != shopInfo.length ) {
			// 書店数が変わった場合は既定の書店設定を解除する
			final SettingsBase.Editor edit = SettingsShop.edit(activity);
			edit.putBoolean("default_shop", false);
			edit.apply();
			return false;
		} else {
			return SettingsShop.get(activity).getBoolean("default_shop", false);
		}
	}

	/**
	 * 書店選択ダイアログを表示します。
	 * 
	 * OKボタン押下に成功した場合（書店が切り替わった・切り替わらなかったに関わらず）、
	 * 設定を保存した後でコールバックに通知が行われます。
	 * 
	 * @return null:ダイアログを表示しなかった場合
	 */
	public AlertDialog show() {
		// Passes fromID 0 and no callback; with fromID 0 the dialog is always built, and
		// OnDialogClick skips a null callback.
		return show(null, 0);
	}
	public AlertDialog show(final ShopSelectCallback shopSelectedCallback, final int fromID) {
		if( Build.VERBOSE )
			Log.d( LOG_TAG, "show" );
		shopInfo = EBookShopList.getShopInfo(mActivity);

		// A null or empty list is replaced by the default shop list from EBookShopList.
		if( shopInfo==null || shopInfo.length==0 ) {
			List<EBookShopList.ShopInfo> shopinfo = EBookShopList.getDefaultShop(mActivity);
			shopInfo = new EBookShopList.ShopInfo[ shopinfo.size() ];
			shopInfo = shopinfo.toArray(shopInfo);
		}
		mSelectedShop = SettingsShop.get(mActivity).getString("shop_select", mSelectedShop );
		mSelectedDealerid = SettingsShop.get(mActivity).getString( "dealerid_select", mSelectedDealerid );
		mDefaultShop = SettingsShop.get(mActivity).getBoolean("default_shop", mDefaultShop );
		final int shopCount = SettingsShop.get(mActivity).getInt("shop_sum", 0);

		// Same count check as in useDefaultShop, but this one also records the new count in
		// "shop_sum", so the next check passes until the count changes again.
		if( shopInfo != null && 1 < shopInfo.length && shopCount != shopInfo.length ) {
			// 書店数が変わった場合は書店数を保存し、既定の書店設定を解除する
			mDefaultShop = false;
			final SettingsBase.Editor edit = SettingsShop.edit(mActivity);
			edit.putInt("shop_sum", shopInfo.length );
			edit.putBoolean("default_shop", false);
			edit.apply();
		}

		// Cleared because the same instance may be shown more than once.
		mShopList.clear();
		mDealeridList.clear();
		// 前から2つ登録する（この段階ではまだ[その他]ボタンが押されていない）
		for(EBookShopList.ShopInfo info: shopInfo) {
			// The first row is the currently selected dealer, when it appears in shopInfo; dealer
			// IDs are compared ignoring case.
			if(info.dealerID.equalsIgnoreCase(mSelectedDealerid)) {
				mShopList.add(info.shopName);
				mDealeridList.add(info.dealerID);
				break;
			}
		}

		// Next, shops are added in order, skipping those already listed, until two rows exist. For
		// example, shops A, B, C with C selected give C, A; with no match they give A, B.
		for(EBookShopList.ShopInfo info: shopInfo) {
			boolean alreadyExist = false;

			for(String str:mDealeridList){
				if(str.equalsIgnoreCase(info.dealerID)){
					alreadyExist = true;
					break;
				}
			}

			if(!alreadyExist){
				mShopList.add(info.shopName);
				mDealeridList.add(info.dealerID);
			}

			if(mShopList.size()>=2)
				break;
		}
		// The row whose name equals the selected shop, or -1 when it is not among the visible
		// rows.
		int defaultItem = -1;
		for(int i = 0; i < mShopList.size(); i++) {
			if(mShopList.get(i).equals(mSelectedShop)) {
				defaultItem = i;
				break;
			}
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		final LayoutInflater inflater = mActivity.getLayoutInflater();
		final View dlgLayout = inflater.inflate(R.layout.dialog_select_shop, null, false);
		mDefaultShopCheck = (CheckBox) dlgLayout.findViewById(R.id.defaultShop);
		mDefaultShopCheck.setChecked(mDefaultShop);
		// 説明テキストを切り替える
		final TextView defaultExplainView = (TextView)dlgLayout.findViewById(R.id.defaultShop_info);
		if( fromID == ShopSelectDialog.fromInfo || fromID == ShopSelectDialog.fromOTHER ) {
			// 販売店選択画面（ダイアログ経由）, Infoメニューから
			defaultExplainView.setText( R.string.defaultShop_info1 );
		} else if( fromID == ShopSelectDialog.fromSHARESNS ) {
			// 共有メニューから
			defaultExplainView.setText( R.string.defaultShop_info2 );
		} else {
			// メインメニューから
			defaultExplainView.setText( R.string.defaultShop_info0 );
		}
		// When the checkbox is hidden, its checked state is still saved on OK.
		if( fromID == ShopSelectDialog.fromOTHER || fromID == ShopSelectDialog.fromSHARESNS )
			mDefaultShopCheck.setVisibility( View.VISIBLE );
		else
			mDefaultShopCheck.setVisibility( View.GONE );
		
		mshopListView = (ListView) dlgLayout.findViewById(R.id.shoplistView);
		mListAdapter = new ArrayAdapter<String>(mActivity, R.layout.shop_list_item, mShopList);
		mshopListView.setAdapter(mListAdapter);
		// If the selected shop is not listed, the first entry of shopInfo becomes the selection
		// and row 0 is checked.
		if(defaultItem < 0) {
			if(0<shopInfo.length){
				mSelectedShop = shopInfo[0].shopName;
				mSelectedDealerid = shopInfo[0].dealerID;
			}
			defaultItem = 0;
		}
		mshopListView.setItemChecked(defaultItem, true);
		mshopListView.setOnItemClickListener(mOnItemClicked);
		// A footer for revealing more rows is added only when there are more than two shops,
		// matching the two-row limit above.
		if(2<shopInfo.length){
			footerView = inflater.inflate(R.layout.shop_list_more, null, false);
			mshopListView.addFooterView(footerView);
		}else{
			footerView = null;
		}

		builder.setTitle(R.string.shop_select);
		builder.setView(dlgLayout);
		builder.setPositiveButton(R.string.ok, new OnDialogClick(shopSelectedCallback) );

		// チェックの付け始めの設定
		if( fromID == 0 ||
			(mDefaultShop == false && shopInfo.length <= 1)) {
			// 一覧表示の場合はチェックしない
			mDefaultShopCheck.setChecked( false );
		}

		// Before this point the checkbox is cleared when fromID is 0, or when no default is stored
		// and there is at most one shop; that state is what gets saved.
		final AlertDialog retval;
		// 書店一覧が1つしかない場合はダイアログを表示しないで直接登録を行う
		if( fromID != 0 && shopInfo.length <= 1 ) {
			// With at most one shop and a non-zero fromID, the selection is saved and the callback
			// is called at once, with no dialog and a null return, so a callback is required on
			// this route.
			final SettingsBase.Editor edit = SettingsShop.edit(mActivity);
			edit.putString("shop_select", mSelectedShop);
			edit.putString("dealerid_select", mSelectedDealerid);
			edit.putBoolean("default_shop", mDefaultShopCheck.isChecked());
			edit.apply();
			retval = null;
			shopSelectedCallback.onSelected();
		} else {
			final AlertDialog dlg = builder.create();
			// A failed show returns null and skips the resizing.
			try {
				dlg.show();
			} catch (Exception e) {
				return null;
			}
			retval = dlg;

			// Layout variables...
			final DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
			final int width;
			final int orientation = mActivity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 縦表示の場合は画面の大きさの0.8に設定
				width = (int) (metrics.widthPixels * 0.8);
			} else {
				// 横表示の場合は画面の大きさの0.5に設定
				width = (int) (metrics.widthPixels * 0.5);
			}
			// Width follows the same rule as ShopGuideDialog; for example, a 720-pixel width gives
			// 576 in portrait and 360 otherwise.
			final WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
			params.width = width;
			dlg.getWindow().setAttributes(params);
		}
		return retval;
	}

  /**
   * 選択状態を維持
   */
  ArrayAdapter<String> mListAdapter ;
  /**
   * A row tap saves the shop at once without the checkbox state, and OK saves it again with that
   * state. A footer tap removes the footer and appends every shop not yet listed, then rechecks
   * the selected shop's row, falling back to row 0.
   */
  private AdapterView.OnItemClickListener mOnItemClicked = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      if(view == footerView){
        if(Build.VERBOSE) Log.d(LOG_TAG, "mOnItemClicked: Click on footer");
        mshopListView.removeFooterView(footerView);
        for(EBookShopList.ShopInfo info: shopInfo) {
          boolean alreadyExist = false;
          
          for(String str:mDealeridList){
            if(str.equalsIgnoreCase(info.dealerID)){
              alreadyExist = true;
              break;
            }
          }
          
          if(!alreadyExist){
            mShopList.add(info.shopName);
            mDealeridList.add(info.dealerID);
          }
        }
        mListAdapter.notifyDataSetChanged();
        int defaultItem = 0;
        for(int i = 0; i < mShopList.size(); i++) {
          if(mShopList.get(i).equals(mSelectedShop)) {
            defaultItem = i;
            break;
          }
        }      
        mshopListView.setItemChecked(defaultItem, true);
      }else{
        // position indexes the parallel lists directly, because all rows come before the footer.
        mSelectedShop = mShopList.get(position);
        mSelectedDealerid = mDealeridList.get(position);
        if(Build.VERBOSE) Log.d(LOG_TAG, "Checked position: " + position + " " + mSelectedShop + " " + mSelectedDealerid);
        final SettingsBase.Editor edit = SettingsShop.edit(mActivity);
        edit.putString("shop_select", mSelectedShop);
        edit.putString("dealerid_select", mSelectedDealerid);
        edit.apply();
      }
    }
  };

  /**
   * On OK, saves the current selection and the checkbox state, then notifies the callback if one
   * was given.
   */
  private class OnDialogClick implements DialogInterface.OnClickListener {
    private ShopSelectCallback callback;
    public OnDialogClick(final ShopSelectCallback callback) {
      this.callback = callback;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
      final SettingsBase.Editor edit = SettingsShop.edit(mActivity);
      edit.putString("shop_select", mSelectedShop);
      edit.putString("dealerid_select", mSelectedDealerid);
      edit.putBoolean("default_shop", mDefaultShopCheck.isChecked());
      edit.apply();
      if (callback != null)
        callback.onSelected();
    }
  }

}
