// Stand-in for Google's Firebase Cloud Messaging, which is not to be had here: keeps the app's topic subscriptions on the device.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

/**
 * Topic subscriptions, which the real service keeps on its servers, are kept here in the
 * application's preferences, so they last across runs. {@link FirebaseMessagingService} delivers a
 * topic message only while its topic is subscribed.
 */
public class FirebaseMessaging {
	private static final String LOG_TAG = "FirebaseMessaging";
	private static final String PREFS_NAME = "com.google.firebase.messaging";
	private static final String KEY_TOPICS = "topics";

	private static FirebaseMessaging sInstance;

	private FirebaseMessaging() {
	}

	/**
	 * The one instance for the app.
	 */
	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging();
		}
		return sInstance;
	}

	public Task<Void> subscribeToTopic(String topic) {
		Log.d(LOG_TAG, "subscribeToTopic: " + topic);
		Set<String> topics = getTopics();
		topics.add(topic);
		putTopics(topics);
		return new Task<Void>();
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		Log.d(LOG_TAG, "unsubscribeFromTopic: " + topic);
		Set<String> topics = getTopics();
		topics.remove(topic);
		putTopics(topics);
		return new Task<Void>();
	}

	boolean isSubscribed(String topic) {
		return getTopics().contains(topic);
	}

	private static SharedPreferences prefs() {
		return ActivityThread.currentApplication().getSharedPreferences(PREFS_NAME, 0);
	}

	private static synchronized Set<String> getTopics() {
		// A copy: the set returned by getStringSet must not be changed.
		return new HashSet<String>(prefs().getStringSet(KEY_TOPICS, new HashSet<String>()));
	}

	private static synchronized void putTopics(Set<String> topics) {
		prefs().edit().putStringSet(KEY_TOPICS, topics).commit();
	}
}
