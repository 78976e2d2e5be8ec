/*
 * Stand-in for Google+ people (a sign-in service, not rebuilt): the current person is the player
 * signed in on the client.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final People PeopleApi = new People();

	public static class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.player;
		}
	}
}
