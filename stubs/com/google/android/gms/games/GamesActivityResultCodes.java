/*
 * Stand-in for Play games services' result codes (not rebuilt).
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class GamesActivityResultCodes {
	/** The games screens answer this when the client must connect again. */
	public static final int RESULT_RECONNECT_REQUIRED = Activity.RESULT_FIRST_USER + 10000;
}
