// Stand-in for Google Play services' GoogleSignIn (com.google.android.gms.auth.api.signin): the
// sign-in client, and the signed-in account, which is kept on the device together with the
// game's default account (the last one that signed in to it).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
	public static final String DEFAULT_ACCOUNT = "default_account";
	static final String SIGNED_IN_ACCOUNT = "signed_in_account";

	private GoogleSignIn() {
	}

	public static SharedPreferences accounts(Context context) {
		return context.getSharedPreferences("gms_sign_in", Context.MODE_PRIVATE);
	}

	static GoogleSignInAccount sign_in(Context context, String email) {
		accounts(context).edit().putString(SIGNED_IN_ACCOUNT, email).putString(DEFAULT_ACCOUNT, email).apply();
		return new GoogleSignInAccount(email);
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context.getApplicationContext());
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		String email = accounts(context).getString(SIGNED_IN_ACCOUNT, null);
		return email == null ? null : new GoogleSignInAccount(email);
	}
}
