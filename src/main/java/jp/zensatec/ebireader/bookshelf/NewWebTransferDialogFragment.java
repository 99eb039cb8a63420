/*
 * Shows a full-screen dialog with a transparent window background. It reuses the new_app_transfer
 * layout to load a fixed account-transfer form page in a WebView above a single close button.
 * NewAppTransferDialogFragment opens it when its status "1" button is tapped.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.zensatec.ebireader.R;

public class NewWebTransferDialogFragment extends DialogFragment{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.new_app_transfer);

        // Clearing the window background means only the layout's own drawing shows, not the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Called after setContentView so that the window fills the screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WebView transferWeb = (WebView) dialog.findViewById(R.id.transfer_web);
        // Keeps link navigation inside this WebView; the override only defers to the default
        // handling.
        transferWeb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        transferWeb.setVerticalScrollbarOverlay(true);
        transferWeb.getSettings().setJavaScriptEnabled(true);

        transferWeb.getSettings().setUseWideViewPort(false);
        transferWeb.getSettings().setLoadWithOverviewMode(false);


        Button showNewAPP = (Button) dialog.findViewById(R.id.showNewAPP);

        showNewAPP.setTextColor(Color.BLACK);
        showNewAPP.setBackground(getResources().getDrawable(R.drawable.ripple_button_large_size_width_long_white));
        showNewAPP.setText(R.string.transfer_mig_button_close);

        String createUrl = "https://www.reader.example/app/guide/account-transfer/form/app/";

        // setInitialScale takes a percentage, so the density is scaled by 100; for example,
        // density 3.0 gives an initial scale of 300.
        final int displayDensity = (int)(100 * dialog.getContext().getResources().getDisplayMetrics().density);
        transferWeb.setInitialScale(displayDensity);
        transferWeb.loadUrl(createUrl);

        // The button only dismisses, whatever page the WebView has reached.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        dialog.findViewById(R.id.showNewAPP).setOnClickListener(onClickListener);

        return dialog;
    }
}
