// Stand-in for AppConsent's ACConfiguration (com.sfbx.appconsentv3.ui.model): whether GDPR is
// applied to every user, and whether the notice fills the screen.
package com.sfbx.appconsentv3.ui.model;

/**
 * Builder gathers two flags, false unless set; build copies them into a configuration that cannot
 * change.
 */
public class ACConfiguration {
	private final boolean force_apply_gdpr;
	private final boolean full_screen_mode;

	private ACConfiguration(boolean forceApplyGDPR, boolean fullScreenMode) {
		force_apply_gdpr = forceApplyGDPR;
		full_screen_mode = fullScreenMode;
	}

	public boolean isForceApplyGDPR() {
		return force_apply_gdpr;
	}

	public boolean isFullScreenMode() {
		return full_screen_mode;
	}

	public static class Builder {
		private boolean force_apply_gdpr = false;
		private boolean full_screen_mode = false;

		public Builder setForceApplyGDPR(boolean forceApplyGDPR) {
			force_apply_gdpr = forceApplyGDPR;
			return this;
		}

		public Builder setFullScreenMode(boolean fullScreenMode) {
			full_screen_mode = fullScreenMode;
			return this;
		}

		public ACConfiguration build() {
			return new ACConfiguration(force_apply_gdpr, full_screen_mode);
		}
	}
}
