/*
 * Pairs an integer request code with a Bundle of extras; it stands apart from SocialBaseEvent.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialRequestEvent {
  private final int requestCode;
  private final Bundle extras;

  public SocialRequestEvent(final int requestCode, final Bundle extras) {
		this.requestCode = requestCode;
		// A null argument becomes an empty Bundle, so getExtras never returns null.
		this.extras = extras != null ? extras : new Bundle();
	}

	public int getRequestCode() {
		return requestCode;
	}

	public Bundle getExtras() {
		return extras;
	}
}
