// Stand-in for Google's Firebase Cloud Messaging service, which is not to be had here: hands an Intent's message to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Base of the app's push service. A message is delivered by starting the service with an Intent
 * whose extras are the message (see {@link RemoteMessage}). A topic message whose topic is not
 * subscribed through {@link FirebaseMessaging} is dropped, as the real servers would not send it.
 */
public class FirebaseMessagingService extends Service {
	private static final String LOG_TAG = "FirebaseMessagingService";
	private static final String TOPIC_PREFIX = "/topics/";

	/**
	 * Called for each message delivered to the app. Does nothing here.
	 */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (extras != null) {
			RemoteMessage message = new RemoteMessage(extras);
			String from = message.getFrom();
			if (from != null && from.startsWith(TOPIC_PREFIX)
					&& !FirebaseMessaging.getInstance().isSubscribed(from.substring(TOPIC_PREFIX.length()))) {
				Log.d(LOG_TAG, "dropped: not subscribed to " + from);
			} else {
				onMessageReceived(message);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
