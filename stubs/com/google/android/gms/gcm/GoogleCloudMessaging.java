/*
 * Stand-in for Google Cloud Messaging (a push server that can't be had here): it hands out one
 * registration id per sender, and refuses a sender id that isn't a positive number.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {
	private static final Map<String, String> registrations = new ConcurrentHashMap<>();

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		for (String senderId : senderIds) {
			if (!senderId.matches("[0-9]+") || senderId.matches("0+")) {
				throw new IOException("INVALID_SENDER");
			}
		}
		return registrations.computeIfAbsent(String.join(",", senderIds), k -> UUID.randomUUID().toString());
	}
}
