/*
 * A fragment shows a row of five menu buttons (reader, bookshelf, settings, info and shop) and
 * opens the matching screen when one is tapped. The host sets the mode with setCurrentMode before
 * the view is inflated. onCreateView then registers this fragment as click listener on every
 * button and selects the button at that mode's index. onClick ignores the selected button and
 * otherwise starts an activity, finishes the host or opens the shop, depending on the button ID
 * and, for bookshelf and shop, on the mode or host type. setVisibility shows or hides the fragment
 * in its own transaction.
 */
package jp.zensatec.ebireader.ui;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.prefs.InfoActivity;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;
import jp.zensatec.ebireader.shop.ShopLauncher;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.viewer.ViewerBase;

/**
 * メニューバーを表すフラグメント.
 */
public class MenuBar extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "MenuBar";

    /** メニューバーのタグ文字列. */
    public static final String TAG_MENU_BAR = LOG_TAG;

    /** リーダーを表すモードの値. */
    public static final int MENU_READER = 0;
    /** 本棚を表すモードの値. */
    public static final int MENU_BOOKSHELF = 1;
    /** 設定を表す値. */
    public static final int MENU_SETTING = 2;
    /** インフォメーションを表す値. */
    public static final int MENU_INFO = 3;
    /** ショップを表す値. */
    public static final int MENU_SHOP = 4;

    /**
     * Indexed by the MENU_ constants, so position i must hold the button ID for mode value i,
     * because onCreateView selects the button whose index equals currentMenu; reordering either
     * side highlights the wrong button.
     */
    private static final int[] menuIDs = {
            R.id.menu_reader, R.id.menu_shelf, R.id.menu_setting, R.id.menu_info, R.id.menu_shop
    };

    private View menuView;
    /**
     * Mode value from setCurrentMode, default MENU_READER (0); read in onCreateView and in the
     * bookshelf branch of onClick.
     */
    private int currentMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuView = inflater.inflate(R.layout.menu_bar, container, false);

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "currentMode: " + currentMenu);
        }
        // Example: with currentMenu set to MENU_SETTING (2) only menu_setting is selected; a value
        // outside 0 to 4 leaves every button unselected.
        for (int i = 0; i < menuIDs.length; i++) {
            View view = menuView.findViewById(menuIDs[i]);
            view.setOnClickListener(this);
            if (i == currentMenu) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
        return menuView;
    }

    /**
     * カレントモードを設定する.
     *
     * @param id モード
     *
     * @see #MENU_READER
     * @see #MENU_BOOKSHELF
     * @see #MENU_SETTING
     * @see #MENU_INFO
     * @see #MENU_SHOP
     */
    public void setCurrentMode(final int id) {
        // Only stored here; selection is applied in onCreateView, so a call after the view exists
        // does not change the highlighted button, though it still affects the bookshelf click.
        currentMenu = id;
    }

    /**
     * 表示／非表示を切り替える.
     *
     * @param visibility
     *            {@code true}なら表示、{@code false}なら非表示
     */
    public void setVisibility(final boolean visibility) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "setVisiblity: " + visibility);
        }

        // Any exception from the fragment manager or transaction is swallowed and logged only in
        // verbose builds, so the call may silently do nothing.
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (visibility) {
                transaction.show(this);
            } else {
                transaction.hide(this);
            }
            // commitAllowingStateLoss lets the change run even after the host has saved its state,
            // at the cost of losing it if that state is restored.
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
            if (Build.VERBOSE) {
                Log.e(LOG_TAG, "UI ERROR", e);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // The current mode's button is selected, so tapping it does nothing.
        if (v.isSelected()) {
            return;
        }

        Intent intent = null;
        ShopLauncher.Parameter param = null;
        switch (v.getId()) {
            case R.id.menu_reader:
                intent = Support.getReaderIntent(getActivity(), null);
                // A null reader intent breaks out of the switch and nothing is launched.
                if (intent == null) {
                    break;
                }

                // When the intent carries a warning text, it is shown in an alert with the
                // unsupported-format message and the reader is not started.
                if (intent.getStringExtra("intent.arg.WARN_FORMAT") != null) {
                    CustomAlert.showDialog(getActivity(),
                            R.drawable.ic_alert_warning,
                            intent.getStringExtra("intent.arg.WARN_FORMAT"),
                            R.string.cannot_read_unsupported_format,
                            null);
                    return;
                }

                startActivity(intent);
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "onClick: reader");
                }
                return;

            case R.id.menu_setting:
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "onClick: setting");
                }
                intent = new Intent(getActivity(), PrefsMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing settings activity in the task,
                // dropping the activities above it, instead of stacking a new one; info does the
                // same.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return;

            case R.id.menu_info:
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "onClick: info");
                }
                intent = new Intent(getActivity(), InfoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return;

            case R.id.menu_shelf:
                // In reader mode, finishing the host returns to the activity beneath it instead of
                // launching a bookshelf.
                if (currentMenu == MENU_READER) {
                    getActivity().finish();
                    return;
                }
                intent = new Intent(getActivity(), BookshelfActivity.class);

                // 本棚は既にあるものを使う
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Unlike settings and info, SINGLE_TOP is not set, so under the standard launch
                // mode an existing bookshelf is finished and recreated rather than receiving this
                // intent.
                startActivity(intent);
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "onClick: bookshelf");
                }
                return;

            case R.id.menu_shop:
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "onClick: shop");
                }
                // Only a ViewerBase host supplies shop parameters and has its auto-forward
                // stopped; other hosts pass a null parameter.
                if (getActivity() instanceof ViewerBase) {
                    final ViewerBase viewer = (ViewerBase) getActivity();
                    param = viewer.getShopParam();
                    viewer.stopAutoForward();
                }
                Dialog dialog = ShopLauncher.goShopUrl(getActivity(), param, true);
                // goShopUrl may return no dialog; when one is shown over a viewer, the viewer's
                // dismiss listener is attached to it.
                if (dialog != null && getActivity() instanceof ViewerBase) {
                    dialog.setOnDismissListener(((ViewerBase) getActivity()).onDismissDialog);
                }
                return;

            default:
                return;
        }

    }

}
