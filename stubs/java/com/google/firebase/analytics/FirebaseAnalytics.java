// Stand-in for Google's Firebase Analytics, which is not to be had here: events go to the log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Analytics without a server: each event is written to the device log and nothing is kept.
 */
public class FirebaseAnalytics {
	private static final String LOG_TAG = "FirebaseAnalytics";

	private static FirebaseAnalytics sInstance;

	/** Event names. */
	public static class Event {
		public static final String SELECT_CONTENT = "select_content";
	}

	/** Event parameter names. */
	public static class Param {
		public static final String ITEM_ID = "item_id";
		public static final String CONTENT_TYPE = "content_type";
	}

	private FirebaseAnalytics() {
	}

	/**
	 * The one instance for the app.
	 */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	/**
	 * Logs an event with its parameters.
	 */
	public void logEvent(String name, Bundle params) {
		Log.d(LOG_TAG, "logEvent: " + name + " " + params);
	}
}
