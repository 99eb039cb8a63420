// Stand-in for Google Play services' Task, which is not to be had here: a task that has already completed successfully.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The stand-in services do their work before they return a task, so every task here has already
 * completed successfully. Listeners are called later on the main thread, as with the real Task.
 */
public class Task<TResult> {

	public boolean isSuccessful() {
		return true;
	}

	/**
	 * Posts the listener to the main looper; it is not called before this method returns.
	 */
	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
