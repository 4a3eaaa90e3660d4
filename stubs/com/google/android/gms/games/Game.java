// Stand-in for Google Play services' Game (com.google.android.gms.games): the game that saved games
// belong to, shown by its name.
package com.google.android.gms.games;

public class Game {
	private final String display_name;

	Game(String displayName) {
		display_name = displayName;
	}

	@Override
	public String toString() {
		return display_name;
	}
}
