// Stand-in for ironSource Ad Quality's ISAdQualityInitListener (com.ironsource.adqualitysdk.sdk):
// the answer to IronSourceAdQuality.initialize.
package com.ironsource.adqualitysdk.sdk;

public interface ISAdQualityInitListener {
	void adQualitySdkInitSuccess();

	void adQualitySdkInitFailed(ISAdQualityInitError error, String message);
}
