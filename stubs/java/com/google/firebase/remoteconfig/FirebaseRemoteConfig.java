// Stand-in for Google's Firebase Remote Config, which is not to be had here: serves the app's defaults.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote Config whose only backend is the app's own defaults: a fetch takes the defaults set by
 * {@link #setDefaults(int)} as the fetched config, and {@link #activateFetched()} puts it in force.
 * A value is read from the activated config, else from the defaults, else it is "".
 */
public class FirebaseRemoteConfig {
	private static final String LOG_TAG = "FirebaseRemoteConfig";

	private static FirebaseRemoteConfig sInstance;

	private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();
	private Map<String, String> mDefaults = new HashMap<String, String>();
	private Map<String, String> mFetched = null;
	private Map<String, String> mActive = new HashMap<String, String>();

	private FirebaseRemoteConfig() {
	}

	/**
	 * The one instance for the app.
	 */
	public static synchronized FirebaseRemoteConfig getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseRemoteConfig();
		}
		return sInstance;
	}

	public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		mSettings = settings;
	}

	public synchronized FirebaseRemoteConfigInfo getInfo() {
		final FirebaseRemoteConfigSettings settings = mSettings;
		return new FirebaseRemoteConfigInfo() {
			@Override
			public FirebaseRemoteConfigSettings getConfigSettings() {
				return settings;
			}
		};
	}

	/**
	 * Replaces the defaults with those of an XML resource of the app, in the Remote Config defaults
	 * format: {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}.
	 * The resource is read through the resources of the process's application, as the real
	 * library reads them through the context it is started with. On a read error the defaults are
	 * left empty.
	 */
	public void setDefaults(int resourceId) {
		Map<String, String> defaults = new HashMap<String, String>();
		XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
		try {
			String key = null;
			String value = null;
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					if ("key".equals(parser.getName())) {
						key = parser.nextText();
					} else if ("value".equals(parser.getName())) {
						value = parser.nextText();
					} else if ("entry".equals(parser.getName())) {
						key = null;
						value = null;
					}
				} else if (type == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
					if (key != null && value != null) {
						defaults.put(key, value);
					}
				}
				type = parser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e(LOG_TAG, "setDefaults: cannot read resource " + resourceId, e);
			defaults.clear();
		} finally {
			parser.close();
		}
		synchronized (this) {
			mDefaults = defaults;
		}
	}

	/**
	 * Fetches the config from the backend, which here holds the app's defaults. The backend is
	 * local, so the cache age makes no difference.
	 */
	public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
		mFetched = new HashMap<String, String>(mDefaults);
		return new Task<Void>();
	}

	/**
	 * Puts the last fetched config in force.
	 *
	 * @return false if there was no fetched config to activate
	 */
	public synchronized boolean activateFetched() {
		if (mFetched == null) {
			return false;
		}
		mActive = mFetched;
		mFetched = null;
		return true;
	}

	public synchronized String getString(String key) {
		if (mActive.containsKey(key)) {
			return mActive.get(key);
		}
		if (mDefaults.containsKey(key)) {
			return mDefaults.get(key);
		}
		return "";
	}
}
