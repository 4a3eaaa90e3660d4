// Stand-in for AppConsent's consent notice screen (com.sfbx.appconsentv3): shown over the current
// activity, as a dialog or full screen; the user's answer, accept or refuse, is recorded.
package com.sfbx.appconsentv3;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sfbx.appconsentv3.ui.AppConsentSDK;

public class NoticeActivity extends Activity {
	static final String EXTRA_FULL_SCREEN = "full_screen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean full_screen = getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false);
		setTheme(full_screen ? android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen : android.R.style.Theme_DeviceDefault_Dialog);
		super.onCreate(savedInstanceState);
		LinearLayout notice = new LinearLayout(this);
		notice.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		// Only a single accept or refuse is offered, unlike the AppConsent notice, which also
		// lists purposes and vendors to choose among.
		text.setText("This app and its partners store and read data on your device to show you ads and measure them. Do you accept?");
		notice.addView(text);
		notice.addView(answer_button("Accept", true));
		notice.addView(answer_button("Refuse", false));
		setContentView(notice);
	}

	private Button answer_button(String label, final boolean accepted) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(v -> {
			AppConsentSDK.getInstance().record_answer(accepted);
			finish();
		});
		return button;
	}
}
