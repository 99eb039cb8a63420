// Stand-in for Google's Firebase Remote Config settings, which are not to be had here.
package com.google.firebase.remoteconfig;

/**
 * Remote Config settings: only developer mode, which callers use to skip the fetch cache.
 */
public class FirebaseRemoteConfigSettings {
	private final boolean mDeveloperModeEnabled;

	private FirebaseRemoteConfigSettings(Builder builder) {
		mDeveloperModeEnabled = builder.mDeveloperModeEnabled;
	}

	public boolean isDeveloperModeEnabled() {
		return mDeveloperModeEnabled;
	}

	public static class Builder {
		private boolean mDeveloperModeEnabled = false;

		public Builder setDeveloperModeEnabled(boolean enabled) {
			mDeveloperModeEnabled = enabled;
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings(this);
		}
	}
}
