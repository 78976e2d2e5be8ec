/*
 * Stand-in for the Play games sign-in base activity (a sign-in service, not rebuilt). The sign-in
 * starts a screen for result; its result signs the player in, with the player's id and name in
 * the result's data.
 */
package com.google.example.games.basegameutils;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public abstract class BaseGameActivity extends FragmentActivity {
	public static final int RC_SIGN_IN = 9001;
	/** The signed-in player's id and name in the sign-in result's data. */
	public static final String EXTRA_PLAYER_ID = "playerId";
	public static final String EXTRA_PLAYER_NAME = "playerName";

	private final GameHelper mHelper = new GameHelper();

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	public GameHelper getGameHelper() {
		return mHelper;
	}

	protected GoogleApiClient getApiClient() {
		return mHelper.client;
	}

	protected boolean isSignedIn() {
		return mHelper.client.player != null;
	}

	protected void signOut() {
		mHelper.disconnect();
	}

	protected void enableDebugLog(boolean enabled) {
		mHelper.debugLog = enabled;
	}

	protected void beginUserInitiatedSignIn() {
		startActivityForResult(new Intent("com.google.android.gms.games.SIGN_IN"), RC_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RC_SIGN_IN) {
			return;
		}
		if (mHelper.debugLog) {
			Log.d("GameHelper", "sign-in result: " + resultCode);
		}
		if (resultCode == RESULT_OK) {
			mHelper.client.player = new Person(data.getStringExtra(EXTRA_PLAYER_ID), data.getStringExtra(EXTRA_PLAYER_NAME));
			onSignInSucceeded();
		} else {
			onSignInFailed();
		}
	}
}
