// Stand-in for ironSource Ad Quality's ISAdQualityConfig (com.ironsource.adqualitysdk.sdk): the
// settings that initialize starts the SDK with, made by its Builder.
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
	private ISAdQualityInitListener init_listener;
	private String user_id;
	private boolean test_mode = false;
	private ISAdQualityLogLevel log_level = ISAdQualityLogLevel.INFO;

	public ISAdQualityInitListener getAdQualityInitListener() {
		return init_listener;
	}

	public String getUserId() {
		return user_id;
	}

	public boolean isTestMode() {
		return test_mode;
	}

	public ISAdQualityLogLevel getLogLevel() {
		return log_level;
	}

	public static class Builder {
		private final ISAdQualityConfig config = new ISAdQualityConfig();

		public Builder setAdQualityInitListener(ISAdQualityInitListener listener) {
			config.init_listener = listener;
			return this;
		}

		public Builder setUserId(String userId) {
			config.user_id = userId;
			return this;
		}

		public Builder setTestMode(boolean testMode) {
			config.test_mode = testMode;
			return this;
		}

		public Builder setLogLevel(ISAdQualityLogLevel logLevel) {
			config.log_level = logLevel;
			return this;
		}

		public ISAdQualityConfig build() {
			return config;
		}
	}
}
