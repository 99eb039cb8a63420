/*
 * Makes sure this device has an environment ID and is registered on the server as the "self"
 * device. checkEnvID clears a stored secret whose version suffix is not "4.0", then, when online,
 * connects and passes the new envID to registerDevice. registerDevice looks for a "self" entry in
 * the server's device list; when there is none it tries to reuse an ID from the decoded connection
 * history or else registers anew, then checks again and stores the name under "my_device".
 * checkHistory saves the connected-device history once and sets "maintenance_history" to "4.0".
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telledex.androidlib.crypt.Digest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.util.UniqueID;

public class CheckEnvFunc {
	
	private static final String LOG_TAG = "CheckEnvFunc";
	
	public static void checkEnvID(Activity activity) {
		String secret = EnvID2.readSecret(activity);
		if(Build.VERBOSE) Log.d(LOG_TAG, "secret: "+(secret != null ? "present" : "null"));
		if(secret != null){
			// The last four characters are taken as the version, so a secret ending "4.01" is kept
			// and one ending "3.92" is cleared; the secret must be at least four characters long.
			String lastManifestVer = secret.substring(secret.length()-4);
			if(!lastManifestVer.startsWith("4.0")){
				EnvID2.clearSecret(activity);
				if(Build.VERBOSE) Log.d(LOG_TAG, "envVer cleared: "+lastManifestVer+" "+"4.0");
			}else if(Build.VERBOSE) Log.d(LOG_TAG, "envVer match: "+lastManifestVer);
		}
		// Runs after the version check, so it sees the secret as left by any clear.
		Utils.getEnvID(activity);
		try{
			if(EBIHttpClient.isConnected(activity)){
				SettingsMain.edit(activity).remove("sessionID").apply();
				SharedPreferences prefs = SettingsMain.get(activity);
				// The default is the platform device name, and a stored empty string falls back to
				// the default_dev_name resource.
				String deviceName = prefs.getString("my_device", android.os.Build.DEVICE);
				if(deviceName == null || deviceName.length() == 0){
					deviceName = activity.getString(R.string.default_dev_name);
				}
				EBIHttpClient client = new EBIHttpClient(activity, Build.VERBOSE_NET);
				String envID = client.connect(true);
				registerDevice(activity, client, envID, deviceName);
			}else{
				if(Build.VERBOSE) Log.v(LOG_TAG, "No network connection");
			}
		}catch(Exception e){
			if(Build.VERBOSE) e.printStackTrace();
		}
	}

	public static void registerDevice(Context context, EBIHttpClient client, String envID, String deviceName) throws Exception{
		List<Map<String,String>> devList = null;
		boolean selfDeviceExisted = false;
		String selfDeviceName = null;
		
		if(Build.VERBOSE) Log.d(LOG_TAG, "registerDevice: checking self device");
		// get device list
		devList = client.getDeviceList(envID);
			// check self device
		if(devList != null){
			// Only the first entry whose category is "self" in any case is used, and its name
			// replaces the stored "my_device".
			for(Map<String,String> device : devList){
				final String category = device.get("category");
				if("self".equalsIgnoreCase(category)){
					if(Build.VERBOSE) Log.d(LOG_TAG, "self device fonud: "+device);
					selfDeviceExisted = true;
					selfDeviceName = device.get("name");
					break;
				}
			}
		}
		if(selfDeviceExisted){
			try{
				checkHistory(context);
			}catch(Exception e){
				if(Build.VERBOSE) e.printStackTrace();
			}
			SettingsMain.edit(context).putString("my_device", selfDeviceName).apply();
		}else{
			SettingsMain.edit(context).remove("my_device").apply();
			SharedPreferences prefs = SettingsMain.get(context);
			final String maintenanceHistory = prefs.getString("maintenance_history", null);
			// With the history marker already at "4.0", it returns without registering and leaves
			// "my_device" removed.
			if("4.0".equalsIgnoreCase(maintenanceHistory)){
				if(Build.VERBOSE) Log.d(LOG_TAG, "maintenance history found: "+maintenanceHistory);
				return;
			}
			String myDeviceName = deviceName;
			if(Build.VERBOSE) Log.d(LOG_TAG, "no self device. start finding match");
			// analyze re-enc env id
			List<String> envIDs = decodeHistory(client.getConnectedDeviceList(envID));
			
			String[] replaceEnvID = null;
			
			// the last history entry matching a registered pcid wins
			for(String encodedID: envIDs){
				try{
					// A history entry counts only with exactly three tab-separated fields, as in
					// "A\tB\tC": field 0 is compared to a device's pcid and field 2 may later
					// become the device name.
					String[] envIDdecoded = encodedID.split("\t");
					if(envIDdecoded != null && envIDdecoded.length == 3){
						if(devList != null){
							// browse device list and check equal
							for(Map<String,String> device : devList){
								String deviceEnvID = device.get("pcid");
								if(deviceEnvID != null && deviceEnvID.equalsIgnoreCase(envIDdecoded[0])){
									if(Build.VERBOSE) Log.d(LOG_TAG, "found matched pcid: "+deviceEnvID);
									// The break leaves only the inner loop, so the last history
									// entry that matches a registered pcid is the one kept.
									replaceEnvID = envIDdecoded;
									break;
								}
							}
						}
					}
				}catch(Exception e){
					if(Build.VERBOSE) e.printStackTrace();
				}
			}
			// With no pcid match, the first well-formed history entry is reused instead, and a
			// fresh registration happens only when there is none.
			if(replaceEnvID == null){
				// no match in existing envIDs
				browseAltMatch:
				for(String encodedID: envIDs){
					try{
						String[] envIDdecoded = encodedID.split("\t");
						if(envIDdecoded == null){
							continue;
						}
						if(envIDdecoded.length != 3){
							continue;
						}
						if(replaceEnvID == null){
							if(Build.VERBOSE) Log.d(LOG_TAG, "Replace EnvID: "+envIDdecoded[0]);
							replaceEnvID = envIDdecoded;
							break browseAltMatch;
						}
					}catch(Exception e){
						if(Build.VERBOSE) e.printStackTrace();
					}
				}
				if(replaceEnvID == null){
					try{
						// regist
						client.registDevice(envID, deviceName);
					}catch(Exception e){
						throw e;
					}
				}else{
					// replaced
					client.registDeviceWithNewID(envID, replaceEnvID[0]);
					// A reused history entry also supplies the device name, taken from its third
					// field.
					myDeviceName = replaceEnvID[2];
				}
			}else{
				// found match
				// re-regist self device
				client.registDeviceWithNewID(envID, replaceEnvID[0]);
			}
			
			if(Build.VERBOSE) Log.d(LOG_TAG, "registerDevice: confirm self device");
			// get device list
			devList = client.getDeviceList(envID);
			// check self device
			selfDeviceExisted = false;
			// Confirms that the registration took effect; without a "self" entry the device is
			// registered again under myDeviceName.
			if(devList!=null){
				for(Map<String,String> device : devList){
					final String category = device.get("category");
					if("self".equalsIgnoreCase(category)){
						if(Build.VERBOSE) Log.d(LOG_TAG, "self device fonud: "+device);
						selfDeviceExisted = true;
					}
				}
			}
			if(!selfDeviceExisted){
				try{
					// re-regist
					client.registDevice(envID, myDeviceName);
				}catch(Exception e){
					throw e;
				}
			}
			// The stored name is the one used in registration, which may come from history rather
			// than from the deviceName argument.
			SettingsMain.edit(context).putString("my_device", myDeviceName).apply();
			try{
				checkHistory(context);
			}catch(Exception e){
				if(Build.VERBOSE) e.printStackTrace();
			}
		}
	}
	
	public static List<String> decodeHistory(String[] src)throws Exception{
		List<String> envIDs = null;
		if(src == null || src.length == 0){
			if(Build.VERBOSE) Log.d(LOG_TAG, "No history envID");
			envIDs = Collections.emptyList();
		}else{
			envIDs = new ArrayList<String>();
			int count = 0;
			// The first element decrypts to a decimal count, and elements 1 to count decrypt to
			// entries, so src needs at least count+1 elements.
			final String hex = UniqueID.decryptRC4(Digest.Str2Bin(src[0]), "RC4_KEY_PLACEHOLDER");
			if(hex!= null){
				count = Integer.parseInt(hex);
			}
			for(int i=1; i <= count; i++){
				final String str = UniqueID.decryptRC4(Digest.Str2Bin(src[i]), "RC4_KEY_PLACEHOLDER");
				if(Build.VERBOSE) Log.d(LOG_TAG, str);
				if(str != null && str.length() > 0){
					envIDs.add(str);
				}
			}
			if(Build.VERBOSE) Log.d(LOG_TAG, "decodeHistroy: count="+count+" "+envIDs.size());
			// All or nothing: a zero count or any null or empty entry yields an empty immutable
			// list, e.g. count 3 with only 2 good entries returns nothing.
			if(envIDs.size() <= 0 || count != envIDs.size()){
				envIDs = Collections.emptyList();
			}
		}
		return envIDs;
	}
	
	/**
	 * Skips the work only when the marker is "4.0" and key history is already stored; otherwise it
	 * fetches the list again. An empty list leaves the marker unset, so a later call tries again.
	 */
	private static void checkHistory(Context context)throws Exception{
		final String maintenanceHistory = SettingsMain.get(context).getString("maintenance_history", null);
		if(Build.VERBOSE) Log.d(LOG_TAG, "checkHistory: MAINTENANCE_HISTORY="+maintenanceHistory);
		if("4.0".equalsIgnoreCase(maintenanceHistory)){
			String[] keyHistory = EnvID2.getKeyHistory(context);
			if(keyHistory != null){
				// already done
				return;
			}
		}else{
			if(Build.VERBOSE) Log.d(LOG_TAG, "checkHistory: need history maintenance");
		}

		EBITrunkClient trunk = new EBITrunkClient(context);
		String[] connectedDeviceList = trunk.getConnectedDeviceList();

		if(connectedDeviceList == null || connectedDeviceList.length == 0){
			return;
		}
		
		EnvID2.saveHistory(context, connectedDeviceList, "HISTORY_KEY_PLACEHOLDER");
		SettingsMain.edit(context).putString("maintenance_history", "4.0").apply();
	}
}
