/*
 * Stand-in for Play services' advertising id client (an ad service, not rebuilt): one id made per
 * run, with limit-ad-tracking off unless a test's call turns it on.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final String ID = UUID.randomUUID().toString();
	private static volatile boolean limitAdTracking;

	/** A test's own call. */
	public static void setLimitAdTrackingEnabled(boolean enabled) {
		limitAdTracking = enabled;
	}

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(ID, limitAdTracking);
	}

	public static class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
