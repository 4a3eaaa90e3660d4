// Stand-in for ironSource Ad Quality's ISAdQualityInitError (com.ironsource.adqualitysdk.sdk): why
// the SDK did not start.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
	ILLEGAL_APP_KEY, ILLEGAL_USER_ID
}
