/*
 * One reaction's key, count and selected flag. ReactionsListFragment.onEvent matches the key to a
 * slot and copies the count and flag into it.
 */
package in.bravebex.social.model;

public class SummaryReactionItem {

	private String key = null;
	private boolean selected = false;
	private int count = 0;

	public String getKey() {
		return key;
	}
	public void setCount(int value) {
		this.count = value;
	}
	public void setKey(String value) {
		this.key = value;
	}
	public void setSelected(boolean value) {
		this.selected = value;
	}
	public boolean isSelected() {
		return selected;
	}
	public int getCount() {
		return count;
	}

}
