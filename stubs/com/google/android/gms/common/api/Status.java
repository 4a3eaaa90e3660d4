// Stand-in for Google Play services' Status (com.google.android.gms.common.api): a status code and
// its message.
package com.google.android.gms.common.api;

public class Status {
	public static final Status RESULT_SUCCESS = new Status(0, null);

	private final int status_code;
	private final String status_message;

	public Status(int statusCode, String statusMessage) {
		status_code = statusCode;
		status_message = statusMessage;
	}

	public int getStatusCode() {
		return status_code;
	}

	public String getStatusMessage() {
		return status_message;
	}

	public boolean isSuccess() {
		return status_code == 0;
	}
}
