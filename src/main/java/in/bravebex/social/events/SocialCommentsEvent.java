/*
 * Reports a page of ResourceItem comments with a count passed in separately, not taken from the
 * list's size; the two-argument constructor leaves the list null and the count zero.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialCommentsEvent extends SocialBaseEvent {

	protected final ArrayList<ResourceItem> comments;
	protected final int count;

	public SocialCommentsEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.comments = null;
		this.count = 0;
	}

	public SocialCommentsEvent(final int type, final Bundle data, ArrayList<ResourceItem> items, int count) {
		this.type = type;
		this.data = data;
		this.comments = items;
		this.count = count;
	}
}
