// Stand-in for AppConsent's OnPresentNoticeListener (com.sfbx.appconsentv3.ui.listener): told when
// the user has answered the consent notice, or when it could not be shown.
package com.sfbx.appconsentv3.ui.listener;

public interface OnPresentNoticeListener {
	void presentConsentGiven();

	void presentConsentError(Throwable throwable);
}
