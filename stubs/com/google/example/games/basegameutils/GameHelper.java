/*
 * Stand-in for the Play games sign-in helper (a sign-in service, not rebuilt): it holds the API
 * client of the signed-in player. No sign-in is kept between runs, so connecting on start finds
 * none.
 */
package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	final GoogleApiClient client = new GoogleApiClient();
	boolean connectOnStart = true;
	boolean debugLog;

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	public void disconnect() {
		client.player = null;
	}
}
