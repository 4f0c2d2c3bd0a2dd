/*
 * Reports a list of SummaryReactionItem entries without a count; getSummaryReactions hands back
 * the stored list itself, which is null when the two-argument constructor was used.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.SummaryReactionItem;

import java.util.ArrayList;

public class SocialSummaryReactionsEvent extends SocialBaseEvent {

	protected final ArrayList<SummaryReactionItem> summaryReactions;

	public SocialSummaryReactionsEvent(final int type, final Bundle data) {
		this.type = type;
		this.data = data;
		this.summaryReactions = null;
	}

	public SocialSummaryReactionsEvent(final int type, final Bundle data, ArrayList<SummaryReactionItem> items) {
		this.type = type;
		this.data = data;
		this.summaryReactions = items;
	}

	public ArrayList<SummaryReactionItem> getSummaryReactions() {
		return summaryReactions;
	}
}
