// Stand-in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin): it
// lists the Google accounts of the device, and the one the user picks is signed in. With no
// account on the device it ends at once with a failed status.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;

public class SignInActivity extends Activity {
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_ERROR = "error";
	private static final int SIGN_IN_FAILED = 12500;

	public static GoogleSignInResult result_of(Intent data) {
		String email = data.getStringExtra(EXTRA_ACCOUNT);
		if (email != null) return new GoogleSignInResult(new GoogleSignInAccount(email), Status.RESULT_SUCCESS);
		return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED, data.getStringExtra(EXTRA_ERROR)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0) {
			setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "No Google account on this device"));
			finish();
			return;
		}
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Choose an account");
		list.addView(title);
		for (final Account account : accounts) {
			Button button = new Button(this);
			button.setText(account.name);
			button.setOnClickListener(v -> {
				GoogleSignIn.sign_in(this, account.name);
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account.name));
				finish();
			});
			list.addView(button);
		}
		setContentView(list);
	}
}
