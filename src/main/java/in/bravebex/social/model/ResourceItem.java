/*
 * Holds a resource's text fields, url, timestamp, extras, id, type and owning user, all written
 * through setters with no getters. Strings default to null and the timestamp to 0.
 * TimelineIntervalItem keeps lists of these.
 */
package in.bravebex.social.model;

import android.os.Bundle;

public class ResourceItem {
	private String title = null;
	private String subtitle = null;
	private String summary = null;
	private String url = null;
	private long timestamp;
    private Bundle extras;

    public void setTimestamp(long value) {
        timestamp = value;
    }
	/**
	 * Keeps the given Bundle object itself, not a copy.
	 */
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
	public void setUrl(String value) {
		this.url = value;
	}	private String id = null;
	private String type = null;
	private String username = null;
	private String userId = null;

	public void setId(String value) {
		this.id = value;
	}
	public void setType(String value) {
		this.type = value;
	}
	public void setUsername(String value) {
		this.username = value;
	}
	public void setUserId(String value) {
		this.userId = value;
	}

}
