/*
 * Holds no data at all; posting an instance is itself the whole message.
 */
package in.bravebex.social.events;

public class SocialAuthRequestEvent {

	public SocialAuthRequestEvent() {
	}
}
