/*
 * Stand-in for Play services' API client (sign-in and games services, not rebuilt): it holds the
 * signed-in player, the best score submitted to each leaderboard and the unlocked achievements.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.plus.model.people.Person;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
	/** The signed-in player, or null. */
	public Person player;
	public final Map<String, Long> scores = new HashMap<>();
	public final Set<String> achievements = new HashSet<>();
}
