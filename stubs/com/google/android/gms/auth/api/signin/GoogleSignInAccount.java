// Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin):
// a signed-in Google account of the device.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
