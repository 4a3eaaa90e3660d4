// Stand-in for Google Play services' Achievement (com.google.android.gms.games.achievement): one
// achievement of the game, as set up on the games server, with the player's state and steps.
package com.google.android.gms.games.achievement;

import android.net.Uri;

import org.json.JSONObject;

import java.text.NumberFormat;

public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final JSONObject definition;
	private final int state;
	private final int current_steps;
	private final long last_updated;

	public Achievement(JSONObject definition, int state, int currentSteps, long lastUpdatedTimestamp) {
		this.definition = definition;
		this.state = state;
		current_steps = currentSteps;
		last_updated = lastUpdatedTimestamp;
	}

	public String getAchievementId() {
		return definition.optString("id");
	}

	public String getName() {
		return definition.optString("name");
	}

	public String getDescription() {
		return definition.optString("description");
	}

	public int getType() {
		return "incremental".equals(definition.optString("type")) ? TYPE_INCREMENTAL : TYPE_STANDARD;
	}

	public int getState() {
		return state;
	}

	public long getXpValue() {
		return definition.optLong("xp");
	}

	/**
	 * -1 until the player first makes progress.
	 */
	public long getLastUpdatedTimestamp() {
		return last_updated;
	}

	/**
	 * Null when the achievement was set up with no image.
	 */
	public Uri getRevealedImageUri() {
		return image("revealed_image");
	}

	public Uri getUnlockedImageUri() {
		return image("unlocked_image");
	}

	private Uri image(String key) {
		return definition.has(key) ? Uri.parse(definition.optString(key)) : null;
	}

	public int getCurrentSteps() {
		return current_steps;
	}

	public int getTotalSteps() {
		return definition.optInt("total_steps");
	}

	public String getFormattedCurrentSteps() {
		return NumberFormat.getIntegerInstance().format(getCurrentSteps());
	}

	public String getFormattedTotalSteps() {
		return NumberFormat.getIntegerInstance().format(getTotalSteps());
	}
}
