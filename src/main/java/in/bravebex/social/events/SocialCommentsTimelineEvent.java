/*
 * Reports TimelineIntervalItem entries for comments along with a separately supplied count; built
 * with only a type and Bundle, it carries a null list and a count of zero, so check the list
 * before use.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.TimelineIntervalItem;

import java.util.ArrayList;

public class SocialCommentsTimelineEvent extends SocialBaseEvent {

	protected final ArrayList<TimelineIntervalItem> timelineIntervals;
	protected final int count;

	public SocialCommentsTimelineEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.timelineIntervals = null;
		this.count = 0;
	}

	public SocialCommentsTimelineEvent(final int type, final Bundle data, ArrayList<TimelineIntervalItem> items, int count) {
		this.type = type;
		this.data = data;
		this.timelineIntervals = items;
		this.count = count;
	}
}
