/*
 * Carries the outcome of an authentication step: a type constant from SocialBaseEvent, an optional
 * Bundle, and a ProfileItem that stays null unless the three-argument constructor supplies it.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ProfileItem;

public class SocialAuthEvent extends SocialBaseEvent {

	protected final ProfileItem profile;

	public SocialAuthEvent(final int type) {
		this.type = type;
		this.data = null;
		this.profile = null;
	}

	public SocialAuthEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.profile = null;
	}

	public SocialAuthEvent(final int type, final Bundle data, final ProfileItem profile) {
		this.type = type;
		this.data = data;
		this.profile = profile;
	}
}
