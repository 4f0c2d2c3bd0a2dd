/*
 * Reports a list of ProfileItem friends; the one- and two-argument constructors leave the list
 * null, and the one-argument form leaves the Bundle null too. No count is kept.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ProfileItem;

import java.util.ArrayList;

public class SocialFriendsEvent extends SocialBaseEvent {

	protected final ArrayList<ProfileItem> friends;

	public SocialFriendsEvent(final int type) {
		this.type = type;
		this.data = null;
		this.friends = null;
	}

	public SocialFriendsEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.friends = null;
	}

	public SocialFriendsEvent(final int type, final Bundle data, ArrayList<ProfileItem> items) {
		this.type = type;
		this.data = data;
		this.friends = items;
	}
}
