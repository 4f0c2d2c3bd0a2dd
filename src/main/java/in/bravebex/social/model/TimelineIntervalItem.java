/*
 * One timeline interval's start, end, index, count and ResourceItem list, all set through setters
 * without getters. setResources keeps the caller's list object itself.
 */
package in.bravebex.social.model;

import java.util.List;

public class TimelineIntervalItem {

	private int start;
	private int end;
	private List<ResourceItem> resources;

	public void setStart(int value) {
		this.start = value;
	}
	public void setResources(List<ResourceItem> value) {
		this.resources = value;
	}
	public void setEnd(int value) {
		this.end = value;
	}
	private int index;
	private int count;

	public void setIndex(int value) {
		this.index = value;
	}
	public void setCount(int value) {
		this.count = value;
	}

}
