/*
 * Base for the social result events: a type that stays TYPE_DEFAULT and a Bundle that stays null
 * until a subclass constructor assigns them.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialBaseEvent {

	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_SUCCESS = 1;
	public final static int TYPE_FAILURE = 2;

	protected int type = TYPE_DEFAULT;
	protected Bundle data = null;

	public SocialBaseEvent() {
	}

	public int getType() {
		return this.type;
	}

	public Bundle getData() {
		return this.data;
	}

}
