/*
 * A settings popover shown over the reader. It inflates its layout through SubMenuDialog and binds
 * switches for auto-forward, rotation lock and, in verbose builds only, the debug display to the
 * ViewerBase held in mReader, plus a row that opens PrefsAdvActivity. onCreateView wires the
 * listeners, onResume copies the reader's current values into the switches, and onCheckedChanged
 * writes the user's changes back. Each handler returns early when no ViewerBase is attached.
 */
package jp.zensatec.ebireader.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.prefs.PrefsAdvActivity;

/**
 *
 * 設定メニュー
 */
public class ReaderPopSetting extends SubMenuDialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "ReaderPopSetting";

    private Switch autoForward, lockState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The four-argument base overload inflates the layout and hooks up its close button, if
        // there is one.
        View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_setting);

        autoForward = (Switch) rootView.findViewById(R.id.auto_forward);
        autoForward.setOnCheckedChangeListener(this);
        lockState = (Switch)rootView.findViewById(R.id.lock_rotation);
        lockState.setOnCheckedChangeListener(this);

        View jumpSetting = rootView.findViewById(R.id.jump_setting);
        // setBackground gives the row the list selector as press feedback while keeping its
        // padding.
        setBackground(jumpSetting);
        jumpSetting.setOnClickListener(this);

        libVer = rootView.findViewById(R.id.lib_ver);
        displayDebug = rootView.findViewById(R.id.debug_info);
        // In non-verbose builds debugInfo stays null and never gets a listener, so the
        // display_debug case in onCheckedChanged cannot fire.
        if(Build.VERBOSE) {
            libVer.setVisibility(View.VISIBLE);
            displayDebug.setVisibility(View.VISIBLE);
            debugInfo = (Switch) rootView.findViewById(R.id.display_debug);
            debugInfo.setOnCheckedChangeListener(this);
        } else {
            libVer.setVisibility(View.GONE);
            displayDebug.setVisibility(View.GONE);
        }

        return rootView;
    }

    private View libVer;
    private Switch debugInfo;
    private View displayDebug;

    @Override
    public void onResume() {
        super.onResume();
        if(mReader == null)
            return;

        // While the reader reports navigation mode, auto-forward is greyed out, but its checked
        // state is still refreshed below.
        if (mReader.isNavigation()) {
            autoForward.setEnabled(false);
        } else {
            autoForward.setEnabled(true);
        }
        // The listeners are already attached, so each setChecked here calls onCheckedChanged,
        // which passes the value just read straight back to the reader's setter.
        autoForward.setChecked(mReader.getAutoForward());
        lockState.setChecked(mReader.getOrientationLock());

        if(Build.VERBOSE) {
            try {
                String verString = mReader.getLibVer();
                // A null version hides the row, so the label is never shown with a null value
                // appended.
                if(verString == null) {
                    libVer.setVisibility(View.GONE);
                } else {
                    libVer.setVisibility(View.VISIBLE);
                    ((TextView) libVer.findViewById(R.id.lib_ver_text)).setText(getString(R.string.lib_ver) + verString);
                }
                debugInfo.setChecked(mReader.getDebugDisplay());
            } catch(Exception e) {
                if(Build.VERBOSE) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(mReader == null)
            return;
        final int id = v.getId();
        if (id == R.id.jump_setting) {
            if(Build.VERBOSE) {
                Log.d(LOG_TAG, "onClick: setting");
            }
            try {
                // A failure from dismiss is only printed, so the preferences screen opens either
                // way.
                dismiss();
            } catch(Exception e) {
                if(Build.VERBOSE) {
                    e.printStackTrace();
                }
            }
            startActivity(new Intent(getActivity(), PrefsAdvActivity.class));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(mReader == null)
            return;
        final int id = buttonView.getId();
        // The switch is chosen by view id, because one listener serves all three switches.
        switch (id) {
            case R.id.auto_forward: mReader.setAutoForward(isChecked); break;
            case R.id.lock_rotation: mReader.setOrientationLock(isChecked); break;
            case R.id.display_debug: mReader.setDebugDisplay(isChecked); break;
        }
    }
}
