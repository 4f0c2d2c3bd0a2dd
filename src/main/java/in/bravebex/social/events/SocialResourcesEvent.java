/*
 * Reports ResourceItem resources and a count supplied by the caller, kept apart from the list
 * size; the two-argument constructor leaves the list null and the count zero.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialResourcesEvent extends SocialBaseEvent {

	protected final ArrayList<ResourceItem> resources;
	protected final int count;

	public SocialResourcesEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.resources = null;
		this.count = 0;
	}

	public SocialResourcesEvent(final int type, final Bundle data, ArrayList<ResourceItem> items, int count) {
		this.type = type;
		this.data = data;
		this.resources = items;
		this.count = count;
	}
}
