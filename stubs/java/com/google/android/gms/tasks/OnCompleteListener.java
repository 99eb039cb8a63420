// Stand-in for Google Play services' task listener, which is not to be had here.
package com.google.android.gms.tasks;

/**
 * Called once a {@link Task} has completed.
 */
public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
