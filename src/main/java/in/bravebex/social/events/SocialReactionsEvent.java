/*
 * Reports ResourceItem reactions and a caller-supplied count, which need not equal the list size;
 * the two-argument constructor leaves the list null and the count zero.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialReactionsEvent extends SocialBaseEvent {

	protected final ArrayList<ResourceItem> reactions;
	protected final int count;

	public SocialReactionsEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.reactions = null;
		this.count = 0;
	}

	public SocialReactionsEvent(final int type, final Bundle data, ArrayList<ResourceItem> items, int count) {
		this.type = type;
		this.data = data;
		this.reactions = items;
		this.count = count;
	}
}
