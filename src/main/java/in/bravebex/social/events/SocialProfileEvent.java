/*
 * Reports a single ProfileItem with a type and Bundle; the two-argument constructor leaves the
 * profile null, so readers must allow for that.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ProfileItem;

public class SocialProfileEvent extends SocialBaseEvent {

	protected final ProfileItem profile;

	public SocialProfileEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.profile = null;
	}

	public SocialProfileEvent(final int type, final Bundle data, final ProfileItem profile) {
		this.type = type;
		this.data = data;
		this.profile = profile;
	}
}
