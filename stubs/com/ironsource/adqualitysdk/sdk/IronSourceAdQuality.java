// Stand-in for ironSource Ad Quality's IronSourceAdQuality (com.ironsource.adqualitysdk.sdk), an
// ad service that is not rebuilt here: start-up with its checks of the app key and user id, and
// the settings and user consent it was given. It answers the init listener on the main thread.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IronSourceAdQuality {
	private static final IronSourceAdQuality instance = new IronSourceAdQuality();

	private ISAdQualityConfig config;
	private Boolean user_consent;

	public static IronSourceAdQuality getInstance() {
		return instance;
	}

	/**
	 * The settings of the last start-up that passed its checks, or null.
	 */
	public ISAdQualityConfig getConfig() {
		return config;
	}

	public Boolean getUserConsent() {
		return user_consent;
	}

	public void setUserConsent(boolean consent) {
		user_consent = consent;
	}

	public void initialize(Context context, String appKey, final ISAdQualityConfig adQualityConfig) {
		final ISAdQualityInitListener listener = adQualityConfig.getAdQualityInitListener();
		String user_id = adQualityConfig.getUserId();
		ISAdQualityInitError error = null;
		String message = null;
		if (appKey == null || !appKey.matches("[A-Za-z0-9]+")) {
			error = ISAdQualityInitError.ILLEGAL_APP_KEY;
			message = "Illegal app key '" + appKey + "': it must be letters and digits, and not empty";
		} else if (user_id != null && !user_id.matches("[A-Za-z0-9._-]{1,64}")) {
			error = ISAdQualityInitError.ILLEGAL_USER_ID;
			message = "Illegal user id '" + user_id + "': it must be 1 to 64 letters, digits, '.', '_' or '-'";
		} else {
			config = adQualityConfig;
		}
		final ISAdQualityInitError init_error = error;
		final String init_message = message;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (init_error == null) listener.adQualitySdkInitSuccess();
				else listener.adQualitySdkInitFailed(init_error, init_message);
			});
		}
	}
}
