// Stand-in for Google Play services' AnnotatedData (com.google.android.gms.games): data loaded from
// the games server.
package com.google.android.gms.games;

public class AnnotatedData<T> {
	private final T data;

	AnnotatedData(T data) {
		this.data = data;
	}

	public T get() {
		return data;
	}
}
