// Stand-in for Google's Firebase Remote Config state info, which is not to be had here.
package com.google.firebase.remoteconfig;

/**
 * State of the Remote Config instance: the settings in force.
 */
public interface FirebaseRemoteConfigInfo {
	FirebaseRemoteConfigSettings getConfigSettings();
}
