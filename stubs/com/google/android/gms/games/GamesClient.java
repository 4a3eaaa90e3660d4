// Stand-in for Google Play services' GamesClient (com.google.android.gms.games): where the games
// popups are drawn.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
	private View popup_view;
	private int popup_gravity;

	GamesClient() {
	}

	public void setViewForPopups(View view) {
		popup_view = view;
	}

	public void setGravityForPopups(int gravity) {
		popup_gravity = gravity;
	}
}
