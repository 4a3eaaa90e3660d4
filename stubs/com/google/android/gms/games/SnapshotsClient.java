// Stand-in for Google Play services' SnapshotsClient (com.google.android.gms.games): the player's
// saved games on the games server, and the saved-games screen. One device plays here, so an open
// never meets a conflict and the conflict policy changes nothing.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotsClient {
	public static final String ACTION_SHOW_SAVED_GAMES = "com.google.android.gms.games.SHOW_SAVED_GAMES";

	private final GamesServer server;

	SnapshotsClient(GamesServer server) {
		this.server = server;
	}

	public static class DataOrConflict<T> {
		private final T data;

		DataOrConflict(T data) {
			this.data = data;
		}

		public T getData() {
			return data;
		}
	}

	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		return Tasks.forResult(new Intent(ACTION_SHOW_SAVED_GAMES).putExtra("title", title)
				.putExtra("allow_add", allowAddButton).putExtra("allow_delete", allowDelete).putExtra("max_snapshots", maxSnapshots));
	}

	/**
	 * A saved game that was never stored opens empty with createIfNotFound, and fails without.
	 */
	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		SnapshotMetadata metadata = server.snapshot_metadata(fileName);
		byte[] contents = new byte[0];
		if (metadata != null) {
			contents = server.snapshot_contents(fileName);
		} else if (createIfNotFound) {
			metadata = new SnapshotMetadata(null, fileName, null, -1, null, null);
		} else {
			return Tasks.forException(GamesServer.error(GamesServer.SNAPSHOT_NOT_FOUND, "Saved game not found: " + fileName));
		}
		return Tasks.forResult(new DataOrConflict<>(new Snapshot(metadata, new SnapshotContents(contents))));
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		String name = snapshot.getMetadata().getUniqueName();
		return Tasks.forResult(server.save_snapshot(name, snapshot.getSnapshotContents().readFully(), metadataChange.getDescription()));
	}

	/**
	 * Leaves the saved game as it is on the server.
	 */
	public Task<Void> discardAndClose(Snapshot snapshot) {
		return Tasks.forResult(null);
	}
}
