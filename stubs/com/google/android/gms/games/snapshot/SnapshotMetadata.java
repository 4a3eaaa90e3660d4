// Stand-in for Google Play services' SnapshotMetadata (com.google.android.gms.games.snapshot): what
// the games server keeps about a saved game beside its contents.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.games.Game;

public class SnapshotMetadata {
	private final String snapshot_id;
	private final String unique_name;
	private final String description;
	private final long last_modified;
	private final Game game;
	private final String device_name;

	public SnapshotMetadata(String snapshotId, String uniqueName, String description, long lastModifiedTimestamp, Game game, String deviceName) {
		snapshot_id = snapshotId;
		unique_name = uniqueName;
		this.description = description;
		last_modified = lastModifiedTimestamp;
		this.game = game;
		device_name = deviceName;
	}

	public String getSnapshotId() {
		return snapshot_id;
	}

	public String getUniqueName() {
		return unique_name;
	}

	public String getTitle() {
		return unique_name;
	}

	public String getDescription() {
		return description;
	}

	public long getLastModifiedTimestamp() {
		return last_modified;
	}

	public Game getGame() {
		return game;
	}

	public String getDeviceName() {
		return device_name;
	}

	/**
	 * The stand-in's saves reach the server at once.
	 */
	public boolean hasChangePending() {
		return false;
	}
}
