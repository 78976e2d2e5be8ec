/*
 * Stand-in for the Play games sign-in helper (a sign-in service, not rebuilt): it holds the API
 * client of the signed-in player.
 */
package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	final GoogleApiClient client = new GoogleApiClient();
	boolean debugLog;

	/** No sign-in is kept between runs, so there is none to connect on start either way. */
	public void setConnectOnStart(boolean connectOnStart) {
	}

	public void disconnect() {
		client.player = null;
	}
}
