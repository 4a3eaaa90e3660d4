// Stand-in for Google Play services' Auth (com.google.android.gms.auth.api): the sign-in API and
// the reading of the sign-in screen's result.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Api;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	private Auth() {
	}

	public static class GoogleSignInApi {
		/**
		 * Null when the screen gave no result, as when the user left it.
		 */
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			return data == null ? null : SignInActivity.result_of(data);
		}
	}
}
