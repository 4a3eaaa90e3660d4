// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): a
// connection to Play services, which connects when the device has them, and which can clear the
// game's default account, so that silent sign-in no longer picks it.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiClient {
	private final Context context;
	private boolean connected = false;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public void connect() {
		connected = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	public PendingResult<Status> clearDefaultAccountAndReconnect() {
		GoogleSignIn.accounts(context).edit().remove(GoogleSignIn.DEFAULT_ACCOUNT).apply();
		return new PendingResult<>(Status.RESULT_SUCCESS);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context);
		}
	}
}
