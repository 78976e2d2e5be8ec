/*
 * Stand-in for the AppsFlyer attribution library (not rebuilt): it keeps what it was sent.
 */
package com.appsflyer;

import android.content.Context;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	/** Each event's name and values, in order. */
	public final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();
	public String currencyCode;
	public String customerUserId;
	public int sessions;

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, new HashMap<>(eventValues)));
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setCustomerUserId(String customerUserId) {
		this.customerUserId = customerUserId;
	}

	public void reportTrackSession(Context context) {
		sessions++;
	}
}
