/*
 * Builds and shows the app's standard alert dialogs. Confirm dialogs carry OK/Cancel-style
 * buttons, error and info dialogs carry a single OK, and a device-picker dialog lists save devices
 * with radio buttons. The int-resource overloads resolve strings and hand off to one String-based
 * builder, which shows the dialog and then restyles its message view. Every button, cancel and
 * row-selection event goes to one caller-supplied listener, which tells them apart by the `which`
 * value. The save-device adapter keeps a reference to its dialog, and row clicks do nothing until
 * that reference is set after the dialog is shown.
 */
package jp.zensatec.ebireader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.prefs.RegisterAccount;
import jp.zensatec.ebireader.prefs.SaveDevice;

/** 通常のAlertDialogを(オプションで)カスタムするクラス */
public class CustomAlert {

	static final String LOG_TAG = "CustomAlert";

	/** 警告アイコン */
	public static final int ALERT_ICN = R.drawable.ic_alert_warning;
	/** Infoアイコン */
	public static final int INFO_ICN = R.drawable.ic_action_info;

	/**
	 * Returns null for a null context before any resource lookup; a zero title or non-positive
	 * message id means that part is omitted; the positive button defaults to OK.
	 */
	public static AlertDialog confirmMessage(Context context, int icon, int title, int message, DialogListener callback) {
		if (context == null) return null;
		return confirmMessage(
				context,
				icon,
				title != 0 ? context.getString(title) : null,
				message > 0 ? context.getString(message) : null,
				R.string.ok,
				callback);
	}
	public static AlertDialog confirmMessage(Context context, int icon, int title, String message, DialogListener callback) {
		return confirmMessage(
				context,
				icon,
				title != 0 ? context.getString(title) : null,
				message,
				R.string.ok,
				callback);
	}
	/**
	 * Resolves the message id unconditionally, so a message must always be supplied here, unlike
	 * the other overloads.
	 */
	public static AlertDialog confirmMessage(Context context, int icon, int title, int message, int positiveBtn, int negativeBtn, DialogListener callback) {
		return confirmMessage(
				context,
				icon,
				title != 0 ? context.getString(title) : null,
				context.getString(message),
				positiveBtn,
				negativeBtn,
				callback);
	}
	public static AlertDialog confirmMessage(Context context, int icon, String title, String message, DialogListener callback) {
		return confirmMessage(context, icon, title, message, R.string.ok, callback);
	}

	/**
	 * Negative button defaults to Cancel.
	 */
	public static AlertDialog confirmMessage(Context context, int icon, String title, String message, int positiveBtn, DialogListener callback) {
		return confirmMessage(context, icon, title, message, positiveBtn, R.string.cancel, callback);
	}

