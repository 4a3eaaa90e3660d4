// Stand-in for Google Play services' GoogleSignInOptions (com.google.android.gms.auth.api.signin):
// the scopes that sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps only scopes, in first-request order; the Play services class also holds email and ID-token
 * requests.
 */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<>());

	private final Set<Scope> scopes;

	private GoogleSignInOptions(Set<Scope> scopes) {
		this.scopes = scopes;
	}

	public static class Builder {
		private final Set<Scope> scopes;

		public Builder(GoogleSignInOptions options) {
			scopes = new LinkedHashSet<>(options.scopes);
		}

		public Builder requestScopes(Scope... requested) {
			for (Scope scope : requested) scopes.add(scope);
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}
