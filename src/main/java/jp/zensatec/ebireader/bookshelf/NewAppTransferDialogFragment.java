/*
 * Shows a no-title dialog with a WebView and one button whose page, label and tap action depend on
 * the status string given to setmUsertstatus before the dialog is built. Status "2" also stores
 * today's date in the bookshelf settings and checks whether another app package is installed. The
 * result of that check goes into installPackage, which the click listener reads later to choose
 * between just closing and opening the Play Store listing.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;

public class NewAppTransferDialogFragment extends DialogFragment{

    /**
     * Read only in onCreateDialog and the click listener; null or any value other than "0", "1" or
     * "2" leaves the button as the layout defines it and createUrl null.
     */
    private String mUsertstatus = null;
    /**
     * Becomes true only when the package lookup under status "2" succeeds.
     */
    private Boolean installPackage = false;

    public void setmUsertstatus(String mUsertstatus){
        this.mUsertstatus = mUsertstatus;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.new_app_transfer);

        WebView transferWeb = (WebView) dialog.findViewById(R.id.transfer_web);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app; the override just defers to the default.
        transferWeb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        transferWeb.setVerticalScrollbarOverlay(true);
        transferWeb.getSettings().setJavaScriptEnabled(true);

        // Both are off, so the page is laid out at the WebView's own width rather than as a wide
        // viewport zoomed out to fit.
        transferWeb.getSettings().setUseWideViewPort(false);
        transferWeb.getSettings().setLoadWithOverviewMode(false);

        Button showNewAPP = (Button) dialog.findViewById(R.id.showNewAPP);
        String createUrl = null;

        if(mUsertstatus != null){
            int status = -1;

            // Maps the string to an int code; an unknown string keeps -1 and falls into the
            // default branch below.
            switch (mUsertstatus){
                case "0":
                    status = 0;
                    break;
                case "1":
                    status = 1;
                    break;
                case "2":
                    status = 2;
                    break;
                default:
                    break;
            }

            switch (status){
                case 0:
                    showNewAPP.setTextColor(Color.BLACK);
                    showNewAPP.setBackground(getResources().getDrawable(R.drawable.ripple_button_large_size_width_long_white));
                    showNewAPP.setText(R.string.bookfan_button_close);
                    createUrl = "https://store.example/index.php?module=ecebipermission&action=ppermission2";

                    break;
                case 1:
                    showNewAPP.setText(R.string.transfer_webview_button);
                    createUrl = "https://www.reader.example/app/reader/mig/index.html";
                    break;
                case 2:

                    SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
                    Date messageDate = new Date();

                    String datetime = sf.format(messageDate);
                    SettingsBookshelf.edit(getActivity()).putString("transfer_datetime", datetime).apply();

                    createUrl = "https://www.reader.example/app/reader/mig/index_after.html";

                    PackageManager pm = dialog.getContext().getPackageManager();

                    try {
                        // getPackageInfo throws NameNotFoundException when the package is absent,
                        // so reaching the next line means it is installed and the button becomes a
                        // close button.
                        pm.getPackageInfo("jp.co.yahoo.android.zensatec", PackageManager.GET_ACTIVITIES);
                        installPackage = true;

                        showNewAPP.setTextColor(Color.BLACK);
                        showNewAPP.setBackground(getResources().getDrawable(R.drawable.ripple_button_large_size_width_long_white));
                        showNewAPP.setText(R.string.bookfan_button_close);
                    } catch (PackageManager.NameNotFoundException e) {
                        //インストールされていません
                        showNewAPP.setText(R.string.zensatec);
                    }
                    break;
                default:
                    break;
            }
        }

        // setInitialScale takes a percentage, so the density is multiplied by 100: density 2.0
        // gives 200, and 2.75 gives 275.
        final int displayDensity = (int)(100 * dialog.getContext().getResources().getDisplayMetrics().density);
        transferWeb.setInitialScale(displayDensity);
        transferWeb.loadUrl(createUrl);


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on a null String throws NullPointerException, so null is mapped to "",
                // which matches no case and leaves the dialog open.
                switch (mUsertstatus == null ? "" : mUsertstatus){
                    case "0":
                        dismiss();
                        break;
                    case "1":
                        dismiss();
                        new NewWebTransferDialogFragment().show(getFragmentManager(), "新しいサービスの紹介");
                        break;
                    case "2":
                        dismiss();

                        // The store listing opens only when the package was missing at creation
                        // time; otherwise the tap just closes the dialog.
                        if(!installPackage){
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.yahoo.android.zensatec&referrer=utm_source%3D%26utm_medium%3Dapp-popup-01%26utm_fixed%3Dfixed-ebi-app-popup-01");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }

                        break;
                }
            }
        };

        dialog.findViewById(R.id.showNewAPP).setOnClickListener(onClickListener);

        return dialog;
    }

}
