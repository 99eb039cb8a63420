/*
 * Gathers telephony and Wi-Fi identifiers from Android system services when constructed, keeping
 * the device ID and Wi-Fi MAC for callers and filling the other fields, which toString dumps, only
 * when Build.VERBOSE is set. The Wi-Fi MAC is read first from the wifi_mac setting and asked of
 * WifiManager only when that is missing or zero-filled, then written back so later calls reuse it.
 * Test properties can replace the device ID or MAC, with the literal "null" forcing null. pingWifi
 * retries that lookup while turning Wi-Fi on, and static helpers check hex IDs and decrypt RC4
 * bytes.
 */
package jp.zensatec.ebireader.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.prefs.SettingsMain;

public class UniqueID
{
	private static final String	LOG_TAG	= "UniqueID";

	/**
	 * Device ID from TelephonyManager after any test override and brand truncation; stays null if
	 * the service is missing or getInfo throws first.
	 */
	private String				mDeviceId	= null;

	/**
	 * This field and the next three are set only when Build.VERBOSE is set, so otherwise they stay
	 * null and print as (null).
	 */
	private String				mNetworkOpe	= null;

	private String				mLine1Number	= null;

	private String				mSubscriber	= null;

	private String				mSimSerial	= null;

	/**
	 * Filled through the static getWifiMac regardless of Build.VERBOSE, even when no
	 * TelephonyManager is available.
	 */
	private String				mWifiMac	= null;

	private String				mAndroidId	= null;

	public UniqueID(final Context ctx)
	{
		getInfo(ctx);
	}

	public String getDeviceID()
	{
		return mDeviceId;
	}

	/**
	 * True only for a non-empty string made wholly of hex digits in either case, e.g. "3f0A" is
	 * valid while "" and "12-3" are not.
	 */
	public static final boolean isValidDeviceID(final String id)
	{
		if((id == null) || (id.length() < 1))
		{
			return false;
		}
		else
		{
			for(int i = 0; i < id.length(); i++)
			{
				if(!isHexStringChar(id.charAt(i)))
					return false;
			}
			return true;
		}
	}

	private static final boolean isHexStringChar(final char c)
	{
		final String	HEX_CHAR = "0123456789abcdefABCDEF";
		// indexOf gives -1 for any character outside the set.
		return (HEX_CHAR.indexOf((int)c) >= 0) ? true : false;
	}

	public String getWifiMac()
	{
		return mWifiMac;
	}

