// Stand-in for Google Play services' LeaderboardsClient (com.google.android.gms.games): score
// submission to the games server, and the leaderboard screens.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

	private final GamesServer server;

	LeaderboardsClient(GamesServer server) {
		this.server = server;
	}

	/**
	 * Built locally as an already finished task, unlike Play Games, which fetches the intent from
	 * its service.
	 */
	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId));
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Tasks.forResult(new Intent(ACTION_SHOW_ALL_LEADERBOARDS));
	}

	public void submitScore(String leaderboardId, long score) {
		server.submit_score(leaderboardId, score);
	}
}
