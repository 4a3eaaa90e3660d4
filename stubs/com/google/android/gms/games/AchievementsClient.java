// Stand-in for Google Play services' AchievementsClient (com.google.android.gms.games): the
// player's achievements on the games server, and the achievements screen. The calls that are not
// immediate drop their errors, as they report none.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	private final GamesServer server;

	AchievementsClient(GamesServer server) {
		this.server = server;
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
	}

	public void increment(String id, int numSteps) {
		incrementImmediate(id, numSteps);
	}

	/**
	 * True when these steps unlocked the achievement.
	 */
	public Task<Boolean> incrementImmediate(String id, int numSteps) {
		try {
			return Tasks.forResult(server.increment(id, numSteps));
		} catch (ApiException e) {
			return Tasks.forException(e);
		}
	}

	public void unlock(String id) {
		unlockImmediate(id);
	}

	public Task<Void> unlockImmediate(String id) {
		try {
			server.unlock(id);
			return Tasks.forResult(null);
		} catch (ApiException e) {
			return Tasks.forException(e);
		}
	}

	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(server.achievements())));
	}
}
