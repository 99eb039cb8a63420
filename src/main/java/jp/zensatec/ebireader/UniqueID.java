/*
 * Gathers device and subscriber identifiers, the wifi MAC address and the Android ID into public
 * fields once, when the object is constructed, and formats them with toString. getInfo reads them
 * in two separate try blocks. An exception in the telephony part, for example a missing
 * permission, still lets the wifi and Android ID part run, and any value that cannot be read stays
 * null. Test system properties read through Build.getTestProperties can replace the device ID and
 * the MAC address.
 */
package jp.zensatec.ebireader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class UniqueID {

    private static final String LOG_TAG = "UniqueID";
    
/**
 * Unique ID Class
 *
 */    
    /** Device ID ( IMEI(International Mobile station Equipment Identifier) GSM ) */
    public String mDeviceId = null;
    /** Network Operator */
    public String mNetworkOpe = null;
    /** Phone Number */
    public String mLine1Number = null;
    /** Subscriber ID (International Mobile Subscriber Identity GSM, CDMA) */
    public String mSubscriber = null;
    /** SIM (Subscriber Identity Module) Serial Number（Subscriber Identification) */
    public String mSimSerial = null;
    /** wifi Mac Address */
    public String mWifiMac = null;
    /** Android ID */
    public String mAndroidId = null;
   
    /** verbose log output */
    private boolean mVerbose = false;
    
    /**
     * Collects the device identifiers.
     *     
     * @param cnxt
     * @param verbose
     */
    public UniqueID(Context cnxt, boolean verbose) {
        mVerbose = verbose;
        getInfo(cnxt);
    }
    
    /**
     * Reads the identifiers; any failure is only logged.
     */
    private void getInfo(Context context) {
    	try {
            // The service can be null on a device without telephony, which leaves all five
            // telephony fields null.
            TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tmgr != null) {
                mDeviceId = tmgr.getDeviceId();
            	
            	// for TEST
	            // EXAMPLE: adb shell setprop test.dummy.deviceId abc789
	            // EXAMPLE: adb shell setprop test.dummy.deviceId null
	            String dummyID = Build.getTestProperties("test.dummy.deviceId");
	            if (dummyID != null) {
	                if (mVerbose) {
	                    Log.d(LOG_TAG, "dummy.deviceId=" + dummyID);
	                }
	                if ("null".equals(dummyID)) {
	                    dummyID = null;
	                }
	                mDeviceId = dummyID;
	            }
	            
	            // Read after the override, so the override affects only mDeviceId.
	            mNetworkOpe = tmgr.getNetworkOperator();
	            
	            mLine1Number = tmgr.getLine1Number();
	            
	            mSubscriber = tmgr.getSubscriberId();
	            
	            mSimSerial = tmgr.getSimSerialNumber();
	            
            }
            
        } catch (Exception e) {
        	if (mVerbose) {
        		Log.e(LOG_TAG, "ERROR on getInfo: " + e.getMessage());
        	}
        }
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A MAC address stored under "wifi_mac" in the default preferences takes priority over
            // the live lookup below.
            mWifiMac = prefs.getString("wifi_mac", null);

            // for TEST
            // EXAMPLE: adb shell setprop test.dummy.wifi abcdefghijkl
            // EXAMPLE: adb shell setprop test.dummy.wifi null
            String dummyMac = Build.getTestProperties("test.dummy.wifi");
            if (dummyMac != null) {
                if (mVerbose) {
                    Log.d(LOG_TAG, "dummy.wifi=" + dummyMac);
                }
                if ("null".equals(dummyMac)) {
                    dummyMac = null;
                }
                mWifiMac = dummyMac;
            }
            
            // The live lookup runs only when neither the preference nor the test property gave a
            // value, so a property of "null" falls through to the connection info rather than
            // leaving the field empty.
            if (mWifiMac == null) {
            	// no stored address: ask the wifi connection
            	WifiManager ifm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            	WifiInfo winfo = ifm != null ? ifm.getConnectionInfo() : null;
            	if(winfo != null ){
            		mWifiMac = winfo.getMacAddress();
            	}
            	else{
            		if (mVerbose) {            		
            			Log.d(LOG_TAG, "Unable to get wifi connection");
            		}
            	}
            }            
            else if (mVerbose) {            		
    			Log.d(LOG_TAG, "Stored Mac Address=" + mWifiMac);
    		}
            
            //Android id
            ContentResolver cr = context.getContentResolver();
            // Read in the same try block as the MAC, so an exception in the wifi lookup leaves
            // mAndroidId null.
            String aid = Settings.Secure.getString( cr, Settings.Secure.ANDROID_ID );
            mAndroidId = aid;
            
        } catch (Exception e) {
        	if (mVerbose) {
        		Log.e(LOG_TAG, "ERROR on getInfo: " + e.getMessage());
        	}        	
        }
    }
    
    /**
     * Returns the collected identifiers as text.
     */
    public String toString() {
        
        // Each missing value prints as "(null)", and a blank line follows the SIM serial and the
        // MAC entries.
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceId(IMEI):[");
        sb.append(mDeviceId != null ? mDeviceId : "(null)");
        sb.append("]\n");
        sb.append("NetworkOperator:[");
        sb.append(mNetworkOpe != null ? mNetworkOpe : "(null)");
        sb.append("]\n");
        sb.append("Line1Number:[");
        sb.append(mLine1Number != null ? mLine1Number : "(null)");
        sb.append("]\n");
        sb.append("Subscriber:[");
        sb.append(mSubscriber != null ? mSubscriber : "(null)");
        sb.append("]\n");
        sb.append("SimSerial:[");
        sb.append(mSimSerial != null ? mSimSerial : "(null)");
        sb.append("]\n\n");
        sb.append("WifiMacAddress:[");
        sb.append(mWifiMac != null ? mWifiMac : "(null)");
        sb.append("]\n\n");
        sb.append("AndroidId:[");
        sb.append(mAndroidId != null ? mAndroidId : "(null)");
        sb.append("]\n");
        return sb.toString();
    }

}
