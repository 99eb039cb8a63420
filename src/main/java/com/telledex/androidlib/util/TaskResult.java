/*
 * Holds a task's value together with an optional exception and an extra Bundle, so one object can
 * carry success or failure.
 */
package com.telledex.androidlib.util;

import android.os.Bundle;

public class TaskResult<T> {
	public T result;
	public Exception error;
	public Bundle extra;

	public TaskResult(T result, Exception error) {
		this.result = result;
		this.error = error;
	}
	
	public TaskResult(T result) {
		this(result, null);
	}
}
