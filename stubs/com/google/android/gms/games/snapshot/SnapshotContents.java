// Stand-in for Google Play services' SnapshotContents (com.google.android.gms.games.snapshot): the
// bytes of an open saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
	private byte[] bytes;

	public SnapshotContents(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] readFully() {
		return bytes.clone();
	}

	/**
	 * Replaces the contents.
	 */
	public boolean writeBytes(byte[] content) {
		bytes = content.clone();
		return true;
	}
}
