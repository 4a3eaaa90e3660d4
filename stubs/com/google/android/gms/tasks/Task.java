// Stand-in for Google Play services' Task (com.google.android.gms.tasks): the result of a call,
// or its exception. The stand-in's calls finish at once; a listener is still called later, on the
// main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
	private final T result;
	private final Exception exception;

	Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public T getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}

	private void on_main_thread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		on_main_thread(() -> listener.onComplete(this));
		return this;
	}

	public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
		return addOnCompleteListener(listener);
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		if (isSuccessful()) on_main_thread(() -> listener.onSuccess(result));
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener) {
		if (!isSuccessful()) on_main_thread(() -> listener.onFailure(exception));
		return this;
	}
}
