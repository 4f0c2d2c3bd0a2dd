/*
 * Holds a user profile's display fields and account identity fields, each defaulting to null and
 * set one at a time, with no getters. The SIZE constants 0, 1 and 2 match the positions in
 * sizeNames, so sizeNames[SIZE_LARGE] is "large".
 */
package in.bravebex.social.model;

public class ProfileItem {
	/**
	 * These are final instance fields rather than static ones, so each object carries its own copy
	 * and they are reached through an instance.
	 */
	public final int SIZE_SMALL = 0;
	public final int SIZE_NORMAL = 1;
	public final int SIZE_LARGE = 2;
	private final String[] sizeNames = {"small", "normal", "large"};
	private String name = null;
	private String avatarUrl = null;
	private String bio = null;
	private String location = null;
	private String website = null;
	private String status = null;

	public void setName(String value) {
		this.name = value;
	}
	public void setAvatarUrl(String value) {
		this.avatarUrl = value;
	}
	public void setBio(String value) {
		this.bio = value;
	}
	public void setLocation(String value) {
		this.location = value;
	}
	public void setWebsite(String value) {
		this.website = value;
	}
	public void setStatus(String value) {
		this.status = value;
	}
	private String id = null;
	private String email = null;
	private String username = null;
	private String firstName = null;
	private String lastName = null;
	private String accessToken = null;

	public void setId(String value) {
		this.id = value;
	}
	public void setEmail(String value) {
		this.email = value;
	}
	public void setUsername(String value) {
		this.username = value;
	}
	public void setFirstName(String value) {
		this.firstName = value;
	}
	public void setLastName(String value) {
		this.lastName = value;
	}
	public void setAccessToken(String value) {
		this.accessToken = value;
	}

}
