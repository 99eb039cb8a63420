/*
 * Lets the user register this device with the account's trunk service, rename it, or unregister
 * any listed device. onStart first makes sure account credentials exist, launching RegisterAccount
 * if they do not. It then fills the name field and runs ListGetterTask, which loads the device
 * list and sync status and enables OK. OK and each row's unregister button both start
 * DeviceSetterTask. With no argument that task registers or renames; with a "category:pcid"
 * argument it removes that device, first syncing and deleting local books when it is this device.
 * After each setter task that does not fail, the list is reloaded.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.ListActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.EBIAutographed;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.net.TrunkSyncFunc;
import jp.zensatec.ebireader.ui.CustomAlert;

public class RegisterDevice extends ListActivityBase
	implements View.OnClickListener {

	private EditText mEditText;
	private String mDevName = null;
	/**
	 * Running device-list task. It is cleared in its onPostExecute and checked before a refresh,
	 * so a device change queues at most one reload.
	 */
	AsyncTaskBase<Void, Void, Integer> mListGetter;
	private TextView mEmpty;	
	private Button mOKButton;
	
	/**
	 * Request code for RegisterAccount; only a RESULT_CANCELED reply to it is acted on.
	 */
	private final int LAUNCH_ACCOUNT = 1000;
	/**
	 * Set when the account screen was canceled, so the next onStart closes this screen instead of
	 * relaunching the account screen.
	 */
	private Boolean accountCanceled = false;
	
	/**
	 * Unregister confirmation currently shown, kept so onPause can dismiss it; its dismiss
	 * listener sets it back to null.
	 */
	private AlertDialog alert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_register_device);
		
		mEmpty = (TextView)findViewById(android.R.id.empty);
		mOKButton = (Button)findViewById(R.id.button_ok);
		mOKButton.setOnClickListener(this);
		// Stays disabled until ListGetterTask succeeds, because OK needs this device's pcid, if
		// any, to choose between rename and register.
		mOKButton.setEnabled(false);
		
		mEditText = (EditText)findViewById(R.id.edittext01);
		mEditText.setFilters(Utils.noLinebreakFilter);

		// Lets the buttons inside list rows take focus and clicks.
		getListView().setItemsCanFocus(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// account registration was canceled
		if (accountCanceled) {
			finish();
			return;
		}
		
		SettingsMain.AccInfo info = SettingsMain.getAccountInfo(this);
		// A missing or empty account or secret counts as unregistered. The account screen is
		// launched and the rest of setup waits for a later onStart.
		if (info == null || info.account == null || info.account.length() == 0
				|| info.secret == null || info.secret.length() == 0) {
			Intent registerAccountIntent = new Intent(this, RegisterAccount.class);
			startActivityForResult(registerAccountIntent, LAUNCH_ACCOUNT);
			return;
		}
		
		try {
			SharedPreferences pref = SettingsMain.get(this);
			// The saved name is used first, then the system DEVICE value, and if both are empty,
			// the string resource default.
			mDevName = pref.getString("my_device", android.os.Build.DEVICE);
		} catch (Exception e) {
			if (Build.VERBOSE)
				e.printStackTrace();
		}
		if (mDevName == null || mDevName.length() == 0) {
			mDevName = getString(R.string.default_dev_name);
		}
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "device name=" + mDevName);
		if (mDevName != null)
			mEditText.setText(mDevName);
		
		// Shown in the empty view while the list loads.
		mEmpty.setText(R.string.confirm_to_network);
		mListGetter = new ListGetterTask();
		mListGetter.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LAUNCH_ACCOUNT) {
			if (resultCode == RESULT_CANCELED)
				accountCanceled = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// prevent window leak
    	if (alert != null) {
        	try {
        		alert.dismiss();
        	} catch (Exception e) {
    		    if (Build.VERBOSE) e.printStackTrace();
        	}
    	}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			mDevName = mEditText.getText().toString();
			// validate input
			if (mDevName == null || mDevName.length() == 0) {
				CustomAlert.showError(this, R.string.no_device_name, null);
				return;
			}
			byte[] bytes;
			try {
				bytes = mDevName.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "ERROR: " + e.toString());
				// The one-byte fallback lets the length check below pass.
				bytes = new byte[]{0};
			}
			if (Build.VERBOSE) Log.d(LOG_TAG, "new dev_name=" + mDevName + ",len=" + bytes.length);
			// the name is limited to 30 bytes in UTF-8
			if (bytes.length > 30) {
				CustomAlert.showError(this, R.string.device_name_too_long, null);
				return;
			}
			// No argument means register or rename. A click while a setter task is still running
			// is ignored.
			if (mDeviceSetter == null) {
				mDeviceSetter = new DeviceSetterTask();
				mDeviceSetter.execute();
			}
			break;
		case R.id.close:
			finish();
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		finish();
		return true;
	}

	/**
	 * Device rows from the server, keyed by "id", "name", "category" and "pcid". Written on the
	 * background thread and read in onPostExecute.
	 */
	List<Map<String, String>> mDevices;

	private class ListGetterTask extends AsyncTaskBase<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute(RegisterDevice.this, R.string.in_connection, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			EBITrunkClient client = new EBITrunkClient(mContext);
			try {
				mDevices = client.getDeviceList();
			} catch (EBITrunkException e) {
				// Trunk errors become the task result; onPostExecute treats any non-zero result as
				// failure.
				return handleTrunkError(e.code, e.errResID);
			}
			String status = client.getSynchronizeStatus("device");
			if (Build.VERBOSE) Log.d(LOG_TAG, "checkStatus: " + status);
			// Only the exact status "OK" turns on the extra sync-and-delete step when this device
			// is unregistered.
			needDeviceSync = "OK".equals(status);
			return 0;
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mListGetter = null;
			// Reset so that, if no entry is "self", OK falls back to registering.
			mMyPCID = null;
			if (result.intValue() != 0) {
				mOKButton.setEnabled(false);
				displayError();
				return;				
			}
			if (Build.VERBOSE) Log.d(LOG_TAG, "device=" +mDevices);
			if (mDevices != null) {
				// try to find self
				for (Map<String, String> item: mDevices) {
					// The "self" entry is this device. Its pcid selects rename over register, and
					// its server-side name replaces the field text below.
					if ("self".equals(item.get("category"))) {
						mMyName = item.get("name");
						mMyPCID = item.get("pcid");
						break;
					}
				}
				// set as list view adapter
				DeviceAdapter adapter = new DeviceAdapter(RegisterDevice.this,
						mDevices, R.layout.device_item,
						new String[]{"id", "name"},
						new int[]{R.id.text1, R.id.text2});
				setListAdapter(adapter);
			}
			else {
				// With no adapter the rows are cleared and the empty view reports that no device
				// was found.
				setListAdapter(null);
				mEmpty.setText(R.string.no_device_found);
			}
			if (mMyPCID != null) {
				if (mMyName != null)
					mEditText.setText(mMyName);
				mOKButton.setText(R.string.change_device_name);				
			}
			else {
				mOKButton.setText(R.string.done);				
			}
			mOKButton.setEnabled(true);
		}
	}
	
	AsyncTaskBase<String,Void,Integer> mDeviceSetter;
	String mMyPCID = null;
	String mMyName = null;
	/**
	 * Kept above 0 so onPostExecute can tell unregister results from plain success (0) and from
	 * results below zero.
	 */
	private static final int DELETE_SELF_COMPLETE = 1000;
	private static final int DELETE_COMPLETE = 1001;
	
	
	/**
	 * デバイスの登録・名前変更・登録解除を行う
	 */
	private class DeviceSetterTask extends AsyncTaskBase<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute(RegisterDevice.this, R.string.in_connection, false);
		}
		@Override
		protected Integer doInBackground(String... params) {
			// An argument means unregister; with none, this device is renamed or registered.
			if (params != null && params.length != 0) {
				EBIHttpClient http = new EBIHttpClient(
						getApplication(), Build.VERBOSE_NET);
				boolean unregisteredSelf = false;
				// the parameter is "category:pcid"
				String param = params[0];
				// For "self:P1" this gives "P1", the pcid passed to removeDevice. Only the first
				// ':' splits, so a later one stays in the pcid.
				String devName = param.substring(param.indexOf(':')+1);	
				// The book sync only runs when unregistering this device while the sync status was
				// OK.
				if (needDeviceSync && params[0].startsWith("self")) {
					EBIAutographed.clearAutographed();
					if (Build.VERBOSE) Log.d(LOG_TAG, "deleting local book");
					int deleted = 0;
					// Setting the test property "test.sync.nodelete" to "1" skips the delete.
					// Otherwise it removes downloaded, unflagged books outside folder 3, except
					// the two bookId patterns.
					if (!"1".equals(Build.getTestProperty("test.sync.nodelete"))) {
						deleted = mContext.getContentResolver().delete(EBookBook.CONTENT_URI, 
							"(folder_id != 3 AND downloadDate <> 0  AND flags = 0"
							+ " AND bookId NOT LIKE '%-9-%'"
							+ " AND bookId NOT LIKE 'JPN-PHB-%')", null);
					}					
					if (Build.VERBOSE) Log.d(LOG_TAG, "deleted: " + deleted);
					String sessionID = null;
					boolean failed = false;
					try {
						sessionID = http.connect(false);
					} catch (EBIHttpException e) {
						// Codes 1001 and 1002 are not failures here. Any other code marks failed,
						// which skips the sync, but the device is still removed.
						switch (e.code) {
						case 1001:
						case 1002:
							break;
						default:
							failed = true;
							if (Build.VERBOSE) e.printStackTrace();
							break;
						}
					}
					// Local books are read even after a failed connect, but they are only sent
					// while failed is still false.
					List<String> books[] = TrunkSyncFunc.getLocalBooks(mContext);
					if (books != null) {
						// Index mapping: books[0] is bookIds and the count, books[1] is
						// statuses, books[2] is trunkIds and books[3] is flags.
						// Entries are tab-joined, and books[2] goes in ahead of books[1] in the
						// call.
						int booksCount = books[0].size();
						String bookIds = TextUtils.join("\t", books[0]);
						String trunkIds = TextUtils.join("\t", books[2]);
						String statuses = TextUtils.join("\t", books[1]);
						String flags = TextUtils.join("\t", books[3]);
						List<Map<String, String>> synchronizeList = null;
						if (!failed) {
							try {
								synchronizeList = http.synchronizeIntegration(sessionID,
										booksCount, bookIds, trunkIds, statuses,
										flags, null);
							} catch (EBIHttpException e) {
								switch (e.code) {
								case 1001:
								case 1002:
									break;
								default:
									if (Build.VERBOSE) e.printStackTrace();
									failed = true;
									break;
								}
								// retry with a new session
								if (!failed) {
									try {
										sessionID = http.connect(true);
										synchronizeList = http.synchronizeIntegration(sessionID,
												booksCount, bookIds, trunkIds, statuses,
												flags, null);
									} catch (EBIHttpException e1) {
										if (Build.VERBOSE) e.printStackTrace();
										synchronizeList = null;
										failed = true;
									}							
								}
							}
						}
						if (!failed) {
							// Sync time and local books change only when no step marked a failure.
							TrunkSyncFunc.updateSyncTime(mContext, 0);
							TrunkSyncFunc.syncLocalBook(mContext, synchronizeList);
						}
					}
					// Set even if the sync failed, so the result reports this device as
					// unregistered once removeDevice succeeds.
					unregisteredSelf = true;
				}
				if (Build.VERBOSE) Log.d(LOG_TAG, "devName: " + devName + " " + unregisteredSelf);
				try {
					EBITrunkClient client = new EBITrunkClient(mContext);
					client.removeDevice(devName);
				} catch (EBITrunkException e) {
					return handleTrunkError(e.code, e.errResID);
				}
				return unregisteredSelf ? DELETE_SELF_COMPLETE : DELETE_COMPLETE;
			}
			// mMyPCID comes from the last ListGetterTask. A known pcid means a rename; otherwise
			// mDevName is registered as a new device.
			if (mMyPCID != null) {
				try {
					EBITrunkClient client = new EBITrunkClient(mContext);
					client.renameDevice(mMyPCID, mDevName);
				} catch (EBITrunkException e) {
					return handleTrunkError(e.code, e.errResID);
				}
			}
			else {
				try {
					EBITrunkClient client = new EBITrunkClient(mContext);
					client.registDevice(mDevName);
				} catch (EBITrunkException e) {
					return handleTrunkError(e.code, e.errResID);
				}
			}
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mDeviceSetter = null;
			if (result.intValue() == 0) {
				CustomAlert.showInfo(RegisterDevice.this, R.string.device_entry_complete, null);
				// Stored so the next onStart shows the name just registered or set.
				SettingsMain.edit(mContext).putString("my_device", mDevName).apply();
			}
			else if (result.intValue() == DELETE_SELF_COMPLETE) {
				// With the name removed, the next onStart falls back to the system device name.
				SettingsMain.edit(mContext).remove("my_device").apply();
				CustomAlert.showInfo(RegisterDevice.this, R.string.device_unregister_complete, null);
			}
			else if (result.intValue() == DELETE_COMPLETE) {
				CustomAlert.showInfo(RegisterDevice.this, R.string.other_device_unregister_complete, null);
			} else if (result.intValue() < 0) {
				displayError();
				return;
			}
			// show updated list
			if (mListGetter == null) {
				mListGetter = new ListGetterTask();
				mListGetter.execute();			
			}						
		}
	}
	
	/**
	 * Set by ListGetterTask. It is read by DeviceSetterTask and when the unregister confirmation
	 * is built.
	 */
	boolean needDeviceSync = false;
	
	/**
	 * Rows are bound by hand in getView instead of through the from/to mapping, so that "self" can
	 * get a suffix and each row holds its item's pcid and category.
	 */
	private class DeviceAdapter extends SimpleAdapter {
		List<Map<String, String>> mList;
		int mLayout;
		LayoutInflater mInflater;

		public DeviceAdapter(Context context,
				List<Map<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mList = data;
			mLayout = resource;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// New rows get a holder and one click listener. Recycled rows keep both and only
				// rebind their data below.
				convertView = mInflater.inflate(mLayout, null);
				// Creates a ViewHolder and store references to the child views
				// we want to bind data to.
				holder = new ViewHolder();

				holder.id = (TextView) convertView.findViewById(R.id.text1);
				holder.text = (TextView) convertView.findViewById(R.id.text2);
				holder.button = (Button) convertView.findViewById(R.id.button1);
				holder.button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onClick");
						// The holder is read from the row at click time, so a recycled row acts on
						// the item it shows now. This relies on the button's parent being the
						// tagged row view.
						View row = (View)v.getParent();
						ViewHolder holder = (ViewHolder)row.getTag();
						String name = holder.text.getText().toString();
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "removing:pcid=" + holder.pcid + ",name=" + name);
						String info = getString(R.string.confirm_device_unregister);
						// Unregistering this device while sync is OK uses the message that
						// mentions the sync as well.
						if (needDeviceSync && "self".equals(holder.category))
							info = getString(
									R.string.confirm_device_unregister_and_sync);
						alert = CustomAlert.confirmMessage(RegisterDevice.this,
								R.drawable.ic_action_info, R.string.info,
								info, new CustomAlert.DialogListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									if (mDeviceSetter == null) {
										mDeviceSetter = new DeviceSetterTask();
										// DeviceSetterTask splits this "category:pcid" argument.
										// The confirm does nothing if a setter task is already
										// running.
										mDeviceSetter.execute(holder.category + ":" + holder.pcid);
									}
								}
							}
							
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						// Clearing alert on dismiss keeps onPause from dismissing a dialog that is
						// already gone.
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								alert = null;
							}
						});
					}
				});
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to reuse the child views.
				holder = (ViewHolder) convertView.getTag();
			}
			// Bind the data efficiently with the holder.
			holder.pcid = mList.get(position).get("pcid");
			// The pcid above and the category below are rebound on every call, because the holder
			// may come from a recycled row.
			holder.id.setText(mList.get(position).get("id"));
			if ("self".equals(mList.get(position).get("category"))) {
				holder.text.setText(mList.get(position).get("name")
						+ getString(R.string.self_device));
			} else
				holder.text.setText(mList.get(position).get("name"));
			holder.category = mList.get(position).get("category");
			
			return convertView;
		}

		/**
		 * Caches a row's views, plus the category and pcid of the item the row shows now.
		 */
		private class ViewHolder {
			TextView id;
			TextView text;
			Button button;
			
			String category;
			String pcid;
		}
	}

}
