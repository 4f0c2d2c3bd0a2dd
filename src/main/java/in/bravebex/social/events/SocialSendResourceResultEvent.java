/*
 * Result of sending a resource: just a type and an optional Bundle.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialSendResourceResultEvent extends SocialBaseEvent {

	public SocialSendResourceResultEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
	}
}
