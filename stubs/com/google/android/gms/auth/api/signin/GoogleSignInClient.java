// Stand-in for Google Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin):
// the sign-in screen, silent sign-in with the game's default account, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	private static final int SIGN_IN_REQUIRED = 4;

	private final Context context;

	GoogleSignInClient(Context context) {
		this.context = context;
	}

	public Intent getSignInIntent() {
		return new Intent(context, SignInActivity.class);
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		String email = GoogleSignIn.accounts(context).getString(GoogleSignIn.DEFAULT_ACCOUNT, null);
		if (email == null) {
			return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED, "Sign in required: no account has signed in to this game")));
		}
		return Tasks.forResult(GoogleSignIn.sign_in(context, email));
	}

	/**
	 * Removes only the signed-in account and keeps the default one, so a later silentSignIn still
	 * succeeds, while Play services' signOut also clears the chosen account.
	 */
	public Task<Void> signOut() {
		GoogleSignIn.accounts(context).edit().remove(GoogleSignIn.SIGNED_IN_ACCOUNT).apply();
		return Tasks.forResult(null);
	}
}
