// Stand-in for ironSource Ad Quality's ISAdQualityLogLevel (com.ironsource.adqualitysdk.sdk): how
// much the SDK logs.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityLogLevel {
	NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE
}