	/**
	 * Final builder every confirm overload reaches; returns null when the context is null or
	 * building or showing throws, so callers must tolerate a null dialog.
	 */
	public static AlertDialog confirmMessage(Context context, int icon, String title, String message, int positiveBtn, int negativeBtn, DialogListener callback) {
		if (context == null) return null;

		if (Build.VERBOSE)
			Log.v("CustomAlert", "confirm: title=" + title + " message=" + message);

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			if (icon != 0) builder.setIcon(icon);

			if (title != null) builder.setTitle(title);

			if (message != null) builder.setMessage(message);

			// Both buttons share one listener, which sees BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE
			// (-2) as `which`.
			builder.setPositiveButton(positiveBtn, callback);
			builder.setNegativeButton(negativeBtn, callback);
			// A cancel (back key or outside touch) is reported through the same listener only when
			// one was given.
			if (callback != null) builder.setOnCancelListener(callback);

			// The message TextView is only reachable after show() has built the dialog's content,
			// so restyling must come after this call.
			AlertDialog dialog = builder.show();

			if (message != null) {
				TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
				messageView.setGravity(Gravity.CENTER);
				// Padding is in pixels, not dp.
				messageView.setPadding(20, 20, 20, 20);
			}

			return dialog;
		} catch (Exception e) {
			if (Build.VERBOSE)
				e.printStackTrace();
			return null;
		}
	}

	/** コールバック付き */
	public static AlertDialog showError(Context context, int resid, Callback callback) {
		return showDialog(context, R.drawable.ic_alert_warning, R.string.error, resid, callback);
	}
	/** コールバック付き */
	public static AlertDialog showError(Context context, String message, Callback callback) {
		return showDialog(context, R.drawable.ic_alert_warning, R.string.error, message, callback);
	}

	/** コールバック付き */
	public static AlertDialog showInfo(Context context, int resid, Callback callback) {
		return showDialog(context, R.drawable.ic_action_info, R.string.info, resid, callback);
	}
	/** コールバック付き */
	public static AlertDialog showInfo(Context context, String message, Callback callback) {
		return showDialog(context, R.drawable.ic_action_info, R.string.info, message, callback);
	}

	/**
	 * Error/info dialog with a single OK button: OK reports onClick(true), a cancel reports
	 * onClick(false); returns null if building or showing throws.
	 */
	public static AlertDialog showDialog(Context context, int iconResId, String title, int messageId, final Callback callback) {
		AlertDialog dialog = null;

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(iconResId).setTitle(title).setMessage(messageId);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (callback != null)
						callback.onClick(true);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (callback != null)
						callback.onClick(false);
				}
			});

			dialog = builder.show();
		} catch (Exception e) {
			if (Build.VERBOSE)
				e.printStackTrace();
		}

		return dialog;
	}
	
	public static AlertDialog showDialog(Context context, int iconResId, int titleResId, int messageId, final Callback callback) {
		AlertDialog dialog = null;

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(iconResId).setTitle(titleResId).setMessage(messageId);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (callback != null)
						callback.onClick(true);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (callback != null)
						callback.onClick(false);
				}
			});

			dialog = builder.show();
		} catch (Exception e) {
			if (Build.VERBOSE)
				e.printStackTrace();
		}

		return dialog;
	}
	
	public static AlertDialog showDialog(Context context, int iconResId, int resid, String message, final Callback callback) {
		AlertDialog dialog = null;

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(iconResId).setTitle(resid).setMessage(message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (callback != null)
						callback.onClick(true);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (callback != null)
						callback.onClick(false);
				}
			});

			dialog = builder.show();
		} catch (Exception e) {
			if (Build.VERBOSE)
				e.printStackTrace();
		}

		return dialog;
	}
	
	/** callback付き dialog */
	public static interface Callback {
		/**
		 * `selected` is true for OK and false when the dialog was cancelled.
		 */
		public void onClick(boolean selected);
	}

	/** callback付きdialog(Fragment使わない版) */
	public static interface DialogListener extends DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	}

    /** EBITrunkExceptionのエラー内容をダイアログで表示する。code 9000 の場合はアカウント登録画面への確認を出す */
	static public void displayTrunkError(final Context context, EBITrunkException e) {
		// A null message means no dialog is shown.
		String message = null;
		
		// Negative codes carry an HTTP status; e.g. code -404 is formatted as 404 into the HTTP
		// error string.
		if ( e.code < 0 ) {
			message = String.format(context.getString(R.string.HTTP_status_error), -e.code);
		} else if ( e.code ==1001 || e.code ==1002 ) {
			// ignore
		} else if ( e.status != null ) {
			// Looks the code up in the exception's status table; a zero id falls back to the
			// table's entry for 9999.
			int messageId = e.status.get(e.code);
			if ( messageId == 0 )
				messageId = e.status.get(9999);
			message = context.getString(messageId);
		} else {
			message = context.getString(R.string.trunk_error_status_9999);
		}
		
		if (message != null) {
            try {
            // Code 9000 asks for confirmation and opens the account registration screen only on
            // the positive button; Cancel and back do nothing.
            if ( e.code == 9000 ) {
                confirmMessage(context, R.drawable.ic_alert_warning, R.string.error, message, new DialogListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( which == DialogInterface.BUTTON_POSITIVE ) {
                            Intent i = new Intent(context, RegisterAccount.class);
                            context.startActivity(i);
                        }
                    }
                });
            } else {
                showError(context, message, null);
            }
            }catch (Exception excep){
                if (Build.VERBOSE)
                excep.printStackTrace();
            }
		}
	}

    /**
     * Single-choice list of save devices, with the first row checked initially; `callback`
     * receives the OK/Cancel buttons (negative `which`) and row selections (`which` = adapter
     * position, zero or more).
     */
    public static AlertDialog confirmSelectSaveDevice(Context context, int icon, int title, int message, ArrayList<SaveDevice> deviceList, DialogListener callback) {
        if (Build.VERBOSE)
            Log.v("CustomAlert", "confirmSelectSaveDevice");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (icon != 0) builder.setIcon(icon);

        if (title != 0) {
            String titleStr = context.getString(title);
            if (titleStr != null) builder.setTitle(titleStr);
        }

        if (message != 0) {
            String messageStr = context.getString(message);
            if (messageStr != null) builder.setMessage(messageStr);
        }

        SaveDeviceAdapter adapter = new SaveDeviceAdapter(context, callback, deviceList);
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Visible child i maps to adapter position i + first visible position; e.g. with
                // row 3 at the top, child 1 is position 4, so only that row's radio is checked.
                ListView lv = ((AlertDialog)dialog).getListView();
                if ( lv != null) {
                    for ( int i=0;i<lv.getChildCount();i++){
                        SaveDeviceHolder h = (SaveDeviceHolder)lv.getChildAt(i).getTag();
                        if ( h != null ) 
                            h.radio.setChecked(i + lv.getFirstVisiblePosition() == which);
                    }
                    // Forwards the selection to the adapter's listener, so list-row clicks and
                    // radio-button clicks report the same way.
                    SaveDeviceAdapter a = (SaveDeviceAdapter)lv.getAdapter();
                    if ( a != null && a.selectListener != null ) {
                        a.selectListener.onClick(dialog, which); 
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.ok, callback);
        builder.setNegativeButton(R.string.cancel, callback);
        if (callback != null) builder.setOnCancelListener(callback);

        AlertDialog dialog = builder.show();
        // The adapter's radio handler ignores clicks while `dialog` is null, so this must be set
        // right after show().
        adapter.dialog = dialog;
        return dialog;
    }

    /**
     * Progress-style message dialog with only a Cancel button; returned so the caller can dismiss
     * it, and it cannot be cancelled by touching outside.
     */
    public static AlertDialog postMessageDialog(Context context, int icon, int title, int message, DialogListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (icon != 0) builder.setIcon(icon);

        if (title != 0) {
            String titleStr = context.getString(title);
            if (titleStr != null) builder.setTitle(titleStr);
        }

        if (message != 0) {
            String messageStr = context.getString(message);
            if (messageStr != null) builder.setMessage(messageStr);
        }

        builder.setNegativeButton(R.string.cancel, callback);
        if (callback != null) builder.setOnCancelListener(callback);

        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(20,20,20,20);

        return dialog;
    }

    /**
     * Caches a row's views, stored as the row's tag so recycled rows skip repeated lookups.
     */
    static class SaveDeviceHolder {
        public TextView name;
        public TextView freesize;
        public RadioButton radio;
    }

    /**
     * Adapter for the device list; each row shows the name, used / total size and a radio button.
     */
    static class SaveDeviceAdapter extends ArrayAdapter<SaveDevice> {
        /**
         * Receives radio clicks with the row position as `which`; set from the dialog's callback.
         */
        public DialogListener selectListener;
        public AlertDialog dialog;
        private LayoutInflater inflater;
        private static final int RESOURCE = R.layout.prefs_select_savedevice_item;

        public SaveDeviceAdapter(Context context, DialogListener callback,  ArrayList<SaveDevice> objects) {
            super(context, RESOURCE, objects);
            this.selectListener = callback;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SaveDeviceHolder holder;
            View view = convertView;
            // Inflates a new row only when no recycled view is offered; otherwise reuses the
            // holder already attached to it.
            if (view == null) {
                // 参照のキャッシュ
                view = inflater.inflate(RESOURCE, null);

                // ViewHolderの生成
                holder = new SaveDeviceHolder();
                holder.name = (TextView)view.findViewById(R.id.savedevice_name);
                holder.freesize = (TextView)view.findViewById(R.id.savedevice_freesize);
                holder.radio = (RadioButton)view.findViewById(R.id.radiobutton);

                // ViewHolderを貼り付け
                view.setTag(holder);
            }
            else {
                // ViewHolderを取り出す
                holder = (SaveDeviceHolder)view.getTag();
            }


            SaveDevice item = getItem(position);
            if (item != null) {

                holder.name.setText(item.getName());

                // Shows usage as used / total; e.g. total 2048 and free 512 give used 1536, shown
                // as "1.5KB / 2.0KB".
                long usedSize = item.getTotalSize() - item.getFreeSize();
                String usedSizeString = getSizeString(usedSize);
                String totalSizeString = getSizeString(item.getTotalSize());
                holder.freesize.setText(usedSizeString + " / " + totalSizeString);
                holder.radio.setChecked(item.isSelected());
            }

            // チェックON/OFF
            holder.radio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if ( dialog != null ) {
                        ListView lv = dialog.getListView();
                        if ( lv != null) {

                            // 自分のラジオボタンにチェックが付いて他にはチェックが外れる
                            for ( int i=0;i<lv.getChildCount();i++){
                                SaveDeviceHolder h = (SaveDeviceHolder)lv.getChildAt(i).getTag();
                                if ( h != null ) h.radio.setChecked(i + lv.getFirstVisiblePosition() == position);
                            }
                        }
                        if ( selectListener != null ) {
                            selectListener.onClick(dialog, position); 
                        }
                    }
                }
            });

            return view;
        }
        /**
         * Divides by 1024 while the value exceeds 1024, at most three times, then rounds half-up
         * to one decimal; e.g. 1536 gives "1.5KB", while exactly 1024 stays unscaled as "1024.0"
         * with no unit.
         */
        private String getSizeString(long size) {
            double sizeNum = size;
            String unit = "";
            if (sizeNum > 1024) {
                sizeNum = sizeNum / 1024;
                unit = "KB";
            }

            if (sizeNum > 1024) {
                sizeNum = sizeNum / 1024;
                unit = "MB";
            }

            if (sizeNum > 1024) {
                sizeNum = sizeNum / 1024;
                unit = "GB";
            }

            BigDecimal bigDecimal = new BigDecimal(sizeNum);
            BigDecimal roundBigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            return roundBigDecimal.toString() + unit;
        }
    }
}
