// Stand-in for Google Play services' SnapshotMetadataChange (com.google.android.gms.games.snapshot):
// the metadata that a commit changes; a null description changes none.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange(null);

	private final String description;

	private SnapshotMetadataChange(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public static class Builder {
		private String description;

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(description);
		}
	}
}
