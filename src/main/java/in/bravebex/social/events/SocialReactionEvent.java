/*
 * Reaction result with only a type and an optional Bundle; no typed payload.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialReactionEvent extends SocialBaseEvent {

	public SocialReactionEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
	}
}
