/*
 * A base AsyncTaskLoader that caches the latest result in mResult and redelivers it when loading
 * restarts. It loads again only when content has changed or nothing is cached. Subclasses supply
 * loadInBackground and may override releaseResources. That hook receives each result that is
 * replaced or cancelled, and each non-null result that arrives after reset.
 */
package com.telledex.androidlib.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.telledex.androidlib.Config;

public abstract class TaskLoader<T> extends AsyncTaskLoader<T> {
	private static final String LOG_TAG = "TaskLoader";
	private T mResult;
	
	public TaskLoader(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void deliverResult(T result) {
		if (isReset()) {
			if (Config.VERBOSE) {
				Log.d(LOG_TAG, "Warn: An async query came in reset!");
			}
			
			if (result != null) {
				releaseResources(result);
				return;
			}
		}
		
		T oldRslt = mResult;
		mResult = result;
		if (isStarted()) {
			if (Config.VERBOSE) {
				Log.d(LOG_TAG, "delivering results to the LoaderManager");
			}
			super.deliverResult(result);
		}
		// The old result is released only after the new one has been handed on, so the consumer
		// never holds a released object. It is skipped when the same object is redelivered, as
		// onStartLoading does.
		if (oldRslt != result && oldRslt != null) {
			releaseResources(oldRslt);
		}
	}
	
	@Override
	protected void onStartLoading() {
		if (Config.VERBOSE) {
			Log.i(LOG_TAG, "onStartLoading");
		}
		
		if (mResult != null) {
			if (Config.VERBOSE) {
				Log.d(LOG_TAG, "delivering previously loaded data");
			}
			deliverResult(mResult);
		}
		
		if (takeContentChanged()) {
			if (Config.VERBOSE) {
				Log.d(LOG_TAG, "A content change has been detected... so force load");
			}
			forceLoad();
		} else if (mResult == null) {
			if (Config.VERBOSE) {
				Log.d(LOG_TAG, "current data is null... so force load!");
			}
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		if (Config.VERBOSE) {
			Log.d(LOG_TAG, "onStopLoading");
		}
		
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		if (Config.VERBOSE) {
			Log.i(LOG_TAG, "onReset");
		}
		
		super.onReset();
		// Cancels any running load before the cached result is released and cleared.
		onStopLoading();
		releaseResources(mResult);
		mResult = null;
	}
	
	@Override
	public void onCanceled(T rslt) {
		super.onCanceled(rslt);
		releaseResources(rslt);
	}
	
	protected void releaseResources(T rslt) {
		
	}
}
