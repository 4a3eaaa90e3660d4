// Stand-in for Google's games server, which these machines can't reach: each player's best scores,
// achievement progress and saved games, kept in a private file of the device, and the game's
// achievements as set up on the server, read from achievements.json beside this file.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class GamesServer {
	static final int ACHIEVEMENT_UNKNOWN = 3001;
	static final int ACHIEVEMENT_NOT_INCREMENTAL = 3002;
	static final int SNAPSHOT_NOT_FOUND = 26570;

	private final Context context;
	private final SharedPreferences data;
	private final String player;

	GamesServer(Context context, GoogleSignInAccount account) {
		this.context = context.getApplicationContext();
		data = context.getSharedPreferences("gms_games_server", Context.MODE_PRIVATE);
		player = account.getEmail() + "/";
	}

	static ApiException error(int status_code, String message) {
		return new ApiException(new Status(status_code, message));
	}

	void submit_score(String leaderboard_id, long score) {
		String key = player + "score/" + leaderboard_id;
		// Stores a score only when none is stored yet or it beats the stored one by being higher,
		// whatever order the leaderboard uses, whereas the real games server keeps the lower score
		// on a leaderboard set so that smaller is better.
		if (!data.contains(key) || data.getLong(key, 0) < score) data.edit().putLong(key, score).apply();
	}

	private static JSONArray definitions;

	/**
	 * Read from achievements.json once.
	 */
	private static synchronized JSONArray definitions() {
		if (definitions != null) return definitions;
		try (InputStream in = GamesServer.class.getResourceAsStream("achievements.json")) {
			definitions = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return definitions;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("achievements.json", e);
		}
	}

	private JSONObject definition(String achievement_id) throws ApiException {
		JSONArray definitions = definitions();
		for (int i = 0; i < definitions.length(); i++) {
			JSONObject definition = definitions.optJSONObject(i);
			if (definition.optString("id").equals(achievement_id)) return definition;
		}
		throw error(ACHIEVEMENT_UNKNOWN, "Unknown achievement: " + achievement_id);
	}

	private String key(String achievement_id, String field) {
		return player + "achievement/" + achievement_id + "/" + field;
	}

	private Achievement achievement(JSONObject definition) {
		String id = definition.optString("id");
		int state = "hidden".equals(definition.optString("state")) ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED;
		return new Achievement(definition, data.getInt(key(id, "state"), state), data.getInt(key(id, "steps"), 0), data.getLong(key(id, "updated"), -1));
	}

	List<Achievement> achievements() {
		List<Achievement> achievements = new ArrayList<>();
		JSONArray definitions = definitions();
		for (int i = 0; i < definitions.length(); i++) achievements.add(achievement(definitions.optJSONObject(i)));
		return achievements;
	}

	private void save(String achievement_id, int state, int steps) {
		data.edit().putInt(key(achievement_id, "state"), state).putInt(key(achievement_id, "steps"), steps)
				.putLong(key(achievement_id, "updated"), System.currentTimeMillis()).apply();
	}

	/**
	 * Adds steps up to the total, and unlocks at the total; true when this call unlocked it.
	 */
	boolean increment(String achievement_id, int steps) throws ApiException {
		Achievement achievement = achievement(definition(achievement_id));
		if (achievement.getType() != Achievement.TYPE_INCREMENTAL) {
			throw error(ACHIEVEMENT_NOT_INCREMENTAL, "Achievement is not incremental: " + achievement_id);
		}
		int total = achievement.getTotalSteps();
		int current = Math.min(total, achievement.getCurrentSteps() + steps);
		boolean unlocks = current == total && achievement.getState() != Achievement.STATE_UNLOCKED;
		save(achievement_id, unlocks ? Achievement.STATE_UNLOCKED : achievement.getState(), current);
		return unlocks;
	}

	void unlock(String achievement_id) throws ApiException {
		Achievement achievement = achievement(definition(achievement_id));
		int steps = achievement.getType() == Achievement.TYPE_INCREMENTAL ? achievement.getTotalSteps() : 0;
		save(achievement_id, Achievement.STATE_UNLOCKED, steps);
	}

	private String snapshot_key(String unique_name, String field) {
		return player + "snapshot/" + unique_name + "/" + field;
	}

	/**
	 * Null for a saved game that was never stored.
	 */
	SnapshotMetadata snapshot_metadata(String unique_name) {
		long modified = data.getLong(snapshot_key(unique_name, "modified"), -1);
		if (modified < 0) return null;
		return new SnapshotMetadata(player + unique_name, unique_name, data.getString(snapshot_key(unique_name, "description"), null),
				modified, new Game(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()), Build.MODEL);
	}

	byte[] snapshot_contents(String unique_name) {
		return Base64.decode(data.getString(snapshot_key(unique_name, "contents"), ""), Base64.NO_WRAP);
	}

	/**
	 * A null description keeps the one stored before.
	 */
	SnapshotMetadata save_snapshot(String unique_name, byte[] contents, String description) {
		SharedPreferences.Editor editor = data.edit()
				.putString(snapshot_key(unique_name, "contents"), Base64.encodeToString(contents, Base64.NO_WRAP))
				.putLong(snapshot_key(unique_name, "modified"), System.currentTimeMillis());
		if (description != null) editor.putString(snapshot_key(unique_name, "description"), description);
		editor.apply();
		return snapshot_metadata(unique_name);
	}
}
