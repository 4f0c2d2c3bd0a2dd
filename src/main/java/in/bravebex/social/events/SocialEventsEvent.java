/*
 * Reports a list of EventItem entries and a count given by the caller; the two-argument
 * constructor leaves the list null and the count zero.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.EventItem;

import java.util.ArrayList;

public class SocialEventsEvent extends SocialBaseEvent {

	protected final ArrayList<EventItem> events;
	protected final int count;

	public SocialEventsEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.events = null;
		this.count = 0;
	}

	public SocialEventsEvent(final int type, final Bundle data, ArrayList<EventItem> items, int count) {
		this.type = type;
		this.data = data;
		this.events = items;
		this.count = count;
	}
}
