// Stand-in for Google's Firebase Cloud Messaging message, which is not to be had here: read from the extras of the delivering Intent.
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * A push message, made from the extras of the Intent that delivers it, with the keys of the FCM
 * wire format: "from" (the sender, "/topics/NAME" for a topic message) and "gcm.n.body" (the
 * notification body; a message without it has no notification).
 */
public class RemoteMessage {
	private final Bundle mBundle;

	public RemoteMessage(Bundle bundle) {
		mBundle = bundle;
	}

	public String getFrom() {
		return mBundle.getString("from");
	}

	/**
	 * @return the notification payload, or null if the message has none
	 */
	public Notification getNotification() {
		if (!mBundle.containsKey("gcm.n.body")) {
			return null;
		}
		return new Notification(mBundle.getString("gcm.n.body"));
	}

	public static class Notification {
		private final String mBody;

		Notification(String body) {
			mBody = body;
		}

		public String getBody() {
			return mBody;
		}
	}
}
