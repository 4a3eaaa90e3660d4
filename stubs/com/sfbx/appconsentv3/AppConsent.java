// Stand-in for AppConsent's AppConsent (com.sfbx.appconsentv3): the consent notice and the user's
// answer to it, which is recorded on the device with the version of the notice it answered.
package com.sfbx.appconsentv3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener;
import com.sfbx.appconsentv3.ui.model.ACConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AppConsent {
	/**
	 * The version of the notice that users are asked now.
	 */
	public static final int CURRENT_NOTICE = 2;
	public static final String ANSWERS = "appconsent";
	public static final String CONSENT = "consent";
	public static final String NOTICE = "notice";
	private static final String USER_ID = "user_id";

	/**
	 * The EEA and the UK.
	 */
	private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
			"FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
			"IS", "LI", "NO", "GB");

	private final Context context;
	private final ACConfiguration configuration;
	private OnPresentNoticeListener listener;

	public AppConsent(Context context, ACConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	public Context getContext() {
		return context;
	}

	private SharedPreferences answers() {
		return context.getSharedPreferences(ANSWERS, Context.MODE_PRIVATE);
	}

	public void setOnPresentNoticeListener(OnPresentNoticeListener listener) {
		this.listener = listener;
	}

	public boolean isSubjectToGDPR() {
		String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
		return configuration.isForceApplyGDPR() || GDPR_COUNTRIES.contains(country);
	}

	/**
	 * Shows the notice when forced, or when the user is subject to GDPR and has no answer on
	 * record; says whether it showed it.
	 */
	public boolean tryToDisplayNotice(boolean force) {
		if (!force && (!isSubjectToGDPR() || answers().contains(NOTICE))) return false;
		Intent notice = new Intent(context, NoticeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(NoticeActivity.EXTRA_FULL_SCREEN, configuration.isFullScreenMode());
		try {
			context.startActivity(notice);
			return true;
		} catch (RuntimeException e) {
			if (listener != null) listener.presentConsentError(e);
			return false;
		}
	}

	void record_answer(boolean accepted) {
		answers().edit().putBoolean(CONSENT, accepted).putInt(NOTICE, CURRENT_NOTICE).apply();
		if (listener != null) listener.presentConsentGiven();
	}

	public boolean consentGiven() {
		return answers().getBoolean(CONSENT, false);
	}

	public void clearConsent() {
		answers().edit().remove(CONSENT).remove(NOTICE).apply();
	}

	/**
	 * Answers on the main thread whether the answer on record was given to an older notice.
	 */
	public void checkForUpdate(final Function1<? super Boolean, Unit> onResult, Function1<? super Throwable, Unit> onError) {
		final boolean updated = answers().getInt(NOTICE, CURRENT_NOTICE) != CURRENT_NOTICE;
		new Handler(Looper.getMainLooper()).post(() -> onResult.invoke(updated));
	}

	public String getUserId() {
		String user_id = answers().getString(USER_ID, null);
		if (user_id == null) {
			user_id = UUID.randomUUID().toString();
			answers().edit().putString(USER_ID, user_id).apply();
		}
		return user_id;
	}

	public boolean isLimitedTrackingEnabled() {
		return !consentGiven();
	}
}
