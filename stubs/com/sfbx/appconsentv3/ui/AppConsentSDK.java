// Stand-in for AppConsent's AppConsentSDK (com.sfbx.appconsentv3.ui): makes the consent SDK ready
// for an app key. Like the SDK, it finds the app itself, and it is ready for the app (the process)
// that initialized it.
package com.sfbx.appconsentv3.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sfbx.appconsentv3.AppConsent;
import com.sfbx.appconsentv3.ui.model.ACConfiguration;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppConsentSDK {
	private static AppConsent instance;

	private AppConsentSDK() {
	}

	private static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no application", e);
		}
	}

	/**
	 * Hands the AppConsent to onReady on the main thread.
	 */
	public static void initialize(String appKey, ACConfiguration configuration, final Function1<? super AppConsent, Unit> onReady) {
		final Context context = application();
		new Handler(Looper.getMainLooper()).post(() -> {
			instance = new AppConsent(context, configuration);
			onReady.invoke(instance);
		});
	}

	public static boolean isSdkInitialized() {
		return instance != null && instance.getContext() == application();
	}

	public static AppConsent getInstance() {
		return isSdkInitialized() ? instance : null;
	}
}