	private void getInfo(final Context ctx)
	{
		try
		{
			final TelephonyManager tm = (TelephonyManager)ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null)
			{
				mDeviceId = tm.getDeviceId();

				final String	dummyDevice = Build.getTestProperty("test.dummy.deviceId");
				if(dummyDevice != null)
				{
					if(Build.VERBOSE)
						Log.d(LOG_TAG, "dummy.deviceId=" + dummyDevice);
					// The test property wins over the real ID, and the literal "null" forces no ID
					// at all.
					mDeviceId = "null".equals(dummyDevice) ? null : dummyDevice;
				}

				// For that brand an ID longer than 14 characters keeps only its first 14, e.g. a
				// 15-character ID loses its last character.
				if("kddi".equalsIgnoreCase(android.os.Build.BRAND) && (mDeviceId != null) && (mDeviceId.length() > 14))
				{
					mDeviceId = mDeviceId.substring(0, 14);
				}

				if(Build.VERBOSE)
				{
					mNetworkOpe = tm.getNetworkOperator();
					mLine1Number = tm.getLine1Number();
					mSubscriber = tm.getSubscriberId();
					mSimSerial = tm.getSimSerialNumber();
				}
			}
			mWifiMac = getWifiMac(ctx);

			if(Build.VERBOSE)
			{
				mAndroidId = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}
		}
		catch(final Exception e)
		{
			// An exception anywhere above leaves every later field null, e.g. a failure in
			// getDeviceId skips the MAC lookup too.
			if(Build.VERBOSE)
				Log.e(LOG_TAG, "ERROR on getInfo: " + e.getMessage());
		}
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("DeviceId(IMEI):[").append(mDeviceId != null ? mDeviceId : "(null)").append("]\n");
		sb.append("NetworkOperator:[").append(mNetworkOpe != null ? mNetworkOpe : "(null)").append("]\n");
		sb.append("Line1Number:[").append(mLine1Number != null ? mLine1Number : "(null)").append("]\n");
		sb.append("Subscriber:[").append(mSubscriber != null ? mSubscriber : "(null)").append("]\n");
		sb.append("SimSerial:[").append(mSimSerial != null ? mSimSerial : "(null)").append("]\n");
		// Read straight from the platform on each call rather than cached in a field.
		sb.append("SERIAL:[").append(android.os.Build.SERIAL).append("]\n");
		sb.append("\n");
		sb.append("WifiMacAddress:[").append(mWifiMac != null ? mWifiMac : "(null)").append("]\n");
		sb.append("\n");
		sb.append("AndroidId:[").append(mAndroidId != null ? mAndroidId : "(null)").append("]\n");
		return sb.toString();
	}

	/**
	 * Returns the MAC at once if getWifiMac already has one; otherwise waits for Wi-Fi and
	 * retries, blocking the caller for up to about 50 seconds.
	 */
	public static String pingWifi(final Context ctx)
	{
		if(Build.VERBOSE)
			Log.d(LOG_TAG, "pingWifi");
		// obj is local and nothing calls notify on it, so each wait below simply sleeps for its
		// full timeout.
		final Object obj	= new Object();
		String			ret		= null;
		try
		{
			final WifiManager	wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			if((ret = getWifiMac(ctx)) != null)
			{
				return ret;
			}
			final boolean	enabled = wm.isWifiEnabled();
			if(!enabled)
			{
				// Up to 5 rounds of enabling Wi-Fi, scanning, waiting 10 seconds and retrying the
				// lookup.
				for(int i = 0; i < 5; i++)
				{
					if(Build.VERBOSE)
						Log.d(LOG_TAG, "Enabling Wifi: " + i);
					wm.setWifiEnabled(true);
					wm.startScan();
					synchronized(obj)
					{
						obj.wait(10000);
					}
					if((ret = getWifiMac(ctx)) != null)
					{
						break;
					}
				}
				// Puts Wi-Fi back to its earlier state, off, whether or not a MAC was found.
				wm.setWifiEnabled(enabled);
				return ret;
			}
			else
			{
				// Wi-Fi already on: one 10 second wait, then one more lookup.
				synchronized(obj)
				{
					obj.wait(10000);
				}
				if((ret = getWifiMac(ctx)) != null)
				{
					return ret;
				}
				return null;
			}
		}
		catch(final Exception e)
		{
			if(Build.VERBOSE)
				e.printStackTrace();
			return null;
		}
	}

	public static String getWifiMac(final Context ctx)
	{
		String ret = null;
		try
		{
			ret = SettingsMain.get(ctx).getString("wifi_mac", null);
			if((ret == null) || "00:00:00:00:00:00".equalsIgnoreCase(ret) || "00-00-00-00-00-00".equalsIgnoreCase(ret))
			{
				final WifiManager	wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
				ret = wm.getConnectionInfo().getMacAddress();
				if(ret != null)
				{
					// Only a non-null value is stored; a zero-filled one from WifiManager is
					// stored too but is rejected by the check below and re-queried on the next
					// call.
					SettingsMain.edit(ctx).putString("wifi_mac", ret).apply();
				}
			}

			// The test override applies after the setting lookup and is never written back to the
			// settings.
			final String	dummyWifi = Build.getTestProperty("test.dummy.wifi");
			if(dummyWifi != null)
			{
				ret = dummyWifi;
				if("null".equals(ret))
					ret = null;
			}
		}
		catch(final Exception e)
		{
			if(Build.VERBOSE)
				e.printStackTrace();
		}
		if(Build.VERBOSE)
			Log.d(LOG_TAG, "wifi mac=" + ret);
		// Also catches a zero-filled value coming from the test property.
		if("00:00:00:00:00:00".equalsIgnoreCase(ret) || "00-00-00-00-00-00".equalsIgnoreCase(ret))
		{
			if(Build.VERBOSE)
				Log.d(LOG_TAG, "null mac address detected");
			ret = null;
		}
		return ret;
	}

	/**
	 * The password's ASCII bytes are the RC4 key as given, with no derivation step.
	 */
	public static String decryptRC4(final byte[] src, final String password) throws Exception
	{
		final SecretKeySpec key = new SecretKeySpec(password.getBytes("ASCII"), "RC4");
		final Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// The decrypted bytes become text using the platform default charset.
		return new String(cipher.doFinal(src));
	}
}
