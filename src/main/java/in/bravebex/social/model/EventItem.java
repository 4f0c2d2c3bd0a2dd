/*
 * Holds an event's title, subtitle, summary, timestamp, extras Bundle, type and creator name and
 * id, all filled in through setters. No getters exist, so the values can be written here but not
 * read back through this class.
 */
package in.bravebex.social.model;

import android.os.Bundle;

public class EventItem {
	private String title = null;
	private String subtitle = null;
	private String summary = null;
    private long timestamp = 0L;
    private Bundle extras;

    public void setTimestamp(long value) {
        timestamp = value;
    }
    public void setExtras(Bundle bundle) {
        extras = bundle;
    }
	public void setTitle(String value) {
		this.title = value;
	}
	public void setSubtitle(String value) {
		this.subtitle = value;
	}
	public void setSummary(String value) {
		this.summary = value;
	}
	private String type = null;
	private String creatorName = null;
	private String creatorId = null;

	public void setType(String value) {
		this.type = value;
	}
	public void setCreatorName(String value) {
		this.creatorName = value;
	}
	public void setCreatorId(String value) {
		this.creatorId = value;
	}

}
